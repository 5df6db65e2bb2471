/*
 * Class initialisation creates a temporary directory, points java.io.tmpdir and user.home into it,
 * and starts one JDK HttpServer on a free port. Its handler answers every path from sReplies and
 * logs each request in sRequests. Tests set replies with reply, run FormsStandAloneApp.main
 * in-process with launch, and inspect the Swing windows it leaves with runtimeWindowShows,
 * clickLater and closeWindows. startFormsServer instead starts the FormsServer class, loaded by
 * name, on its own port.
 */
package oracle.forms.saa;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the launcher as its user does, against a test server whose replies the tests set.
 */
class TestSupport
{
  static final Path sDir;
  /** path: status, body, then "Name: value" headers; a Content-Length header declares more than the body */
  static final Map<String, String[]> sReplies = new ConcurrentHashMap<String, String[]>();
  /** "path?query" then the request headers, one entry a request */
  static final List<String> sRequests = new CopyOnWriteArrayList<String>();
  static final String sTarget;

  static
  {
    try
    {
      sDir = Files.createTempDirectory("frmsal-test");
      // Both properties are set as soon as any test first touches this class, so the launcher's
      // caches and trust store land inside the temporary directory.
      System.setProperty("java.io.tmpdir", Files.createDirectories(sDir.resolve("tmp")).toString());
      System.setProperty("user.home", Files.createDirectories(sDir.resolve("home")).toString());
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      // The root context receives every path. answer looks up replies by path alone, so the query
      // string never selects a reply.
      server.createContext("/", TestSupport::answer);
      server.start();
      sTarget = "http://localhost:" + server.getAddress().getPort();
    }
    catch (IOException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  static void reply(String path, int status, String body, String... headers)
  {
    // A later call for the same path replaces the earlier reply, which is how tests change the
    // config between launches.
    String[] reply = new String[headers.length + 2];
    reply[0] = Integer.toString(status);
    reply[1] = body;
    System.arraycopy(headers, 0, reply, 2, headers.length);
    sReplies.put(path, reply);
  }

  private static void answer(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    // Every request is logged before a reply is chosen, including requests that get 404. An entry
    // holds the full URI with its query and the header map in the JDK server's key form, such as
    // User-agent=[...].
    sRequests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().entrySet());
    String[] reply = sReplies.getOrDefault(path, new String[] { "404", "" });
    int status = Integer.parseInt(reply[0]);
    for (int i = 2; i < reply.length; i++)
    {
      // Each header is split at the first ": " only, so a value may contain colons, as a
      // Last-Modified time does.
      String[] header = reply[i].split(": ", 2);
      exchange.getResponseHeaders().add(header[0], header[1]);
    }
    // Any conditional request turns a 200 into 304, whatever date it carries, so a repeated
    // archive check always looks unchanged.
    if (status == 200 && exchange.getRequestHeaders().containsKey("If-Modified-Since"))
      status = 304;
    String type = exchange.getResponseHeaders().getFirst("Content-Type");
    // The body is encoded as UTF-16 only when the Content-Type names it, and otherwise as UTF-8.
    // Gzip is applied afterwards, to the encoded bytes.
    byte[] body = reply[1].getBytes((type != null && type.contains("UTF-16")) ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
    if ("gzip".equals(exchange.getResponseHeaders().getFirst("Content-Encoding")))
    {
      ByteArrayOutputStream zipped = new ByteArrayOutputStream();
      try (OutputStream out = new GZIPOutputStream(zipped))
      {
        out.write(body);
      }
      body = zipped.toByteArray();
    }
    String declared = exchange.getResponseHeaders().getFirst("Content-Length");
    // Length -1 sends no body. Otherwise a Content-Length header in the reply overrides the real
    // length: "Content-Length: 100" with body "a" announces 100 bytes, sends 1, and leaves the
    // client at an early end of stream.
    exchange.sendResponseHeaders(status, (body.length == 0 || status == 304) ? -1
                                 : (declared != null) ? Long.parseLong(declared) : body.length);
    if (body.length > 0 && status != 304)
      exchange.getResponseBody().write(body);
    exchange.close();
  }

  /**
   * Runs FormsStandAloneApp.main and returns what it printed.
   */
  static String launch(String... args) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Only System.out is swapped. Restoring it in finally brings output back to the console even
    // when main throws.
    System.setOut(new PrintStream(out, true));
    try
    {
      FormsStandAloneApp.main(args);
    }
    finally
    {
      System.setOut(stdout);
    }
    return out.toString();
  }

  /**
   * Runs the launcher while a dialog that it opens is answered with the button.
   */
  static String launchAnswering(String button, String... args) throws Exception
  {
    // The clicker starts before launch because launch returns only after main does, and the dialog
    // appears during main. get fails with an ExecutionException if no dialog with the button
    // appeared.
    CompletableFuture<String> answered = clickLater(button);
    String out = launch(args);
    answered.get();
    return out;
  }

  /**
   * Starts the stand-in FormsServer with the options on a folder that serves a.jar.
   *
   * @return its port
   */
  static int startFormsServer(Path dir, String... options) throws Exception
  {
    Path config = Files.writeString(Files.createDirectories(dir).resolve("standaloneapp.cfg"),
                                    "CODEBASE=/forms/java\nARCHIVE=a.jar\nWIDTH=100\nHEIGHT=100\n");
    Files.writeString(dir.resolve("a.jar"), "a");
    // The options come first, then port 0, the config file and the folder: {"--sso"} becomes
    // {"--sso", "0", config, dir}. The static start is called reflectively, and its result is cast
    // to HttpServer to read the port.
    String[] args = Arrays.copyOf(options, options.length + 3);
    System.arraycopy(new String[] { "0", config.toString(), dir.toString() }, 0, args, options.length, 3);
    Object server = Class.forName("FormsServer").getMethod("start", String[].class).invoke(null, (Object)args);
    return ((HttpServer)server).getAddress().getPort();
  }

  static boolean runtimeWindowShows()
  {
    // Only a frame that is showing with exactly this title counts, so disposed frames from earlier
    // launches are ignored.
    for (Frame frame : Frame.getFrames())
      if (frame.isShowing() && frame.getTitle().equals("Forms runtime stand-in"))
        return true;
    return false;
  }

  static void closeWindows()
  {
    // Every window is disposed, dialogs included, so frames left by one test cannot satisfy
    // runtimeWindowShows in the next.
    for (Window window : Window.getWindows())
      window.dispose();
  }

  /**
   * Waits for a dialog with the button, clicks it, and gives the texts that the dialog showed.
   */
  static CompletableFuture<String> clickLater(String button)
  {
    return CompletableFuture.supplyAsync(() -> {
      // Polls every 100 ms for up to 300 rounds and searches only showing JDialogs. The texts are
      // read before the click is queued on the event thread. An interrupt ends the wait with the
      // same AssertionError.
      for (int i = 0; i < 300; i++)
      {
        for (Window window : Window.getWindows())
        {
          AbstractButton found = window.isShowing() && window instanceof JDialog ? find(window, button) : null;
          if (found != null)
          {
            String text = texts(window);
            SwingUtilities.invokeLater(found::doClick);
            return text;
          }
        }
        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
          break;
        }
      }
      throw new AssertionError("no dialog with " + button);
    });
  }

  /**
   * Depth-first search of the component tree, returning the first button whose text equals the
   * given text exactly.
   */
  private static AbstractButton find(Container container, String text)
  {
    for (Component component : container.getComponents())
    {
      if (component instanceof AbstractButton && text.equals(((AbstractButton)component).getText()))
        return (AbstractButton)component;
      AbstractButton found = (component instanceof Container) ? find((Container)component, text) : null;
      if (found != null)
        return found;
    }
    return null;
  }

  /**
   * Joins the text of every text component in tree order, with no separator. The else branch means
   * the children of a text component are never visited.
   */
  private static String texts(Container container)
  {
    StringBuilder texts = new StringBuilder();
    for (Component component : container.getComponents())
    {
      if (component instanceof JTextComponent)
        texts.append(((JTextComponent)component).getText());
      else if (component instanceof Container)
        texts.append(texts((Container)component));
    }
    return texts.toString();
  }
}
