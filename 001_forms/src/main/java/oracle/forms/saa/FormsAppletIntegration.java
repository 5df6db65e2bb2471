/*
 * Runs the Forms applet Main inside a Swing frame instead of a browser, drawing its parameters and
 * environment from the given FormsAppletStub. startApplet attaches the stub before anything reads
 * a parameter, sizes the frame from the WIDTH and HEIGHT parameters, then calls init and start.
 * Closing the window, or a size that cannot be used, marks the stub inactive, stops and destroys
 * the applet and exits the JVM.
 */
package oracle.forms.saa;

import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JPanel;

import oracle.forms.engine.Main;
import oracle.forms.registry.MessageGenerator;

/** 
 * the main Swing Application for the applet-saa connector
 *
**/

public class FormsAppletIntegration
{
  private static final String WIDTH = "WIDTH";
  private static final String HEIGHT = "HEIGHT";
  private FormsAppletStub mFormsAppletStub = null;
  private Main mFormsApplet=null;
  
  FormsAppletIntegration(FormsAppletStub stub)
  {
    mFormsAppletStub = stub;
  }
 
  /**
   * Returns pixels, or -1 for text that will not parse, a percentage above 100, or a side not
   * starting with WIDTH or HEIGHT. A missing parameter makes trim throw NullPointerException,
   * which is not caught here.
   */
  private int getAppletDimensionBySide(String side)
  { 
    int retval = -1;
    try
    {
      retval=( Integer.parseInt(mFormsApplet.getParameter(side).trim()));
    }
    catch(NumberFormatException nfe)
    {
      // a value such as "80%" is taken relative to the screen size
      String value = mFormsApplet.getParameter(side).trim();
      if (value.endsWith("%") && value.length()>1)
      {
        double value_percent=0.0d;
        double dim_side=0.0d;
        try
        {
          value_percent = Double.parseDouble(value.substring(0,value.length()-1));
          if(value_percent>100) return retval;
          Toolkit toolkit = Toolkit.getDefaultToolkit();
          if(side.startsWith(WIDTH))
            dim_side = toolkit.getScreenSize().getWidth();
          else if(side.startsWith(HEIGHT))
            dim_side = toolkit.getScreenSize().getHeight();
          else return retval;
        }
        catch (NumberFormatException nfe2)
        {
          nfe2.printStackTrace();
          return retval;
        }
        // For example, 50% on a 1920-pixel-wide screen gives 1920*50*0.01 = 960, and the int cast
        // drops any fraction.
        retval=(int) (dim_side*value_percent*0.01);
      }
      else
      {
        nfe.printStackTrace();
      }          
    }
    return retval;
  }

  private int getAppletWidth()
  {
    return getAppletDimensionBySide(WIDTH);
  }

  private int getAppletHeight()
  {
    return getAppletDimensionBySide(HEIGHT);
  }

  private String getFrameTitle()
  {
    MessageGenerator generator = new MessageGenerator("oracle.forms.engine.RunformBundle", Locale.getDefault());
    return generator.getText("FRAMETITLE");
  }

  /**
   * The stub is marked inactive first, so isActive reports false while stop and destroy run;
   * System.exit means this call never returns.
   */
  private void stopApplet()
  {
    mFormsAppletStub.setActive(false);
    mFormsApplet.stop();
    mFormsApplet.destroy();
    System.exit(0);
  }

  public void startApplet() {
    JFrame f = new JFrame(getFrameTitle());
    JPanel panel = new JPanel();
    mFormsApplet = new Main();
    mFormsAppletStub.setActive(true);
    mFormsApplet.setStub(mFormsAppletStub);
    panel.add(mFormsApplet);
    f.getContentPane().add(panel);
    int appletWidth = getAppletWidth();
    int appletHeight = getAppletHeight();
    // A negative side, whether the -1 failure value or a negative percentage, exits without
    // showing a frame.
    if (appletWidth>=0 && appletHeight>=0) {
      f.setSize(appletWidth,appletHeight);
      // Makes the frame and the applet inside it displayable before init runs.
      f.addNotify();
      mFormsApplet.init();
      mFormsApplet.start();
      f.setVisible(true);
      f.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                  stopApplet();
                }
              });
    }
    else {
      stopApplet();
    }
  }
}
