/*
 * Runs the launcher's main against the shared TestSupport server, which serves the configuration
 * on the servlet path and the archive a.jar. Each test checks what the launcher prints, which
 * requests it sends and whether the runtime window appears. serve resets the servlet reply, the
 * a.jar reply and the request log before each test, and closeWindows disposes every window
 * afterwards. Cache directories under the redirected java.io.tmpdir and user.home persist between
 * tests, so a launch can find a.jar already cached.
 */
package oracle.forms.saa;

import static oracle.forms.saa.TestSupport.launch;
import static oracle.forms.saa.TestSupport.reply;
import static oracle.forms.saa.TestSupport.sRequests;
import static oracle.forms.saa.TestSupport.sTarget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The current launcher over HTTP, run through its main.
 */
class FormsStandAloneAppTest
{
  private static final String SERVLET = "/forms/frmservlet";
  /**
   * serverURL carries a jsessionid path parameter and a query. With -showConfig it is printed as
   * /forms/lservlet?x=1, without the path parameter.
   */
  private static final String CONFIG =
    "CODEBASE=/forms/java\nARCHIVE=a.jar\nWIDTH=200\nHEIGHT=100\nserverURL=/forms/lservlet;jsessionid=abc?x=1\nform=t.fmx\n";
  /**
   * Reading sTarget runs the static block of TestSupport first, so the server is running before
   * any URL is used.
   */
  private static final String URL = sTarget + SERVLET + "?config=test";

  @BeforeEach
  void serve()
  {
    config(CONFIG);
    reply("/forms/java/a.jar", 200, "a", "Last-Modified: Thu, 01 Jan 2026 00:00:00 GMT");
    // The log is cleared last, so sRequests.get(0) is the first request a test's launch makes.
    sRequests.clear();
  }

  @AfterEach
  void closeWindows()
  {
    TestSupport.closeWindows();
  }

  private static void config(String config)
  {
    // The launcher must send the JSESSIONID cookie from this reply back on its later archive
    // request.
    reply(SERVLET, 200, config, "Content-Type: text/plain; charset=UTF-8", "Set-Cookie: JSESSIONID=s1; Path=/");
  }

  @Test
  void printsUsageForIncompleteArguments() throws Exception
  {
    // None of these argument sets gives a usable -url, so each must print usage without contacting
    // the server.
    for (String[] args : new String[][] { {}, { "-url" }, { "-t", "5000" } })
    {
      String out = launch(args);
      assertTrue(out.contains("Usage: java -jar frmsal.jar"), out);
      assertTrue(sRequests.isEmpty());
    }
    // An unknown option and its value are skipped with a warning, and the launch goes on.
    String out = launch("-foo", "bar", "-url", URL);
    assertTrue(out.contains("FRM-92499: Warning: Unknown parameter -foo ignored."), out);
    assertTrue(TestSupport.runtimeWindowShows());
  }

  @Test
  void launchesOverFsalWithUserAgentAndSessionCookie() throws Exception
  {
    // The fsal: scheme is read as http:. Request 0 is the servlet call with standaloneapp=1
    // appended and the launcher's user agent. Request 1 is the archive download, and it carries
    // the session cookie.
    String out = launch("-url", URL.replace("http:", "fsal:"));
    assertTrue(out.contains("The fsal protocol is taken as http."), out);
    assertTrue(sRequests.get(0).startsWith(SERVLET + "?config=test&standaloneapp=1 "), sRequests.get(0));
    assertTrue(sRequests.get(0).contains("User-agent=[frmsal/12.2.1.3]"), sRequests.get(0));
    assertTrue(sRequests.get(1).contains("Cookie=[JSESSIONID=s1]"), sRequests.get(1));
    assertTrue(out.contains("Java version " + System.getProperty("java.version")), out);
    assertTrue(out.contains("Inspecting archive files in cache directory " + System.getProperty("java.io.tmpdir")), out);
    assertTrue(TestSupport.runtimeWindowShows());

    // The URL without a scheme still reaches the server, and this second launch finds a.jar in the
    // cache that the first launch filled.
    out = launch("-url", URL.replace("http://", ""));
    assertTrue(out.contains("Using cached archive file a.jar"), out);
  }

