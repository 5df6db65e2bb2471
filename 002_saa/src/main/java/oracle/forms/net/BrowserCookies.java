package oracle.forms.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import oracle.forms.saa.FormsAppletContext;

/**
 * Opens a URL in the desktop browser together with cookies of the launcher's session.
 */
public class BrowserCookies
{
  private BrowserCookies()
  {
  }

  /**
   * A desktop browser takes no cookies from another program, so they are handed over in the
   * URL's query: "a=1; b=2" becomes "&a=1&b=2", URL-encoded.
   *
   * @param url      the URL to open, with a query
   * @param printURL true to print the URL that is opened
   * @param cookies  the cookies, separated by ';'
   */
  public static void launchBrowserWithCookies(String url, boolean printURL, String cookies)
  {
    StringBuilder target = new StringBuilder(url);
    if (cookies != null)
    {
      for (String cookie : cookies.split(";"))
      {
        String[] pair = cookie.trim().split("=", 2);
        if (!pair[0].isEmpty())
        {
          target.append('&').append(URLEncoder.encode(pair[0], StandardCharsets.UTF_8)).append('=');
          if (pair.length == 2)
            target.append(URLEncoder.encode(pair[1], StandardCharsets.UTF_8));
        }
      }
    }
    if (printURL)
      System.out.println(target);
    try
    {
      new FormsAppletContext().showDocument(new URL(target.toString()), "_blank");
    }
    catch (MalformedURLException e)
    {
      System.out.println(e.getMessage());
    }
  }
}
