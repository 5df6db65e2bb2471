/*
 * Drives the launcher's update path in two ways. First, it calls DelegateToUpdater.handleUpdate on
 * a Runform built around the stub applet, with a background click answering the dialog. Second, it
 * runs UpdateFsalJar as a separate JVM against jar files in a temporary folder. The in-process
 * tests never let the runtime end: the overridden killRunform only sets mKilled, which those tests
 * assert.
 */
package oracle.forms.saa;

import static oracle.forms.saa.TestSupport.clickLater;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import oracle.forms.engine.Main;
import oracle.forms.engine.Runform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update dialog as the Forms runtime calls it, and the updater process.
 */
class UpdateTest
{
  @TempDir
  Path mDir;
  /**
   * Set by the overridden killRunform. The tests check this flag because the stub's own
   * killRunform stops the applet and calls System.exit, which would end the test JVM.
   */
  boolean mKilled = false;

  private Runform runform(String dialogText)
  {
    TreeMap<String, String> params = new TreeMap<String, String>();
    // Reaches the applet as the fsalUpdateDialogText parameter. The cancel test passes 200
    // characters here to check that the dialog shortens the text.
    params.put("fsalUpdateDialogText", dialogText);
    Main applet = new Main();
    applet.setStub(new FormsAppletStub(TestSupport.sTarget, params));
    return new Runform(applet)
    {
      @Override
      public void killRunform()
      {
        mKilled = true;
      }
    };
  }

  @Test
  void cancelEndsTheRuntime() throws Exception
  {
    CompletableFuture<String> cancel = clickLater("Cancel");
    new DelegateToUpdater(runform("x".repeat(200))).handleUpdate();
    String text = cancel.get();
    // Of the 200 x characters only the first 128 appear, followed by "..." and a line break,
    // before the fixed restart sentence.
    assertTrue(text.startsWith("x".repeat(128) + "...\n"), text);
    assertTrue(text.endsWith("The launcher will restart after the update."), text);
    assertTrue(mKilled);
  }

  @Test
  void okDownloadsTheLauncherAndStartsTheUpdater() throws Exception
  {
    TestSupport.reply("/forms/java/frmsal.jar", 200, "new launcher");
    FormsStandAloneApp.sServerURL = TestSupport.sTarget + "/forms/frmservlet?config=standaloneapp";
    FormsStandAloneApp.sPathToArchive = mDir.toString();
    CompletableFuture<String> ok = clickLater("OK");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Standard output is captured with autoflush so the updater's start message can be searched
    // for. The finally block restores the original stream even when an assertion fails.
    System.setOut(new PrintStream(out, true));
    try
    {
      new DelegateToUpdater(runform("")).handleUpdate();
      assertTrue(ok.get().startsWith("A new version of the launcher is available."));
      // The runtime may be killed after the dialog closes rather than before handleUpdate returns,
      // so this polls up to 50 times at 100 ms each, about 5 seconds.
      for (int i = 0; i < 50 && !mKilled; i++)
        Thread.sleep(100);
    }
    finally
    {
      System.setOut(stdout);
    }
    assertEquals("new launcher", Files.readString(mDir.resolve("frmsal.jar")));
    assertTrue(out.toString().contains("Starting the launcher updater..."), out.toString());
    assertTrue(mKilled);
  }

  private Process updater(Path payload, Path target, String... options) throws Exception
  {
    // Runs a separate JVM from the same java.home and class path, so that UpdateFsalJar resolves.
    // The record property names the args.txt file in the temporary folder, where the test expects
    // the relaunched jar's arguments.
    String[] command = { System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                         "-Drecord=" + mDir.resolve("args.txt"), "-cp", System.getProperty("java.class.path"),
                         "oracle.forms.saa.UpdateFsalJar", payload.toString(), target.toString() };
    String[] all = new String[command.length + options.length];
    System.arraycopy(command, 0, all, 0, command.length);
    System.arraycopy(options, 0, all, command.length, options.length);
    // Standard error is merged into standard output so one read also sees stack traces, which the
    // last assertion of the updater test looks for.
    return new ProcessBuilder(all).redirectErrorStream(true).start();
  }

  @Test
  void updaterReplacesTheJarAndRelaunchesIt() throws Exception
  {
    Path payload = mDir.resolve("new.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // The payload is a runnable jar whose only class is RecordArgs, copied from the test class
    // path, so a matching args.txt shows that the new jar was started.
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, RecordArgs.class.getName());
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(payload), manifest);
         OutputStream entry = jar)
    {
      jar.putNextEntry(new JarEntry("oracle/forms/saa/RecordArgs.class"));
      RecordArgs.class.getResourceAsStream("RecordArgs.class").transferTo(entry);
    }
    // Read before the updater runs, since after a successful update no file is left at the payload
    // path.
    byte[] newJar = Files.readAllBytes(payload);
    Path target = Files.writeString(mDir.resolve("frmsal.jar"), "old");

    // an odd count of options ends the updater before anything is replaced
    Process process = updater(payload, target, "-url");
    assertEquals(0, process.waitFor());
    assertEquals("old", Files.readString(target));

    process = updater(payload, target, "-showDetails", "1", "-url", "x");
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor(), out);
    assertTrue(out.contains("Updating the launcher...") && out.contains("The launcher has been updated."), out);
    assertTrue(Files.exists(target) && !Files.exists(payload));
    // ISO-8859-1 maps each byte to exactly one character, so comparing the two strings compares
    // the binary jar contents byte for byte.
    assertEquals(new String(newJar, StandardCharsets.ISO_8859_1), Files.readString(target, StandardCharsets.ISO_8859_1));
    // The options given after the payload and target reach the relaunched jar unchanged and in the
    // same order.
    assertEquals("-showDetails 1 -url x", Files.readString(mDir.resolve("args.txt")));
    assertFalse(out.contains("Exception"), out);
  }
}
