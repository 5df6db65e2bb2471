/*
 * Starts the FormsServer class in SSO mode and runs the launcher's main on another thread while
 * System.out is captured. The test polls until the launcher prints the sign-in path it waits at,
 * then requests that path as a browser would. The launch must then finish within 30 seconds and
 * print the Java version.
 */
package oracle.forms.saa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Sign-in through the browser against the stand-in server; the test plays the browser.
 */
class SsoTest
{
  @Test
  void signsInThenLaunches() throws Exception
  {
    String target = "http://localhost:" + TestSupport.startFormsServer(TestSupport.sDir.resolve("sso"), "--sso");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try
    {
      CompletableFuture<Void> launched = CompletableFuture.runAsync(() -> {
        try
        {
          FormsStandAloneApp.main(new String[] { "-url", target + "/forms/frmservlet?config=standaloneapp" });
        }
        catch (Exception e)
        {
          // The checked exception is wrapped so that launched.get reports a failure of main
          // instead of losing it.
          throw new IllegalStateException(e);
        }
      });
      Matcher signIn = Pattern.compile("waits for sign-in at (\\S+)").matcher("");
      // The polling rescans the whole output every 100 ms, for at most 100 rounds. group(1) is the
      // sign-in path once find succeeds.
      for (int i = 0; i < 100 && !signIn.reset(out.toString()).find(); i++)
        Thread.sleep(100);
      Thread.sleep(1500);
      assertTrue(out.toString().contains("standaloneapp=2 200"), out.toString());
      new URL(target + signIn.group(1)).openStream().readAllBytes();
      launched.get(30, TimeUnit.SECONDS);
    }
    finally
    {
      // Restoring stdout and closing windows also happen when the wait or the launch fails.
      System.setOut(stdout);
      TestSupport.closeWindows();
    }
    assertTrue(out.toString().contains("Java version"), out.toString());
  }
}
