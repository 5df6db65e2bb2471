/*
 * Stand-in for the Forms client runtime's oracle.forms.engine.Runform: it holds the applet that
 * made it and ends the runtime.
 */
package oracle.forms.engine;

import java.applet.Applet;

public class Runform
{
  private final Main mApplet;

  public Runform(Main applet)
  {
    mApplet = applet;
  }

  public Applet getApplet()
  {
    return mApplet;
  }

  /**
   * Stops and destroys the applet, which closes its window, and ends the process.
   */
  public void killRunform()
  {
    mApplet.stop();
    mApplet.destroy();
    System.exit(0);
  }
}
