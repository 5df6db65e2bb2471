package oracle.forms.common.ssl;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import oracle.forms.registry.MessageGenerator;

/**
 * The launcher's own trust store, beside Java's: server certificates that the user accepts are
 * kept in a keystore file in the user's home.
 */
public class CertificateHandler
{
  private static final String STORE_FOLDER = ".frmsal";
  private static final String STORE_FILE = "frmsal.jks";
  private static final String STORE_TYPE = "JKS";
  private static final String DEFAULT_PASSWORD = "changeit";

  private final MessageGenerator mEMG =
    new MessageGenerator("oracle.forms.engine.ErrorMessageBundle", Locale.getDefault());
  private final File mStoreFile;
  private char[] mPassword;
  private final boolean mEnableCertDownload;
  private final boolean mDebugSSL;
  private final boolean mConsoleAvailable;
  private X509Certificate[] mChain;
  private String mAuthType;

  /**
   * @param storeFile          the keystore file, or null for the launcher's own in the user's home
   * @param storePassword      its password, or null for the default
   * @param enableCertDownload store an untrusted server certificate without asking
   * @param debugSSL           print the server's certificate chain
   * @param changeFsalPwd      change the store's password on the console now
   * @param httpsReq           the launcher asks for an HTTPS URL
   * @param consoleAvailable   passwords are read from the console
   * @throws IOException where the store can't be made or its password can't be changed
   */
  public CertificateHandler(String storeFile, String storePassword, boolean enableCertDownload,
                            boolean debugSSL, boolean changeFsalPwd, boolean httpsReq,
                            boolean consoleAvailable) throws IOException
  {
    mStoreFile = (storeFile != null) ? new File(storeFile)
      : new File(System.getProperty("user.home") + File.separator + STORE_FOLDER, STORE_FILE);
    mPassword = ((storePassword != null) ? storePassword : DEFAULT_PASSWORD).toCharArray();
    mEnableCertDownload = enableCertDownload;
    mDebugSSL = debugSSL;
    mConsoleAvailable = consoleAvailable;
    try
    {
      if (!mStoreFile.exists())
      {
        KeyStore store = KeyStore.getInstance(STORE_TYPE);
        store.load(null, null);
        saveStore(store, mPassword);
      }
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException(e.getMessage(), e);
    }
    if (changeFsalPwd)
      changePassword();
  }

  /**
   * Reads the current password and the new one twice from the console, and saves the store under
   * the new password.
   */
  private void changePassword() throws IOException
  {
    Console console = System.console();
    if (!mConsoleAvailable || console == null)
    {
      String message = mEMG.getMessage("FRM-92521");
      System.out.println(message);
      throw new IOException(message);
    }
    KeyStore store;
    try
    {
      store = loadStore(console.readPassword("%s", mEMG.getMessage("FRM-92515")));
    }
    catch (IOException e)
    {
      System.out.println(e.getMessage());
      throw e;
    }
    char[] password = console.readPassword("%s", mEMG.getMessage("FRM-92516"));
    char[] again = console.readPassword("%s", mEMG.getMessage("FRM-92517"));
    if (!Arrays.equals(password, again))
    {
      String message = mEMG.getMessage("FRM-92110");
      System.out.println(message);
      throw new IOException(message);
    }
    saveStore(store, password);
    mPassword = password;
    System.out.println(mEMG.getMessage("FRM-92520", mStoreFile.getPath()));
  }

