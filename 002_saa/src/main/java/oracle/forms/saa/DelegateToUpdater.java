/*
 * Shows a modal prompt that offers to update the standalone launcher. If the user accepts, it
 * downloads a new frmsal.jar from the Forms server and hands over to a separate updater process.
 * handleUpdate builds the dialog through _populateAndDesignDialog and _addButtonsToDialog. OK
 * leads to _startNewProcess, which calls _downloadNewJar and, if that succeeds, starts
 * UpdateFsalJar in a new JVM and shuts down the Runform given to the constructor, while Cancel
 * only shuts the Runform down. Paths, the server URL and the forwarded flags come from static
 * fields of FormsStandAloneApp, and the dialog and buttons are fields shared by these methods.
 */
package oracle.forms.saa;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import oracle.forms.engine.Runform;
import oracle.forms.registry.MessageGenerator;

public class DelegateToUpdater
{
  protected static final MessageGenerator mEMG = new MessageGenerator("oracle.forms.engine.ErrorMessageBundle", Locale.getDefault())
  {
    protected boolean showMessageKey(String messageKey)
    {
      // Returns false for keys whose seventh character is 7 or 8, such as FRM-92713 or FRM-92852,
      // and true otherwise, for example for FRM-92508.
      return messageKey.charAt(6) < '7' || messageKey.charAt(6) > '8';
    }
  };
  private static final String OK = mEMG.getMessage("FRM-92713");
  private static final String CANCEL = mEMG.getMessage("FRM-92714");
  /**
   * A longer dialog text is cut to 128 characters plus "...", so a 200-character parameter is
   * shown as 131 characters.
   */
  private final int MAX_LENGTH_ALLOWED = 128;
  JDialog mJd;
  JButton mOk;
  JButton mCancel;
  boolean mDebug = false;
  Runform mRunform;
  static final String COLON = ":";
  static final String PAYLOAD = "/forms/java/frmsal.jar";
  
  public DelegateToUpdater(Runform runform) {
    this.mRunform = runform;
    // Stack traces of caught exceptions are printed only when the details setting is exactly "99".
    this.mDebug = ("99".equals(FormsStandAloneApp.sShowDetails));
  }

