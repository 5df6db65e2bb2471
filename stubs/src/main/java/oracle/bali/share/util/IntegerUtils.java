/*
 * Stand-in for the outside library class oracle.bali.share.util.IntegerUtils, which no package
 * registry serves: only the member that the launcher calls.
 */
package oracle.bali.share.util;

public class IntegerUtils
{
  private IntegerUtils()
  {
  }

  public static Integer getInteger(int value)
  {
    return Integer.valueOf(value);
  }
}
