/*
 * Starts a local JDK HttpServer with two resources: /file echoes the X-Echo request header and
 * answers 304 to any conditional request, and /moved redirects to /file with 302. It then runs the
 * same status, header, body and redirect checks through FURLConnection on each transport. The test
 * sets the two static transport flags before it connects, and stop resets both to false once the
 * class is done.
 */
package oracle.forms.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;

/**
 * Both paths, java.net.HttpURLConnection and java.net.http, behave alike for the launcher.
 */
class FURLConnectionTest
{
  /**
   * Epoch milliseconds that match the Last-Modified header sent by /file. getLastModified must
   * return this value, and the 304 case sends it back as If-Modified-Since.
   */
  private static final long MODIFIED = 1767225600000L; // Thu, 01 Jan 2026 00:00:00 GMT
  private static HttpServer sServer;
  private static String sTarget;

  @BeforeAll
  static void start() throws Exception
  {
    sServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    sServer.createContext("/file", exchange -> {
      // Any If-Modified-Since header gets 304, whatever date it carries. Length -1 sends no body.
      if (exchange.getRequestHeaders().containsKey("If-Modified-Since"))
        exchange.sendResponseHeaders(304, -1);
      else
      {
        // The body is the X-Echo header, so reading "hello" proves that a request property set
        // before connect reached the server. A request without X-Echo would make getFirst return
        // null and fail here.
        byte[] body = exchange.getRequestHeaders().getFirst("X-Echo").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        exchange.getResponseHeaders().add("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    sServer.createContext("/moved", exchange -> {
      exchange.getResponseHeaders().add("Location", sTarget + "/file");
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    sServer.start();
    // The /moved handler reads sTarget only when a request arrives, so setting it after start is
    // enough.
    sTarget = "http://localhost:" + sServer.getAddress().getPort();
  }

  @AfterAll
  static void stop()
  {
    sServer.stop(0);
    FURLConnection.setUseHttp2(false);
    FURLConnection.setUseNewNetApi(false);
  }

  /**
   * Every option is set before connect. An ifModifiedSince of 0 must send no If-Modified-Since
   * header, because the server answers 304 to any such header.
   */
  private static FURLConnection connect(String path, boolean follow, long ifModifiedSince) throws Exception
  {
    FURLConnection con = FURLConnection.create(new URL(sTarget + path));
    con.setRequestProperty("X-Echo", "hello");
    con.setConnectTimeout(5000);
    con.setReadTimeout(5000);
    con.setInstanceFollowRedirects(follow);
    con.setIfModifiedSince(ifModifiedSince);
    con.connect();
    return con;
  }

  @ParameterizedTest
  @ValueSource(strings = { "HttpURLConnection", "HTTP/1.1", "HTTP/2" })
  void statusHeadersBodyAndRedirects(String path) throws Exception
  {
    // The assertion reads the return value of setUseNewNetApi as the setting in effect after the
    // call. It is false for "HttpURLConnection", true for "HTTP/1.1", which asks for it, and true
    // for "HTTP/2", which asks for false.
    FURLConnection.setUseHttp2(path.equals("HTTP/2"));
    // HTTP/2 keeps the new net API on
    assertEquals(!path.equals("HttpURLConnection"), FURLConnection.setUseNewNetApi(path.equals("HTTP/1.1")));

    FURLConnection con = connect("/file", false, 0);
    assertEquals(200, con.getResponseCode());
    assertEquals("text/plain; charset=UTF-8", con.getContentType());
    // The server sends no Content-Encoding, so every transport must report null here.
    assertNull(con.getContentEncoding());
    assertEquals(MODIFIED, con.getLastModified());
    assertEquals("hello", new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

    assertEquals(304, connect("/file", false, MODIFIED).getResponseCode());
    con = connect("/moved", false, 0);
    assertEquals(302, con.getResponseCode());
    assertEquals(sTarget + "/file", con.getHeaderField("Location"));
    // With redirects followed, the 302 from /moved ends at /file with 200. With them off, the 302
    // and its Location header come back as sent.
    assertEquals(200, connect("/moved", true, 0).getResponseCode());
  }
}