  public void handleUpdate() {
    this.mJd = new JDialog();
    this.mJd.setModal(true);
    this.mJd.setResizable(false);
    this.mJd.setAlwaysOnTop(true);
    this.mJd.setTitle(mEMG.getMessage("FRM-92742"));
    this.mJd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    this.mJd.getContentPane().setLayout(new FlowLayout(FlowLayout.TRAILING));
    
    // The text pane is added before the buttons, so the trailing flow layout puts the message
    // ahead of the button row.
    _populateAndDesignDialog();

    // The buttons must exist before _addButtonsToDialog runs, since it adds them to the dialog and
    // makes OK the default button.
    this.mOk = new JButton(OK);
    this.mCancel = new JButton(CANCEL);

    this.mOk.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
    	DelegateToUpdater.this.mJd.dispose();
        _startNewProcess();
      }
    });
    this.mCancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
    	DelegateToUpdater.this.mJd.dispose();
        mRunform.killRunform();
      }
    });
   
    _addButtonsToDialog();
    
    // Binding Enter to Cancel's own press and release actions makes Enter activate Cancel while
    // Cancel has focus, instead of the dialog's default OK button.
    InputMap im = this.mCancel.getInputMap(JComponent.WHEN_FOCUSED);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "pressed");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "released");

    // Because the dialog is modal, this call blocks until a button or the window close disposes
    // it.
    this.mJd.setVisible(true);
  }

  private boolean _populateAndDesignDialog() {

    JTextPane tp = new JTextPane();
    tp.setEditable(false);
    tp.setCaretPosition(0);
    JFrame f = new JFrame();
    tp.setBackground(f.getBackground());
    tp.setFocusable(false);
    
    String initialText = null;
    // The applet parameter overrides the standard heading, and a missing or empty value falls back
    // to message FRM-92743.
    String dialogText = this.mRunform.getApplet().getParameter("fsalUpdateDialogText");
    if (dialogText == null || dialogText.isEmpty()) {
      dialogText = mEMG.getMessage("FRM-92743");
    }
    else if (dialogText.length() > MAX_LENGTH_ALLOWED) {
      dialogText = dialogText.substring(0, MAX_LENGTH_ALLOWED).concat("...");
    } 
    initialText = dialogText + System.lineSeparator() + System.lineSeparator();
    
    Document doc = tp.getStyledDocument();

    String middleText = mEMG.getMessage("FRM-92744") + System.lineSeparator() + System.lineSeparator();
   
    String endText = mEMG.getMessage("FRM-92745") + System.lineSeparator() + System.lineSeparator();
    
    String postText = mEMG.getMessage("FRM-92746");

    // styles[0] sets only the SansSerif family, and the others copy it and add 12pt bold for the
    // closing line, 12pt plain for the middle paragraphs and 16pt bold for the heading.
    SimpleAttributeSet styles[] = new SimpleAttributeSet[4];
    styles[0] = new SimpleAttributeSet();
    StyleConstants.setFontFamily(styles[0], "SansSerif");
    styles[1] = new SimpleAttributeSet(styles[0]);
    StyleConstants.setFontSize(styles[1], 12);
    StyleConstants.setBold(styles[1], true);
    styles[2] = new SimpleAttributeSet(styles[0]);
    StyleConstants.setFontSize(styles[2], 12);
    styles[3] = new SimpleAttributeSet(styles[0]);
    StyleConstants.setFontSize(styles[3], 16);
    StyleConstants.setBold(styles[3], true);

    try {
      // Each piece is appended at the current document length, so the order of these calls is the
      // order shown.
      doc.insertString(doc.getLength(), initialText, styles[3]);
      doc.insertString(doc.getLength(), middleText, styles[2]);
      doc.insertString(doc.getLength(), endText, styles[2]);
      doc.insertString(doc.getLength(), postText, styles[1]);
      
      // The whole text becomes the accessible name and description, so screen readers get the same
      // message that is displayed.
      AccessibleContext ac = mJd.getAccessibleContext();
      String dispMsg = initialText + middleText + endText + postText;
      ac.setAccessibleDescription(dispMsg);
      ac.setAccessibleName(dispMsg);
      
    } catch (BadLocationException e) {
      System.err.println(
          mEMG.getMessage("FRM-92510"));
      if(mDebug)
        e.printStackTrace();
      // On this path the scroll pane is never added, so the dialog shows only the buttons.
      return false;
    }

    JScrollPane sp = new JScrollPane(tp);
    sp.setPreferredSize(new Dimension(440, 165));
    sp.setBorder(BorderFactory.createEmptyBorder());
    
    mJd.getContentPane().add(sp);

    return true;
  }
  
  private boolean _addButtonsToDialog() {
    // With a nonzero row count the column count is derived, so the two buttons share one row of
    // equal cells.
    JPanel buttonsPanel = new JPanel(new GridLayout(1, 1, -7, 10));
    buttonsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
    
    mOk.setPreferredSize(new Dimension(25, 31));
    buttonsPanel.add(this.mOk);
    buttonsPanel.add(this.mCancel);
    
    mJd.getContentPane().add(buttonsPanel);
    
    // Enter pressed anywhere other than on the focused Cancel button triggers OK.
    this.mJd.getRootPane().setDefaultButton(this.mOk);

    this.mJd.setLocation(200, 200);
    this.mJd.setSize(470, 270);
    
    return true;
  }

  private boolean _startNewProcess() {
    String pathToArchive = FormsStandAloneApp.sPathToArchive;
    
    // A separator is added only when it is missing, so "/opt/fsal" and "/opt/fsal/" both give
    // "/opt/fsal/frmsal.jar".
    String payloadPath = pathToArchive.concat(pathToArchive.endsWith(File.separator) ? "" : File.separator) + "frmsal.jar";
    // If the download or its check fails, no process starts and the Runform is left running.
    if (!_downloadNewJar(payloadPath))
      return false;

    String targetArchivePath = System.getProperty("user.dir") + File.separator + "frmsal.jar";
    String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    // Launch the updater from the downloaded archive; it replaces the running archive and restarts
    ArrayList<String> command = new ArrayList<String>();
    command.add(javaBin);
    command.add("-cp");
    command.add(payloadPath);
    // The command is java -cp with the payload, then the forwarded flags and the UpdateFsalJar
    // class. Payload and target follow as its first two arguments, and then the user parameters,
    // which UpdateFsalJar reads as key/value pairs.
    command.addAll(FormsStandAloneApp.sDflags);
    command.add("oracle.forms.saa.UpdateFsalJar");
    command.add(payloadPath);
    command.add(targetArchivePath);
    command.addAll(FormsStandAloneApp.sUserParams);

    ProcessBuilder build = new ProcessBuilder(command);
    try {
      System.out.println(mEMG.getMessage("FRM-92852"));
      // The child shares this console, and the Runform is killed only after the child has started.
      // A failed start therefore leaves it running, while UpdateFsalJar's five-second wait gives
      // it time to exit.
      build.inheritIO().start();
      this.mRunform.killRunform();
    } catch (Exception e) {
      System.out.println(mEMG.getMessage("FRM-92509"));
      if (this.mDebug)
        e.printStackTrace();
      return false;
    }
    return true;
  }

  private boolean _downloadNewJar(String targetLocation)
  {
    System.out.println(mEMG.getMessage("FRM-92853"));
    
    File targetFile = new File(targetLocation);
    try {
      String serverURL = FormsStandAloneApp.sServerURL;
      URL u = new URL(serverURL);
      URL url = new URL(u.getProtocol() + "://" + u.getHost() + ":" + u.getPort() + PAYLOAD);
     
      HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
     
      System.out.println(mEMG.getMessage("FRM-92854", targetLocation));
      httpConnection.connect();
      long size = 0;
      // The streams are closed before the length check, so the whole file is written to disk even
      // when that check then fails.
      try (BufferedInputStream input = new BufferedInputStream(httpConnection.getInputStream());
           BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(targetFile))) {
      
        byte[] buff = new byte[1024];
        int len;
      
        while ((len = input.read(buff, 0, buff.length)) != -1) {
          output.write(buff, 0, len);
          size += len;
        }
      
        output.flush();
      }
      // A length of -1 means the server sent none, and the check is skipped; otherwise a 1000-byte
      // header with 900 bytes read throws EOFException.
      if (httpConnection.getContentLengthLong() >= 0 && size != httpConnection.getContentLengthLong())
        throw new EOFException("Premature EOF");

      // A signed launcher is replaced only by a launcher that the same signers signed throughout
      Certificate[] signers = DelegateToUpdater.class.getProtectionDomain().getCodeSource().getCertificates();
      // When the running launcher carries no certificates, the downloaded archive is accepted
      // without this check.
      if (signers != null) {
        try (JarFile jar = new JarFile(targetFile, true)) {
          // Arrays.equals requires the same certificates in the same order, so an entry that is
          // unsigned or signed by anyone else fails the check.
          for (JarEntry entry : Collections.list(jar.entries())) {
            // reading an entry verifies it, and only then are its certificates known
            jar.getInputStream(entry).transferTo(OutputStream.nullOutputStream());
            // the manifest and the signature files directly in META-INF carry no signature of their own
            if (!entry.isDirectory() && !entry.getName().matches("META-INF/[^/]*")
                && !Arrays.equals(entry.getCertificates(), signers))
              throw new SecurityException(entry.getName() + " is not signed by the signers of the launcher");
          }
        }
      }
      
      return true;
    } catch (Exception e) {
      // Any failure, including a signature mismatch, is reported here and yields false.
      System.out.println(mEMG.getMessage("FRM-92508"));
      if (this.mDebug)
        e.printStackTrace();
    }
    return false;
  }
}
