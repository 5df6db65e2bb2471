package oracle.forms.saa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Sign-in through the browser against the stand-in server; the test plays the browser.
 */
class SsoTest
{
  @Test
  void signsInThenLaunches() throws Exception
  {
    Path dir = Files.createDirectories(TestSupport.sDir.resolve("sso"));
    Path config = Files.writeString(dir.resolve("standaloneapp.cfg"), "CODEBASE=/forms/java\nARCHIVE=a.jar\nWIDTH=100\nHEIGHT=100\n");
    Files.writeString(dir.resolve("a.jar"), "a");
    Object server = Class.forName("FormsServer").getMethod("start", String[].class)
      .invoke(null, (Object)new String[] { "--sso", "0", config.toString(), dir.toString() });
    String target = "http://localhost:" + ((HttpServer)server).getAddress().getPort();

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
          throw new IllegalStateException(e);
        }
      });
      Matcher signIn = Pattern.compile("waits for sign-in at (\\S+)").matcher("");
      for (int i = 0; i < 100 && !signIn.reset(out.toString()).find(); i++)
        Thread.sleep(100);
      Thread.sleep(1500);
      assertTrue(out.toString().contains("standaloneapp=2 200"), out.toString());
      new URL(target + signIn.group(1)).openStream().readAllBytes();
      launched.get(30, TimeUnit.SECONDS);
    }
    finally
    {
      System.setOut(stdout);
      TestSupport.closeWindows();
    }
    assertTrue(out.toString().contains("Java version"), out.toString());
  }
}
