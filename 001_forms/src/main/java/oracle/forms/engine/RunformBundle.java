package oracle.forms.engine;

import java.util.ListResourceBundle;

/**
 * Texts of the Forms runtime's own windows.
 */
public class RunformBundle extends ListResourceBundle
{
  static private final Object[][] sStrings =
  {
    {"FRAMETITLE", "Forms Runtime"},
  };

  protected Object[][] getContents()
  {
    return sStrings;
  }
}
