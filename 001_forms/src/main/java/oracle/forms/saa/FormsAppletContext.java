/*
 * Serves as the applet context for the Forms applet, holding a detail level, a map of named input
 * streams, and a message generator for error texts. showDocument hands URLs to the desktop browser
 * through java.awt.Desktop and prints a formatted FRM message instead when browsing is unsupported
 * or fails. Applet lookups always come back empty.
 */
package oracle.forms.saa;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import oracle.forms.registry.MessageGenerator;

/**
 * The applet context of the Forms applet: documents open in the desktop browser.
 */
public class FormsAppletContext implements AppletContext
{
  /**
   * Supplies the FRM texts that showDocument prints when it cannot open a URL.
   */
  private final MessageGenerator mEMG =
    new MessageGenerator("oracle.forms.engine.ErrorMessageBundle", Locale.getDefault());
  /**
   * Stream registry used by setStream, getStream and getStreamKeys; a key maps to at most one
   * stream.
   */
  private final HashMap<String, InputStream> mStreams = new HashMap<String, InputStream>();
  /**
   * At 0, the default, showStatus prints nothing; any positive level prints each status line.
   */
  private int mDetailLevel = 0;

  public void setDetailLevel(int detailLevel)
  {
    mDetailLevel = detailLevel;
  }

  public AudioClip getAudioClip(URL url)
  {
    return Applet.newAudioClip(url);
  }

  public Image getImage(URL url)
  {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  /**
   * No applet is registered with this context.
   */
  public Applet getApplet(String name)
  {
    return null;
  }

  public Enumeration<Applet> getApplets()
  {
    return Collections.emptyEnumeration();
  }

  public void showDocument(URL url)
  {
    // The target only appears in error messages, because browse always opens the URL in the
    // desktop browser whatever target is given.
    showDocument(url, "_self");
  }

  public void showDocument(URL url, String target)
  {
    // Both checks are needed: a desktop may exist yet lack BROWSE. In that case FRM-92493 is
    // printed and nothing is opened; FormsStandAloneAppTest relies on that output.
    if (!Desktop.isDesktopSupported() ||
        !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
    {
      System.out.println(mEMG.getMessage("FRM-92493"));
      return;
    }
    try
    {
      // toURI fails on URLs that are not valid URIs, such as one holding a space, which leads to
      // FRM-92020.
      Desktop.getDesktop().browse(url.toURI());
    }
    catch (URISyntaxException e)
    {
      System.out.println(mEMG.getMessage("FRM-92020", url, target, e));
    }
    catch (Exception e)
    {
      // Other failures, such as an IOException from browse, print FRM-92022 with the URL, target
      // and exception.
      System.out.println(mEMG.getMessage("FRM-92022", url, target, e));
    }
  }

  public void showStatus(String status)
  {
    if (mDetailLevel > 0)
      System.out.println(status);
  }

  public void setStream(String key, InputStream stream)
  {
    // Passing null removes the key, so getStream then returns null, exactly as for a key that was
    // never set.
    if (stream == null)
      mStreams.remove(key);
    else
      mStreams.put(key, stream);
  }

  public InputStream getStream(String key)
  {
    return mStreams.get(key);
  }

  public Iterator<String> getStreamKeys()
  {
    // The iterator runs over the map's live key set, so calling setStream while iterating makes it
    // fail fast.
    return mStreams.keySet().iterator();
  }
}
