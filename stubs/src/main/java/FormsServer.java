/*
 * Stand-in for the Forms server, its sign-in (SSO) service and its TLS, on the JDK's
 * com.sun.net.httpserver. It answers the launcher's standaloneapp requests with a config file of
 * key=value lines and serves /forms/java/<name> from archive folders.
 *
 * java -cp stubs.jar FormsServer [--https <keystore> <password>] [--sso] <port> <config file> <archive folder>...
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class FormsServer
{
  private static final String ARCHIVES = "/forms/java/";
  private static final String SSO = "/forms/sso";

  private final File mConfig;
  private final List<File> mFolders = new ArrayList<File>();
  private final boolean mSso;
  /** session id, signed in */
  private final Map<String, Boolean> mSessions = new ConcurrentHashMap<String, Boolean>();

  private FormsServer(File config, List<File> folders, boolean sso)
  {
    mConfig = config;
    mFolders.addAll(folders);
    mSso = sso;
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 2)
    {
      System.out.println("usage: FormsServer [--https <keystore> <password>] [--sso] <port> <config file> <archive folder>...");
      return;
    }
    HttpServer server = start(args);
    System.out.println("FormsServer listening on port " + server.getAddress().getPort());
  }

  public static HttpServer start(String[] args) throws Exception
  {
    int i = 0;
    String keystore = null, password = null;
    boolean sso = false;
    for (; args[i].startsWith("--"); i++)
    {
      if (args[i].equals("--https"))
      {
        keystore = args[++i];
        password = args[++i];
      }
      else if (args[i].equals("--sso"))
        sso = true;
    }
    int port = Integer.parseInt(args[i++]);
    File config = new File(args[i++]);
    List<File> folders = new ArrayList<File>();
    while (i < args.length)
      folders.add(new File(args[i++]));

    HttpServer server;
    InetSocketAddress address = new InetSocketAddress(port);
    if (keystore != null)
    {
      KeyStore ks = KeyStore.getInstance(new File(keystore), password.toCharArray());
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, password.toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(address, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(context));
      server = https;
    }
    else
      server = HttpServer.create(address, 0);
    FormsServer forms = new FormsServer(config, folders, sso);
    server.createContext("/", exchange -> forms.handle(exchange));
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    int status;
    try
    {
      status = answer(exchange);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      status = 500;
      exchange.sendResponseHeaders(status, -1);
    }
    String query = exchange.getRequestURI().getRawQuery();
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() +
                       (query == null ? "" : "?" + query) + " " + status);
    exchange.close();
  }

  private int answer(HttpExchange exchange) throws Exception
  {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
    if (path.startsWith(ARCHIVES))
      return sendArchive(exchange, path.substring(ARCHIVES.length()));
    String standaloneapp = query.get("standaloneapp");
    if (standaloneapp == null)
      return send(exchange, 404, "text/plain", "not found");
    if (!mSso)
      return sendConfig(exchange);

    if (!path.equals(SSO))
    {
      // the first request: point the launcher at the sign-in, with a new session
      String session = UUID.randomUUID().toString().replace("-", "");
      mSessions.put(session, false);
      System.out.println("session " + session + " waits for sign-in at " + SSO + "?standaloneapp=3&JSESSIONID=" + session);
      exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
      return send(exchange, 200, "text/plain; charset=UTF-8", SSO + "|JSESSIONID=" + session);
    }
    if (standaloneapp.equals("3"))
    {
      // the browser signs the session in
      String session = query.get("JSESSIONID");
      if (session == null || !mSessions.containsKey(session))
        return send(exchange, 403, "text/html", "<html><body>Unknown session.</body></html>");
      mSessions.put(session, true);
      return send(exchange, 200, "text/html", "<html><body>Signed in. You can close this page.</body></html>");
    }
    String session = sessionOf(exchange);
    if (session != null && Boolean.TRUE.equals(mSessions.get(session)))
      return sendConfig(exchange);
    Thread.sleep(1000);
    return send(exchange, 200, "text/plain; charset=UTF-8", SSO + "|JSESSIONID=" + session);
  }

  private static String sessionOf(HttpExchange exchange)
  {
    for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>()))
      for (String cookie : cookies.split(";"))
      {
        String[] pair = cookie.trim().split("=", 2);
        if (pair.length == 2 && pair[0].equals("JSESSIONID"))
          return pair[1];
      }
    return null;
  }

  private static Map<String, String> parseQuery(String query)
  {
    Map<String, String> params = new HashMap<String, String>();
    if (query != null)
      for (String param : query.split("&"))
      {
        String[] pair = param.split("=", 2);
        params.put(pair[0], pair.length == 2 ? pair[1] : "");
      }
    return params;
  }

  private int sendConfig(HttpExchange exchange) throws IOException
  {
    String text = new String(Files.readAllBytes(mConfig.toPath()), StandardCharsets.UTF_8);
    return send(exchange, 200, "text/plain; charset=UTF-8", text);
  }

  private static int send(HttpExchange exchange, int status, String type, String text) throws IOException
  {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type);
    String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
    if (accept != null && accept.contains("gzip"))
    {
      exchange.getResponseHeaders().add("Content-Encoding", "gzip");
      exchange.sendResponseHeaders(status, 0);
      try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody()))
      {
        out.write(body);
      }
    }
    else
    {
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
    }
    return status;
  }

  private int sendArchive(HttpExchange exchange, String name) throws IOException
  {
    for (File folder : mFolders)
    {
      File file = new File(folder, name);
      if (!name.contains("/") && file.isFile())
      {
        long modified = file.lastModified() / 1000 * 1000;
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null &&
            ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified)
        {
          exchange.sendResponseHeaders(304, -1);
          return 304;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/java-archive");
        exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                                          .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
        exchange.sendResponseHeaders(200, file.length());
        try (FileInputStream in = new FileInputStream(file))
        {
          in.transferTo(exchange.getResponseBody());
        }
        return 200;
      }
    }
    return send(exchange, 404, "text/plain", "not found");
  }
}