  @Test
  void cacheAndMissingArchives() throws Exception
  {
    launch("-url", URL);
    // The first launch has filled the cache. ignoreSaaCache=true then forces a fresh download all
    // the same.
    config(CONFIG + "ignoreSaaCache=true\n");
    String out = launch("-url", URL);
    assertTrue(out.contains("Downloading archive files to cache directory"), out);
    assertTrue(out.contains("Downloading archive file a.jar"), out);

    // missing.jar gets the default 404 from TestSupport. FRM-92491 follows unless
    // ignoreMissingSaaArchives is set, and with that flag the window still appears.
    config(CONFIG.replace("a.jar", "missing.jar,a.jar"));
    out = launch("-url", URL);
    assertTrue(out.contains("FRM-92290: HTTP response code 404"), out);
    assertTrue(out.contains("FRM-92491"), out);

    config(CONFIG.replace("a.jar", "missing.jar,a.jar") + "ignoreMissingSaaArchives=true\n");
    out = launch("-url", URL);
    assertTrue(out.contains("FRM-92290: HTTP response code 404"), out);
    assertFalse(out.contains("FRM-92491"), out);
    assertTrue(TestSupport.runtimeWindowShows());
  }

  @Test
  void repliesThatStopTheLaunch() throws Exception
  {
    // A reply whose first line is "FRM-" is printed from its second line on, and the launch stops
    // before reporting the Java version.
    reply(SERVLET, 200, "FRM-\nFRM-10001: no such config\nsee the server log");
    String out = launch("-url", URL);
    assertTrue(out.contains("FRM-10001: no such config\nsee the server log"), out);
    assertFalse(out.contains("Java version"), out);

    reply(SERVLET, 500, "");
    assertTrue(launch("-url", URL).contains("HTTP response code 500 received"));
    // A 204 and an empty 200 both reach the launcher without a body and are reported the same way.
    for (int status : new int[] { 204, 200 })
    {
      reply(SERVLET, status, "");
      assertTrue(launch("-url", URL).contains("The server sent an empty reply."));
    }
    // An HTML page, such as a sign-in form, is reported as an error code with its text shown, and
    // the launch stops.
    reply(SERVLET, 200, "<html>\n<body>sign in</body>\n</html>", "Content-Type: text/html");
    out = launch("-url", URL);
    assertTrue(out.contains("FRM-92492: Received error code from server."), out);
    assertTrue(out.contains("<body>sign in</body>"), out);
    assertFalse(out.contains("Java version"), out);
  }

  @Test
  void followsRedirectsAndReadsGzipAndCharset() throws Exception
  {
    for (int status : new int[] { 301, 302, 303 })
    {
      reply("/old", status, "", "Location: " + sTarget + SERVLET + "?config=test&standaloneapp=1");
      reply(SERVLET, 200, "form=t\u00ebst.fmx\n" + CONFIG.replace("form=", "x="),
            "Content-Type: text/plain; charset=UTF-16", "Content-Encoding: gzip");
      String out = launch("-showConfig", "true", "-url", sTarget + "/old?config=test");
      assertTrue(out.contains("form=t\u00ebst.fmx"), out);
      assertTrue(TestSupport.runtimeWindowShows());
    }
  }

  @Test
  void brokenDownloadIsNotCached() throws Exception
  {
    // broken.jar declares 100 bytes but sends one, so the download ends early. The second launch
    // downloads it again, which shows the partial file was not kept in the cache.
    config(CONFIG.replace("a.jar", "broken.jar"));
    reply("/forms/java/broken.jar", 200, "a", "Last-Modified: Thu, 01 Jan 2026 00:00:00 GMT", "Content-Length: 100");
    String out = launch("-url", URL);
    assertTrue(out.contains("Premature EOF") && out.contains("FRM-92491"), out);
    reply("/forms/java/broken.jar", 200, "a", "Last-Modified: Thu, 01 Jan 2026 00:00:00 GMT");
    out = launch("-url", URL);
    assertTrue(out.contains("Downloading archive file broken.jar"), out);
    assertTrue(TestSupport.runtimeWindowShows());
  }

