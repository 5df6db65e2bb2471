/*
 * Sends a single GET request for a URL, configured through setters and sent by connect. Depending
 * on a static switch read at connect time, it goes through HttpURLConnection or through HttpClient
 * with optional HTTP/2. After connect, the response getters read from whichever of the two holds
 * the response; mResponse is set only by the HttpClient path. Setters must therefore come before
 * connect and getters after it. The static switches are shared by every instance.
 */
package oracle.forms.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * The launcher's HTTP connection: through java.net.HttpURLConnection by default, or through
 * java.net.http.HttpClient (the new net API), which also speaks HTTP/2.
 */
public class FURLConnection
{
  /**
   * Shared by all instances. Both setters keep one rule: while sUseHttp2 is true, sUseNewNetApi is
   * true too.
   */
  private static boolean sUseNewNetApi = false;
  private static boolean sUseHttp2 = false;
  /**
   * System property read through Boolean.getBoolean in send to decide whether the default
   * HostnameVerifier must also approve the host.
   */
  private static final String DISABLE_HOSTNAME_VERIFICATION = "jdk.internal.httpclient.disableHostnameVerification";

  private final URL mURL;
  private final Map<String, String> mRequestProperties = new LinkedHashMap<String, String>();
  /**
   * Timeouts are in milliseconds, and 0 means none: HttpURLConnection takes 0 as infinite, and
   * send applies only values above 0.
   */
  private int mConnectTimeout = 0;
  private int mReadTimeout = 0;
  private boolean mFollowRedirects = true;
  /**
   * Milliseconds since the epoch; 0 sends no If-Modified-Since header on either path.
   */
  private long mIfModifiedSince = 0;
  /**
   * After connect, exactly one of mConnection and mResponse is set, and the getters test mResponse
   * first.
   */
  private HttpURLConnection mConnection;
  private HttpResponse<InputStream> mResponse;

  private FURLConnection(URL url)
  {
    mURL = url;
  }

  public static FURLConnection create(URL url)
  {
    return new FURLConnection(url);
  }

  /**
   * @return the value now in force: HTTP/2 keeps the new net API on.
   */
  public static boolean setUseNewNetApi(boolean useNewNetApi)
  {
    // For example, setUseHttp2(true) followed by setUseNewNetApi(false) returns true and keeps the
    // new API on.
    sUseNewNetApi = useNewNetApi || sUseHttp2;
    return sUseNewNetApi;
  }

  public static boolean getUseNewNetApi()
  {
    return sUseNewNetApi;
  }

  /**
   * Only the new net API speaks HTTP/2, so turning it on turns that API on too.
   *
   * @return the value now in force.
   */
  public static boolean setUseHttp2(boolean useHttp2)
  {
    sUseHttp2 = useHttp2;
    if (useHttp2)
      sUseNewNetApi = true;
    return sUseHttp2;
  }

  public static boolean getUseHttp2()
  {
    return sUseHttp2;
  }

  public void setRequestProperty(String key, String value)
  {
    mRequestProperties.put(key, value);
  }

  public void setConnectTimeout(int timeout)
  {
    mConnectTimeout = timeout;
  }

  public void setReadTimeout(int timeout)
  {
    mReadTimeout = timeout;
  }

  public void setInstanceFollowRedirects(boolean followRedirects)
  {
    mFollowRedirects = followRedirects;
  }

  public void setIfModifiedSince(long ifModifiedSince)
  {
    mIfModifiedSince = ifModifiedSince;
  }

  /**
   * Sends the request and receives the status and headers of the response.
   */
  public void connect() throws IOException
  {
    // The switch is read here, not in create, so a change made between create and connect still
    // applies.
    if (sUseNewNetApi)
      send();
    else
    {
      // The cast requires an http or https URL.
      mConnection = (HttpURLConnection)mURL.openConnection();
      for (Map.Entry<String, String> property : mRequestProperties.entrySet())
        mConnection.setRequestProperty(property.getKey(), property.getValue());
      mConnection.setConnectTimeout(mConnectTimeout);
      mConnection.setReadTimeout(mReadTimeout);
      mConnection.setInstanceFollowRedirects(mFollowRedirects);
      mConnection.setIfModifiedSince(mIfModifiedSince);
      mConnection.connect();
    }
  }

