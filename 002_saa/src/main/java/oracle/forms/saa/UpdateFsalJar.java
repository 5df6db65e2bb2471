/*
 * Replaces the launcher archive with a downloaded one and starts the new archive with the same JVM
 * flags and user parameters. main waits five seconds, reads the key/value pairs after the payload
 * and target paths, copies the payload over the target and deletes the payload. It then runs java
 * -jar on the target and waits for it to exit. Afterwards it sends a Return keystroke, through
 * osascript on macOS and a Robot elsewhere.
 */
package oracle.forms.saa;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.forms.registry.MessageGenerator;

public class UpdateFsalJar
{
  protected static final MessageGenerator mEMG = new MessageGenerator("oracle.forms.engine.ErrorMessageBundle", Locale.getDefault())
  {
    protected boolean showMessageKey(String messageKey)
    {
      return messageKey.charAt(6) < '7' || messageKey.charAt(6) > '8';
    }
  };

  static ProcessBuilder build;
  static Process process;
  static final String BIN = "bin";
  static final String JAVA = "java";
  static final String JAVA_HOME = "java.home";
  static final String COMMAND_JAR = "-jar";
  static boolean mDebug = false;
  
  static final String [] OS_COMMAND = {"osascript", "-e", "tell application \"System Events\" to keystroke return"};
 
  
  public static void main(String[] args) throws Exception
  {
    // Give the calling application time to exit before its archive is replaced
    Thread.sleep(5000L);

    System.out.println();
    System.out.println(mEMG.getMessage("FRM-92850"));
    List<String> command = new ArrayList<String>();
    int length = args.length;
    String payload = args[0];
    String target = args[1];
    String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    command.add(javaBin);
    command.add(COMMAND_JAR);
    // Parsing runs before the flags are read, so -showdetails 99 already enables their printing,
    // and an unpaired key exits before the archive is touched.
    List<String> params = _populateArgsPassedByUser(length, args);
    List<String> flags = _populateFlagsPassedByUser();
    command.addAll(flags);
    command.add(target);
    command.addAll(params);
    File payloadJar = new File(payload);
    File targetJar = new File(target);
    // An existing target is overwritten, and a failed copy throws out of main, so nothing is
    // relaunched.
    Files.copy(payloadJar.toPath(), targetJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    try {
      // A failure to delete the payload is ignored, since the target has already been replaced.
      Files.delete(payloadJar.toPath());
    }
    catch (Exception e)
    {
    }
    if (mDebug)
      System.out.println(command);

    build = new ProcessBuilder(command);
    try {
      System.out.println(mEMG.getMessage("FRM-92851"));
      process = build.inheritIO().start();
      // Waiting keeps the updater alive until the relaunched application exits, and only then is
      // the keystroke sent.
      process.waitFor();
    }
    catch (Exception e) {
      System.out.println(mEMG.getMessage("FRM-92509"));
      if (mDebug)
        e.printStackTrace();
    }
    finally {
      // Send a return keystroke so the console is released
      if(System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0) {
        Runtime.getRuntime().exec(OS_COMMAND);
      }
      else {
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);
      }
    }
  }

  private static List<String> _populateFlagsPassedByUser() {
    // These are the JVM arguments this updater was started with, which include the flags
    // DelegateToUpdater forwarded, and they are passed on to the relaunch.
    List<String> flags = ManagementFactory.getRuntimeMXBean().getInputArguments();

    if (mDebug) {
      for (String s : flags) {
        System.out.println(s);
      }
    }
    return flags;
  }

  private static List<String> _populateArgsPassedByUser(int len, String[] args) {
    List<String> params = new ArrayList<String>();
    // Pairs start after payload and target, so for args payload, target, -showdetails, 99 the
    // result is -showdetails, 99 and mDebug becomes true.
    int i = 2;
    while (i < len) {
      String key = args[i++].trim();
      String value = null;
      if (i < len) {
        value = args[i++].trim();
      }
      else {
        // A trailing key with no value ends the process with status 0.
        System.exit(0);
      }
      if (key.equalsIgnoreCase("-showdetails")) {
        // A non-numeric value throws NumberFormatException out of main.
        mDebug = Integer.parseInt(value) == 99;
      }
      params.add(key);
      params.add(value);
    }

    return params;
  }
}
