/*
 * Stand-in for the Forms client runtime's applet oracle.forms.engine.Main. It reaches the launcher
 * as a downloaded archive and shows, in its own window, what the launcher handed it.
 */
package oracle.forms.engine;

import java.applet.Applet;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class Main extends Applet
{
  private final Runform mRunform = new Runform(this);
  private JFrame mFrame;

  public void start()
  {
    mFrame = new JFrame("Forms runtime stand-in");
    mFrame.setLayout(new GridLayout(0, 1));
    mFrame.add(new JLabel("documentBase=" + getDocumentBase()));
    mFrame.add(new JLabel("codeBase=" + getCodeBase()));
    for (String name : new String[] { "serverURL", "form", "standaloneapp" })
      mFrame.add(new JLabel(name + "=" + getParameter(name)));
    JButton open = new JButton("Open document base");
    open.addActionListener(e -> getAppletContext().showDocument(getDocumentBase(), "_blank"));
    mFrame.add(open);
    mFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    mFrame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        mRunform.killRunform();
      }
    });
    mFrame.pack();
    mFrame.setVisible(true);
    getAppletContext().showStatus("Forms runtime stand-in started");
    if ("true".equalsIgnoreCase(getParameter("fsalUpdate")))
      delegateToUpdater();
  }

  /**
   * The updater is part of the launcher, which the runtime reaches through its own class loader.
   */
  private void delegateToUpdater()
  {
    try
    {
      Class<?> cls = Class.forName("oracle.forms.saa.DelegateToUpdater", true, getClass().getClassLoader());
      Object updater = cls.getConstructor(Runform.class).newInstance(mRunform);
      cls.getMethod("handleUpdate").invoke(updater);
    }
    catch (ClassNotFoundException e)
    {
      System.out.println("This launcher has no updater; fsalUpdate is ignored.");
    }
    catch (ReflectiveOperationException e)
    {
      e.printStackTrace();
    }
  }

  public void destroy()
  {
    if (mFrame != null)
      mFrame.dispose();
  }
}
