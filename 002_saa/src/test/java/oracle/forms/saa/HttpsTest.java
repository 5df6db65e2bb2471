package oracle.forms.saa;

import static oracle.forms.saa.TestSupport.launch;
import static oracle.forms.saa.TestSupport.launchAnswering;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The launcher against the stand-in server over TLS, with a certificate for 127.0.0.1 alone.
 */
class HttpsTest
{
  /**
   * Path to the running JDK's bin directory, with a trailing separator so that keytool or java can
   * be appended.
   */
  private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator;
  private static int sPort;
  private static File sStore;

  @BeforeAll
  static void startServer() throws Exception
  {
    Path dir = Files.createDirectories(TestSupport.sDir.resolve("https"));
    Path keystore = dir.resolve("server.p12");
    assertEquals(0, new ProcessBuilder(JAVA + "keytool", "-genkeypair", "-keystore", keystore.toString(),
                                       "-storepass", "secret123", "-keyalg", "RSA", "-alias", "server",
                                       "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
                 .inheritIO().start().waitFor());
    sPort = TestSupport.startFormsServer(dir, "--https", keystore.toString(), "secret123");
    sStore = new File(System.getProperty("user.home"), ".frmsal/frmsal.jks");
  }

  @BeforeEach
  void forgetTrust() throws Exception
  {
    sStore.delete();
    // getInstance("Default") yields a fresh default context without trust added during an earlier
    // launch. The HttpsURLConnection factory is reset too, because it keeps its own default.
    SSLContext.setDefault(SSLContext.getInstance("Default"));
    HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
  }

  @AfterEach
  void closeWindows()
  {
    TestSupport.closeWindows();
  }

  private static String url(String host)
  {
    return "https://" + host + ":" + sPort + "/forms/frmservlet?config=standaloneapp";
  }

  @Test
  void importsWithoutAskingThenTrusts() throws Exception
  {
    String out = launch("-autoImportCert", "true", "-url", url("127.0.0.1"));
    assertTrue(out.contains("Connecting to " + url("127.0.0.1") + " over HTTPS"), out);
    assertTrue(out.contains("FRM-92512: The certificate of 127.0.0.1 has been stored"), out);
    assertTrue(TestSupport.runtimeWindowShows());

    // The store file survives, so this launch trusts the server from the file alone and does not
    // report storing the certificate again.
    forgetTrustButKeepTheStore();
    out = launch("-url", url("127.0.0.1"));
    assertFalse(out.contains("FRM-92512"), out);
    assertTrue(out.contains("Java version"), out);
  }

  private static void forgetTrustButKeepTheStore() throws Exception
  {
    // The bytes are read before forgetTrust deletes the file and are written back afterwards.
    // forgetTrust is an instance method, hence the throwaway instance.
    byte[] store = Files.readAllBytes(sStore.toPath());
    new HttpsTest().forgetTrust();
    Files.write(sStore.toPath(), store);
  }

  @Test
  void asksWhetherToTrust() throws Exception
  {
    // Answering No stores nothing and stops the launch. The next launch therefore asks again, and
    // Yes stores the certificate.
    String out = launchAnswering("No", "-url", url("127.0.0.1").replace("https:", "fsals:"));
    assertTrue(out.contains("The fsals protocol is taken as https."), out);
    assertFalse(out.contains("Java version"), out);

    out = launchAnswering("Yes", "-url", url("127.0.0.1"));
    assertTrue(out.contains("FRM-92512"), out);
    assertTrue(TestSupport.runtimeWindowShows());
  }

  @Test
  void javaTrustStoreAloneRefusesTheServer() throws Exception
  {
    launch("-autoImportCert", "true", "-url", url("127.0.0.1"));
    forgetTrustButKeepTheStore();
    // When only the Java trust store is used, the certificate saved by the launcher is ignored and
    // the self-signed chain fails PKIX validation.
    String out = launch("-cert_truststore", "java", "-url", url("127.0.0.1"));
    assertTrue(out.contains("Only the Java trust store is used"), out);
    assertTrue(out.contains("PKIX path building failed"), out);
    assertFalse(out.contains("Java version"), out);
  }

  @Test
  void hostNameMismatch() throws Exception
  {
    // localhost is not among the certificate's names. With the bypass flag the check is skipped
    // with a warning. Without it the launcher asks: Yes goes on with the same warning, and No
    // stops.
    String out = launch("-autoImportCert", "true", "-bypassHostnameVerification", "true", "-url", url("localhost"));
    assertTrue(out.contains("FRM-92575: Warning: the host name verification is bypassed for host localhost."), out);
    assertTrue(TestSupport.runtimeWindowShows());

    out = launchAnswering("Yes", "-url", url("localhost"));
    assertTrue(out.contains("FRM-92575"), out);
    assertTrue(out.contains("Java version"), out);

    out = launchAnswering("No", "-url", url("localhost"));
    assertFalse(out.contains("Java version"), out);
  }

  /**
   * Runs the launcher in a child JVM under the script utility, which gives it a pseudo-terminal so
   * its console prompts read the piped answers. Passing the same user.home makes the child use
   * this test's store.
   */
  private static String changePassword(String input) throws Exception
  {
    String command = JAVA + "java -Duser.home=" + System.getProperty("user.home") + " -cp " +
      System.getProperty("java.class.path") + " oracle.forms.saa.FormsStandAloneApp -changeFSALStorePass true";
    Process process = new ProcessBuilder("script", "-qec", command, "/dev/null").redirectErrorStream(true).start();
    process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    process.getOutputStream().close();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The -e flag makes script return the child's exit status, which must be 0 even when the
    // passwords do not match.
    assertEquals(0, process.waitFor(), out);
    return out;
  }

  @Test
  void changesTheStorePasswordOnTheConsole() throws Exception
  {
    // Each input is the current password, the new one, and its repeat. The second run changes
    // changeit to new1, so the third run, which again gives changeit, is refused.
    String out = changePassword("changeit\nnew1\nnew2\n");
    assertTrue(out.contains("FRM-92110: New passwords do not match."), out);
    out = changePassword("changeit\nnew1\nnew1\n");
    assertTrue(out.contains("FRM-92520"), out);
    assertFalse(out.contains("Usage"), out);
    out = changePassword("changeit\nnew2\nnew2\n");
    assertTrue(out.contains("password was incorrect"), out);
  }
}