  private void send() throws IOException
  {
    // A new client is built for each request. NORMAL follows redirects except from HTTPS to HTTP.
    HttpClient.Builder client = HttpClient.newBuilder()
      .version(sUseHttp2 ? HttpClient.Version.HTTP_2 : HttpClient.Version.HTTP_1_1)
      .followRedirects(mFollowRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER);
    // HttpClient does not pick up the default CookieHandler by itself, unlike HttpURLConnection,
    // so it is passed in explicitly to share session cookies.
    if (CookieHandler.getDefault() != null)
      client.cookieHandler(CookieHandler.getDefault());
    if (mConnectTimeout > 0)
      client.connectTimeout(Duration.ofMillis(mConnectTimeout));
    try
    {
      // Uses the default SSLContext, which CertificateHandler.checkCerts replaces once a server's
      // certificate is trusted or accepted.
      client.sslContext(SSLContext.getDefault());
      HttpRequest.Builder request = HttpRequest.newBuilder(mURL.toURI()).GET();
      for (Map.Entry<String, String> property : mRequestProperties.entrySet())
        request.header(property.getKey(), property.getValue());
      if (mIfModifiedSince > 0)
        request.header("If-Modified-Since", DateTimeFormatter.RFC_1123_DATE_TIME
                       .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(mIfModifiedSince), ZoneOffset.UTC)));
      // This timeout bounds the wait for the response as a whole, rather than each read as
      // HttpURLConnection's read timeout does.
      if (mReadTimeout > 0)
        request.timeout(Duration.ofMillis(mReadTimeout));
      // The body is kept as an unread stream until the caller reads it from getInputStream.
      mResponse = client.build().send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
      // where the client's own host name check is off, the default HostnameVerifier decides, as
      // it does for HttpsURLConnection
      if (mResponse.sslSession().isPresent() && Boolean.getBoolean(DISABLE_HOSTNAME_VERIFICATION) &&
          !HttpsURLConnection.getDefaultHostnameVerifier().verify(mURL.getHost(), mResponse.sslSession().get()))
        throw new SSLPeerUnverifiedException(mURL.getHost());
    }
    catch (NoSuchAlgorithmException | URISyntaxException e)
    {
      throw new IOException(e.getMessage(), e);
    }
    catch (InterruptedException e)
    {
      // Turns interruption into an IOException subtype, so callers handle only IOException.
      throw new InterruptedIOException(e.getMessage());
    }
  }

  public int getResponseCode() throws IOException
  {
    return (mResponse != null) ? mResponse.statusCode() : mConnection.getResponseCode();
  }

  public String getHeaderField(String name)
  {
    // orElse(null) makes a missing header give null, as HttpURLConnection.getHeaderField does.
    return (mResponse != null) ? mResponse.headers().firstValue(name).orElse(null)
                               : mConnection.getHeaderField(name);
  }

  public InputStream getInputStream() throws IOException
  {
    return (mResponse != null) ? mResponse.body() : mConnection.getInputStream();
  }

  public String getContentEncoding()
  {
    return getHeaderField("Content-Encoding");
  }

  public String getContentType()
  {
    return getHeaderField("Content-Type");
  }

  /**
   * @return the Last-Modified time in milliseconds, or 0 where there is none.
   */
  public long getLastModified()
  {
    if (mResponse == null)
      return mConnection.getLastModified();
    String lastModified = getHeaderField("Last-Modified");
    try
    {
      // A header that is missing or does not parse as RFC 1123 gives 0, the same result
      // HttpURLConnection gives when the header is absent.
      return (lastModified == null) ? 0
        : ZonedDateTime.parse(lastModified, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }
    catch (DateTimeParseException e)
    {
      return 0;
    }
  }
}
