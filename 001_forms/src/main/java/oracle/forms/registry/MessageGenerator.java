package oracle.forms.registry;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up messages in a resource bundle and formats them with their arguments.
 */
public class MessageGenerator
{
  private static final String MISSING_KEY = "FRM-99999";

  private final ResourceBundle mBundle;
  private final Locale mLocale;

  public MessageGenerator(String bundleName, Locale locale)
  {
    mBundle = ResourceBundle.getBundle(bundleName, locale);
    mLocale = locale;
  }

  /**
   * Returns the message text, formatted with java.text.MessageFormat only when arguments are
   * given, and prefixed with its key where showMessageKey allows. A key that the bundle lacks
   * gives FRM-99999 with that key as its argument.
   */
  public String getMessage(String key, Object... args)
  {
    String text;
    try
    {
      text = mBundle.getString(key);
    }
    catch (MissingResourceException e)
    {
      return getMessage(MISSING_KEY, key);
    }
    if (args != null && args.length > 0)
      text = new MessageFormat(text, mLocale).format(args);
    return showMessageKey(key) ? key + ": " + text : text;
  }

  /**
   * Returns the text alone, without key or formatting.
   */
  public String getText(String key)
  {
    return mBundle.getString(key);
  }

  protected boolean showMessageKey(String key)
  {
    return true;
  }
}