  @Test
  void showConfigDetailsAndTimestamps() throws Exception
  {
    config(CONFIG + "ignoreSaaCache=true\n");
    // The non-numeric -t value does not stop the launch: the runtime still starts, and FRM-92494
    // is expected. -showDetails prints the archive line with its full URL.
    String out = launch("-showConfig", "true", "-showDetails", "1", "-timestampMessages", "true", "-t", "x", "-url", URL);
    assertTrue(out.contains("] Configuration received from the server:"), out);
    assertTrue(out.contains("    serverURL=/forms/lservlet?x=1"), out);
    assertTrue(out.contains("Downloading archive file " + sTarget + "/forms/java/a.jar"), out);
    assertTrue(out.contains("Forms runtime stand-in started"), out);
    assertTrue(out.contains("FRM-92494"), out);
    // With -timestampMessages, every Java version line must start with a bracketed stamp: a
    // four-digit year, month and day joined by dashes, then a T.
    assertTrue(out.lines().filter(line -> line.contains("Java version")).allMatch(line -> line.matches("^\\[\\d{4}-\\d\\d-\\d\\dT.*\\] Java version.*")), out);
  }

  @Test
  void clearsTheCache() throws Exception
  {
    // The first launch fills the cache under java.io.tmpdir. -clearcache empties it, reports that
    // user.home has no cache directory, and launches nothing.
    launch("-url", URL);
    File tmpCache = new File(System.getProperty("java.io.tmpdir"), "frmsal");
    String out = launch("-clearcache", "true", "-url", URL);
    assertTrue(out.contains("The cache directory " + tmpCache.getAbsolutePath() + " has been cleared."), out);
    assertTrue(out.contains("There is no cache directory " + new File(System.getProperty("user.home"), "frmsal") + " to clear."), out);
    assertEquals(0, tmpCache.list().length);
    assertFalse(out.contains("Java version"), out);
  }

  @Test
  void checksTheJavaVersion() throws Exception
  {
    // Any Java that runs these tests meets 1.8+, and none meets 99+. A refusal names
    // jpi_download_page when the config gives one. A value that is not a version stops the launch
    // before the cache is inspected.
    config(CONFIG + "fsalJavaVersion=1.8+\n");
    launch("-url", URL);
    assertTrue(TestSupport.runtimeWindowShows());
    config(CONFIG + "fsalJavaVersion=99+\njpi_download_page=http://java.example/download\n");
    assertTrue(launch("-url", URL).contains("Install the required Java version from http://java.example/download"));
    config(CONFIG + "fsalJavaVersion=99+\n");
    assertTrue(launch("-url", URL).contains("does not match the one required by the server."));
    config(CONFIG + "fsalJavaVersion=abc\n");
    String out = launch("-url", URL);
    assertTrue(out.contains("fsalJavaVersion given by the server is not a valid Java version."), out);
    assertFalse(out.contains("Inspecting"), out);
  }

  @Test
  void launchesThroughTheNewNetApi() throws Exception
  {
    // The first launch may or may not find a.jar cached by an earlier test, so either message is
    // accepted. The second launch must reuse the cache.
    for (String option : new String[] { "-useNewNetApi", "-useHttp2" })
    {
      String out = launch(option, "true", "-url", URL);
      assertTrue(out.contains("Using cached archive file a.jar") || out.contains("Downloading archive file a.jar"), out);
      assertTrue(sRequests.get(sRequests.size() - 1).contains("Cookie=[JSESSIONID=s1]"));
      assertTrue(TestSupport.runtimeWindowShows());
      out = launch(option, "true", "-url", URL);
      assertTrue(out.contains("Using cached archive file a.jar"), out);
    }
  }
}
