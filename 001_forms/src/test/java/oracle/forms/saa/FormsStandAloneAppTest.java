/*
 * Runs FormsStandAloneApp.main end to end against an HTTP server started by reflection, capturing
 * standard output to check messages and request logs. Each launch first rewrites the configuration
 * file given to that server, then inspects the windows the launcher opens. Tests cover usage
 * output, archive download and caching, a truncated download, a missing archive with a bad
 * timeout, and archives named several ways with sizes given in percent.
 */
package oracle.forms.saa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import com.sun.net.httpserver.HttpServer;

import oracle.forms.common.MD5Util;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The first launcher, run through its main against the stand-in Forms server.
 */
class FormsStandAloneAppTest
{
  private static final String CONFIG = "CODEBASE=/forms/java\nWIDTH=800\nHEIGHT=600\nserverURL=/forms/lservlet\nform=test.fmx\n";

  @TempDir
  static Path sDir;
  static Path sConfig;
  static String sTarget;

  @BeforeAll
  static void startServer() throws Exception
  {
    // Redirects the temporary directory to the JUnit one, so the launcher's cache
    // (tmpdir/frmsal/host/version/hash, as checked below) stays inside it.
    System.setProperty("java.io.tmpdir", sDir.toString());
    Path archives = Files.createDirectories(sDir.resolve("archives"));
    // Each archive holds its own name as content, which lets the cache check compare file content
    // with the name.
    for (String name : new String[] { "stubs.jar", "b.jar", "c.jar" })
      Files.writeString(archives.resolve(name), name);
    sConfig = sDir.resolve("standaloneapp.cfg");
    // The server gets "0", the configuration path and the archive folder. Its real port is read
    // back from the returned HttpServer.
    Object server = Class.forName("FormsServer").getMethod("start", String[].class)
      .invoke(null, (Object)new String[] { "0", sConfig.toString(), archives.toString() });
    int port = ((HttpServer)server).getAddress().getPort();
    sTarget = "http://localhost:" + port;
  }

  @AfterEach
  void closeWindows()
  {
    // Disposing windows after each test keeps frame(title) from finding windows left over from an
    // earlier launch.
    for (Frame frame : Frame.getFrames())
      frame.dispose();
  }

  private static String launch(String config, String... args) throws Exception
  {
    Files.writeString(sConfig, config);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Output is restored in finally, so a main that throws does not leave System.out captured.
    System.setOut(new PrintStream(out, true));
    try
    {
      FormsStandAloneApp.main(args);
      Thread.sleep(300); // the server logs a request once it has answered it
    }
    finally
    {
      System.setOut(stdout);
    }
    return out.toString();
  }

  private static String url()
  {
    return sTarget + "/forms/frmservlet?config=standaloneapp";
  }

  private static Frame frame(String title)
  {
    // Only displayable frames count, because disposed frames still appear in Frame.getFrames.
    for (Frame frame : Frame.getFrames())
      if (frame.isDisplayable() && frame.getTitle().equals(title))
        return frame;
    throw new AssertionError("no window " + title);
  }

  private static JButton button(Container container)
  {
    // Depth-first search that returns the first JButton at any depth, or null.
    for (Component component : container.getComponents())
    {
      if (component instanceof JButton)
        return (JButton)component;
      if (component instanceof Container && button((Container)component) != null)
        return button((Container)component);
    }
    return null;
  }

  @Test
  void printsUsageWithoutAnHttpUrl() throws Exception
  {
    for (String[] args : new String[][] { {}, { "-url", "ftp://x" } })
    {
      String out = launch(CONFIG, args);
      assertTrue(out.contains("Copyright(c)"), out);
      assertTrue(out.contains("Launcher Version 12.2.1.3"), out);
      assertTrue(out.contains("Usage: java -jar frmsal.jar -url <Forms url>"), out);
    }
  }

