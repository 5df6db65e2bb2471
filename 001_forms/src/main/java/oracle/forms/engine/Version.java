package oracle.forms.engine;

import oracle.bali.share.util.IntegerUtils;

/**
 * This class returns the Client Jar version and patchset number.
 */
public class Version
{

  private static final int RELEASE      = 1221;
  private static final int PATCHSET     = 3;

  private static final String CLIENT_VERSION_STRING = "12.2.1.3"; 
  
  
  /**
   * 
   * This method is responsible for building the client version unique identifier.
   * 
   * @return The client version unique identifier.
   */
  public static java.lang.Integer getInteger()
  {
    // Packs the release and patchset into one number, for example 1221 * 1000 + 3 = 1221003. A
    // patchset of 1000 or more would spill into the release digits.
    int id = RELEASE;
    id      *= 1000;
    id      += PATCHSET;
   
    return IntegerUtils.getInteger( id );
  }
  
  /**
   * Returns the client version as a String.
   *  
   * @return The client version number.
   */
  public static String getString( )
  {
    return CLIENT_VERSION_STRING;
  }  

  /**
   * Returns the User-Agent value of the standalone launcher.
   *
   * @return The launcher name and the client version.
   */
  public static String getStandloneLauncherString()
  {
    return "frmsal/" + getString();
  }
}