  /**
   * @param url              the server's URL
   * @param hostnameMismatch true when the certificate's names differ from the host: the user is
   *                         asked whether to go on, and nothing is stored
   * @return true if the server's certificate is trusted (and the launcher's SSL context is now
   *         the default), or the user accepts it
   */
  public boolean checkCerts(URL url, boolean hostnameMismatch)
  {
    if (hostnameMismatch)
      return confirm(mEMG.getMessage("FRM-92513", getCertificateNames(), url.getHost()));
    try
    {
      readChain(url);
      if (mDebugSSL)
        for (X509Certificate cert : mChain)
          System.out.println(cert);
      X509TrustManager trustManager = getTrustManager();
      if (!isTrusted(trustManager))
      {
        X509Certificate cert = mChain[0];
        if (!mEnableCertDownload &&
            !confirm(mEMG.getMessage("FRM-92511", url.getHost(), cert.getSubjectX500Principal(),
                                     cert.getIssuerX500Principal(), cert.getNotBefore(),
                                     cert.getNotAfter(), getFingerprint(cert))))
          return false;
        importCertificate(cert);
        System.out.println(mEMG.getMessage("FRM-92512", url.getHost(), mStoreFile.getPath()));
        trustManager = getTrustManager();
      }
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] { trustManager }, null);
      SSLContext.setDefault(context);
      HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
      return true;
    }
    catch (IOException | GeneralSecurityException e)
    {
      System.out.println(e.getMessage());
      return false;
    }
  }

  /**
   * One handshake that accepts any chain, only to read it.
   */
  private void readChain(URL url) throws IOException, GeneralSecurityException
  {
    X509TrustManager anyChain = new X509TrustManager()
    {
      public void checkClientTrusted(X509Certificate[] chain, String authType)
      {
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType)
      {
        mChain = chain;
        mAuthType = authType;
      }

      public X509Certificate[] getAcceptedIssuers()
      {
        return new X509Certificate[0];
      }
    };
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, new TrustManager[] { anyChain }, null);
    int port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
    try (SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket(url.getHost(), port))
    {
      socket.startHandshake();
    }
  }

  private boolean isTrusted(X509TrustManager trustManager)
  {
    try
    {
      trustManager.checkServerTrusted(mChain, mAuthType);
      return true;
    }
    catch (CertificateException e)
    {
      return false;
    }
  }

  /**
   * Trusts what Java's default trust store or the launcher's store trusts.
   */
  private X509TrustManager getTrustManager() throws IOException, GeneralSecurityException
  {
    final X509TrustManager java = getTrustManager(null);
    KeyStore store = loadStore(null);
    if (store.size() == 0)
      return java;
    final X509TrustManager launcher = getTrustManager(store);
    return new X509TrustManager()
    {
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
      {
        java.checkClientTrusted(chain, authType);
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
      {
        try
        {
          java.checkServerTrusted(chain, authType);
        }
        catch (CertificateException e)
        {
          launcher.checkServerTrusted(chain, authType);
        }
      }

      public X509Certificate[] getAcceptedIssuers()
      {
        List<X509Certificate> issuers = new ArrayList<X509Certificate>(Arrays.asList(java.getAcceptedIssuers()));
        issuers.addAll(Arrays.asList(launcher.getAcceptedIssuers()));
        return issuers.toArray(new X509Certificate[0]);
      }
    };
  }

  private static X509TrustManager getTrustManager(KeyStore store) throws GeneralSecurityException
  {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(store);
    for (TrustManager trustManager : factory.getTrustManagers())
      if (trustManager instanceof X509TrustManager)
        return (X509TrustManager)trustManager;
    throw new GeneralSecurityException("no X509TrustManager");
  }

  /**
   * Stores the certificate; where the store's password is no longer the default, asks for it.
   */
  private void importCertificate(X509Certificate cert) throws IOException, GeneralSecurityException
  {
    char[] password = mPassword;
    KeyStore store;
    try
    {
      store = loadStore(password);
    }
    catch (IOException e)
    {
      password = askPassword();
      store = loadStore(password);
    }
    store.setCertificateEntry(getFingerprint(cert).replace(":", ""), cert);
    saveStore(store, password);
    mPassword = password;
  }

  private char[] askPassword()
  {
    String prompt = mEMG.getMessage("FRM-92515");
    if (mConsoleAvailable && System.console() != null)
      return System.console().readPassword("%s", prompt);
    final JPasswordField field = new JPasswordField(20);
    JOptionPane pane = new JOptionPane(new Object[] { prompt, field }, JOptionPane.QUESTION_MESSAGE,
                                       JOptionPane.OK_CANCEL_OPTION)
    {
      @Override
      public void selectInitialValue()
      {
        field.requestFocusInWindow();
      }
    };
    pane.createDialog(mEMG.getMessage("FRM-92524")).setVisible(true);
    return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) ? field.getPassword() : new char[0];
  }

  /**
   * @param password null to read the certificates without checking the store's integrity
   */
  private KeyStore loadStore(char[] password) throws IOException
  {
    try (FileInputStream in = new FileInputStream(mStoreFile))
    {
      KeyStore store = KeyStore.getInstance(STORE_TYPE);
      store.load(in, password);
      return store;
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }

  private void saveStore(KeyStore store, char[] password) throws IOException
  {
    mStoreFile.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(mStoreFile))
    {
      store.store(out, password);
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }

  private boolean confirm(String message)
  {
    return JOptionPane.showConfirmDialog(null, message, mEMG.getMessage("FRM-92524"), JOptionPane.YES_NO_OPTION,
                                         JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
  }

  /**
   * The certificate's alternative names, or its subject where it has none.
   */
  private String getCertificateNames()
  {
    if (mChain == null)
      return "";
    List<Object> names = new ArrayList<Object>();
    try
    {
      Collection<List<?>> alternativeNames = mChain[0].getSubjectAlternativeNames();
      if (alternativeNames != null)
        for (List<?> name : alternativeNames)
          names.add(name.get(1));
    }
    catch (CertificateException e)
    {
    }
    return names.isEmpty() ? mChain[0].getSubjectX500Principal().getName() : names.toString();
  }

  private static String getFingerprint(X509Certificate cert) throws GeneralSecurityException
  {
    StringBuilder fingerprint = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()))
      fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
    return fingerprint.toString();
  }
}