  @Test
  void launchDownloadsTheArchivesThenUsesTheCache() throws Exception
  {
    // The first launch downloads with status 200; the second gets 304 and uses the cache; the
    // third, with ignoreSaaCache=true, downloads again with 200.
    String out = launch(CONFIG + "ARCHIVE=stubs.jar\n", "-url", url());
    assertTrue(out.contains("GET /forms/frmservlet?config=standaloneapp&standaloneapp=true&standaloneappver=12.2.1.3 200"), out);
    String cacheDir = sDir + File.separator + "frmsal" + File.separator + "localhost" + File.separator + "12.2.1.3";
    assertTrue(out.contains("Inspecting archive files in cache directory " + cacheDir), out);
    // The cache subdirectory is named after a hash of the codebase URL, server URL plus CODEBASE.
    String hash = MD5Util.getMD5CheckSumOfString(sTarget + "/forms/java", 36);
    assertTrue(out.contains("Downloading archive file stubs.jar to cache subdirectory " + hash), out);
    assertEquals("stubs.jar", Files.readString(Path.of(cacheDir, hash, "stubs.jar")));
    // WIDTH=800 and HEIGHT=600 from CONFIG give the main window's size in pixels.
    assertEquals(800, frame("Forms Runtime").getWidth());
    assertEquals(600, frame("Forms Runtime").getHeight());
    assertTrue(frame("Forms Runtime").isVisible());

    // the stand-in runtime's window shows the parameters, and its button opens the document base
    Frame runtime = frame("Forms runtime stand-in");
    assertTrue(runtime.isVisible());
    // The click test runs only where the desktop cannot browse, so showDocument prints FRM-92493
    // instead of opening a real browser.
    assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
    ByteArrayOutputStream clicked = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(clicked, true));
    button(runtime).doClick();
    System.setOut(stdout);
    assertTrue(clicked.toString().startsWith("FRM-92493"), clicked.toString());

    out = launch(CONFIG + "ARCHIVE=stubs.jar\n", "-url", url());
    assertTrue(out.contains("Using cached archive file stubs.jar from cache subdirectory " + hash), out);
    assertTrue(out.contains("GET /forms/java/stubs.jar 304"), out);

    out = launch(CONFIG + "ARCHIVE=stubs.jar\nignoreSaaCache=true\n", "-url", url());
    assertTrue(out.contains("Downloading archive files to cache directory"), out);
    assertTrue(out.contains("GET /forms/java/stubs.jar 200"), out);
  }

  @Test
  void brokenDownloadIsNotCached() throws Exception
  {
    // a server that breaks off the archive after one of its 100 bytes
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // Requests with a query receive the configuration. Any other request receives one byte, "a",
    // while 100 are declared, so the launcher's read ends early.
    server.createContext("/", exchange -> {
      boolean config = exchange.getRequestURI().getQuery() != null;
      byte[] body = (config ? CONFIG + "ARCHIVE=broken.jar\n" : "a").getBytes();
      exchange.sendResponseHeaders(200, config ? body.length : 100);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String target = "http://localhost:" + server.getAddress().getPort();
    String out = launch(CONFIG, "-url", target + "/forms/frmservlet?config=standaloneapp");
    server.stop(0);
    // The truncated body must show as "Premature EOF" together with the FRM-92491 download
    // failure.
    assertTrue(out.contains("Premature EOF") && out.contains("FRM-92491"), out);
    String hash = MD5Util.getMD5CheckSumOfString(target + "/forms/java", 36);
    // A partial download must leave no file under the cache subdirectory, so the next launch
    // downloads again.
    assertFalse(Files.exists(Path.of(sDir.toString(), "frmsal", "localhost", "12.2.1.3", hash, "broken.jar")));
  }

  @Test
  void missingArchiveStopsTheLaunch() throws Exception
  {
    // "-t abc" is no number, so the launcher warns and keeps the default timeout; missing.jar then
    // gets a 404 and stops the launch.
    String out = launch(CONFIG + "ARCHIVE=missing.jar\n", "-t", "abc", "-url", url());
    assertTrue(out.contains("FRM-92494: Warning: Invalid timeout value. Continuing with default timeout value of 60,000"), out);
    assertTrue(out.contains("FRM-92290: HTTP response code 404"), out);
    assertTrue(out.contains("FRM-92491"), out);
  }

  @Test
  void archivesByUrlPathOrNameAndSizeInPercent() throws Exception
  {
    // The three archives are given as a full URL, as a server path, and as a bare name resolved
    // against CODEBASE; all three must be fetched from /forms/java/.
    String out = launch("CODEBASE=/forms/java\nWIDTH=50%\nHEIGHT=25%\nARCHIVE=" + sTarget + "/forms/java/stubs.jar, /forms/java/b.jar, c.jar\n",
                        "-url", url());
    for (String archive : new String[] { "stubs.jar", "b.jar", "c.jar" })
      assertTrue(out.contains("GET /forms/java/" + archive + " "), out);
    Frame frame = frame("Forms Runtime");
    // Percent sizes scale the screen: on a screen 1920 wide, WIDTH=50% gives (int)(1920 * 50 *
    // 0.01) = 960 pixels.
    assertEquals((int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() * 50 * 0.01), frame.getWidth());
    assertEquals((int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() * 25 * 0.01), frame.getHeight());
  }
}
