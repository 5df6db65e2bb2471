/*
 * Launches a desktop client from the command line. It parses option/value pairs and sends the
 * server URL, with standaloneapp=1 added to its query, to get back a list of key=value parameters.
 * It checks the running Java version against one the server may require, downloads the archives
 * those parameters name into a cache directory, appends them to the class loader and starts the
 * applet integration with the parameters. main builds a FormsURLClassLoader over the class path
 * and reruns this class inside it, so that appendClassPath can be reached by reflection. Instance
 * fields carry state from processCmdLineParameters through openConn, getAppletParamsFromServer and
 * getArchivesFromServer, so run calls them in that order; public static fields publish the user's
 * options, server URL, detail level, archive directory and JVM arguments.
 */
package oracle.forms.saa;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.MalformedInputException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import oracle.forms.common.JavaVersionChecker;
import oracle.forms.common.MD5Util;
import oracle.forms.common.ssl.CertificateHandler;
import oracle.forms.engine.Version;
import oracle.forms.net.BrowserCookies;
import oracle.forms.net.FURLConnection;
import oracle.forms.registry.MessageGenerator;

/*
 Launcher class
 */
public class FormsStandAloneApp implements Runnable
{
    /**
     * Holds each option name followed by its value, in command-line order, including unrecognized
     * names; -changeFSALStorePass pairs are skipped by a continue before they are added.
     */
    public static List<String> sUserParams = new ArrayList<String>();
    public static String sServerURL = null;
    /**
     * Raw text of the -showDetails value, stored only when it parses as an integer.
     */
    public static String sShowDetails = null;
    /**
     * Cache directory of the archive handled most recently by getArchivesFromServer.
     */
    public static String sPathToArchive = null;
    /**
     * JVM input arguments, copied in by populateDflags.
     */
    public static List<String> sDflags = new ArrayList<String>();

    // Command-line parameters and applet parameter keys
    private final static String STANDALONEAPP = "standaloneapp";
    /**
     * Option names are compared case-insensitively, and each one must be followed by a value
     * argument.
     */
    private final static String SHOWCONFIG = "-showConfig";
    private final static String SERVER_URL = "-url";
    private final static String TIMEOUT = "-t";
    /**
     * Keys looked up in mAppletParams, which ignores case, so a server line "codebase=..." also
     * matches.
     */
    private final static String JAVA_CODEBASE = "CODEBASE";
    private final static String JAVA_ARCHIVE = "ARCHIVE";
    private final static String FORMSSAL = "frmsal";
    private final static String DOCBASE = "DOCUMENTBASE";
    /**
     * When the server sends this key as "true", archives are requested without If-Modified-Since,
     * so each one is downloaded again.
     */
    private final static String IGNORE_SAA_CACHE = "ignoreSaaCache";
    private final static String TIMESTAMP_MESSAGES = "-timestampMessages";
    private final static String SLEEP = "-sleep";
    private final static String SHOWDETAILS = "-showDetails";
    private final static String USE_HTTP_2 = "-useHttp2";
    private final static String USE_NEW_NET_API = "-useNewNetApi";

    /**
     * When the server sends this key as "true", an archive answered with a status other than 200
     * or 304 is skipped instead of failing the launch.
     */
    private final static String IGNORE_MISSING_FILES = "ignoreMissingSaaArchives";
    private final static String CHANGE_FSAL_PWD = "-changeFSALStorePass";
    private final static String AUTOIMPORTCERT = "-autoImportCert";
    private final static String CERT_TRUSTSTORE = "-cert_truststore";
    private final static String CLEAR_CACHE = "-clearcache";
    private final static String BYPASS_HOSTNAME_VERIFICATION = "-bypassHostnameVerification";

    /**
     * Server-sent minimum Java version; JPI_DOWNLOAD names the page printed when the check fails.
     */
    private final static String FSAL_JAVA_VERSION = "fsalJavaVersion";
    private final static String JPI_DOWNLOAD = "jpi_download_page";
    /**
     * Set to false only when the server's fsalJavaVersion is empty or malformed; run then prints
     * no download hint.
     */
    private Boolean mValidJavaVersionKey = true;
    /**
     * Matches a digit followed by more digits, each optionally preceded by one '_' or '.', with an
     * optional final '+' or '*'; "1.8.0_201+" and "11" match, while "1..8", "+" and "" do not.
     */
    private static final Pattern VERSION_PATTERN = Pattern
            .compile("^[0-9]([\\_\\.]?[0-9])*[\\+\\*]?$");

    /**
     * Current request URL; openConn replaces it on redirects, and the SSO loop in
     * getAppletParamsFromServer replaces it with each polling URL.
     */
    private URL mServerURL = null;
    /**
     * Query of mServerURL after standaloneapp=1 is added, so it ends in "=1"; the SSO code cuts
     * off that last character and appends "2" or "3".
     */
    private String mQuery = null;
    private String mTarget = "";
    /**
     * Used for both connect and read timeouts; replaced by the -t option.
     */
    private int mTimeout = 60000; // in ms
    /**
     * Level 1 prints JVM arguments and full archive URLs; -showDetails 2 or 99 also sets
     * mDebugSSL, and 99 is stored as 1.
     */
    private int mShowDetails = 0;
    private boolean mShowConfig = false;
    private boolean mEnableCertDownload = false;
    /**
     * Set when the final URL starts with https; this triggers CertificateHandler creation and the
     * certificate check in run.
     */
    private boolean mHttpsReq = false;
    private boolean mChangeFsalPwd = false;
    private boolean mDebugSSL = false;
    /**
     * True only when -changeFSALStorePass true was given and System.console() returned a console.
     */
    private boolean mConsoleAvailable = false;
    private String mHttpsVal = "";
    private boolean mUseFormsTrustStore = true;
    /**
     * The two flags record which alternative scheme was given, so run prints a matching message.
     */
    private boolean mUsedFsalsProtocol = false;
    private boolean mUsedFsalProtocol = false;
    private boolean mClearCacheMemory = false;
    /**
     * When true, openConn prints each connect and redirect step.
     */
    private boolean mDebugOpenConn = false;
    /**
     * Gates parsing of the -sleep option.
     */
    private boolean mDebugLaunchTiming = false;
    /**
     * Per-exchange delays in milliseconds parsed from -sleep; null means no delays and no progress
     * messages.
     */
    private long[] mSleep = null;
    /**
     * Starts at the value of mDebugLaunchTiming; -timestampMessages true sets it.
     */
    private boolean mTimestampMessages = mDebugLaunchTiming;
    /**
     * Prefix for timestamped output; X prints only the hour offset of the zone, and ":00" is
     * literal text after it.
     */
    private SimpleDateFormat mDateFormat =
        new SimpleDateFormat("[yyyy-MM-dd'T'HH:mm:ss.SSSX:00] ");
    /**
     * Parameters parsed from the server response; case-insensitive TreeMap later handed to
     * FormsAppletStub.
     */
    private TreeMap<String, String> mAppletParams = null;
    /**
     * Arguments handed to run(String[]); read as name/value pairs.
     */
    private String[] mArgs;
    private CookieManager mManager;
    private CertificateHandler mCertHandler;
    /**
     * 0 by default, 1 after -bypassHostnameVerification true, 2 once the hostname verifier in run
     * has run; any value above 0 makes that verifier accept.
     */
    int mSkipCertnameDialog = 0;
    /**
     * Stays 0 or 1 and is passed to the applet as the skipCertNameDialog parameter.
     */
    int mStoreSkipCertVal = 0;

    /**
     * Turns FRM- keys into message text in the default locale.
     */
    protected final MessageGenerator mEMG =
        new MessageGenerator("oracle.forms.engine.ErrorMessageBundle", Locale.getDefault())
        {
            @Override
            protected boolean showMessageKey(String errorMessageKey)
            {
                // For keys shaped like "FRM-92xyz", index 6 is x: FRM-92876 gives '8', so false;
                // FRM-92491 gives '4', so true. A key shorter than seven characters throws
                // StringIndexOutOfBoundsException.
                char c = errorMessageKey.charAt(6);
                return !(c >= '7' && c <= '8');
            }
        };

    private void println(String line)
    {
        // Timestamp is prepended only when -timestampMessages true was given.
        if (mTimestampMessages)
            line = mDateFormat.format(new Date()) + line;
        System.out.println(line);
    }

    private void println(Object x)
    {
        // Prints the timestamp first, then the object's toString, such as an exception's class and
        // message.
        if (mTimestampMessages)
            System.out.print(mDateFormat.format(new Date()));
        System.out.println(x);
    }

    private boolean isRedirect(int statusCode)
    {
        if (statusCode != HttpURLConnection.HTTP_OK)
        {
            // Only 302, 301 and 303 count as redirects; any other code, including 307 and 308, is
            // returned as not a redirect.
            if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                statusCode == HttpURLConnection.HTTP_SEE_OTHER)
                return true;
        }
        return false;
    }

    private FURLConnection openConn(int pragma) throws MalformedURLException,
                                                       IOException
    {
        // url remembers the starting URL; it becomes null after a failed redirect, which sends the
        // next pass through the single-connect branch.
        URL url = mServerURL; // original URL

        FURLConnection con;
        // Each pass opens a new connection; the loop ends on a non-redirect reply or after a
        // single connect.
        while (true)
        {
            con = FURLConnection.create(mServerURL);

            if (mDebugOpenConn)
                println("openConn(): open " + mServerURL.toString());

            if (pragma == 0)
                con.setRequestProperty("User-Agent",
                                       Version.getStandloneLauncherString());
            else
                con.setRequestProperty("Pragma", Integer.toString(pragma));

            con.setRequestProperty("Accept", "text/*");
            // gzip is asked for only without HTTP/2; getResponseReader unwraps it when the reply's
            // Content-Encoding is gzip.
            if (!FURLConnection.getUseHttp2())
                con.setRequestProperty("Accept-Encoding", "gzip");

            String language = Locale.getDefault().getLanguage();
            if (language != null && !language.equals(""))
                con.setRequestProperty("Accept-Language", language);

            // The read timeout is set only on the first exchange; polling connections get only the
            // connect timeout.
            if (pragma == 0)
                con.setReadTimeout(mTimeout);
            con.setConnectTimeout(mTimeout);

            // Polling requests and the retry after a failed redirect connect once and skip the
            // redirect check.
            if (url == null || pragma > 0)
            {
                if (mDebugOpenConn)
                    println("openConn(): connecting");
                con.connect();
                break;
            }
            else
            {
                // Redirects are handled here, so each hop's Location can be checked and stored in
                // mServerURL, which setBaseTarget then uses.
                con.setInstanceFollowRedirects(false);
                con.connect();
                if (mDebugOpenConn)
                    println("openConn(): response code is " +
                            con.getResponseCode());
                if (isRedirect(con.getResponseCode()))
                {
                    String redirect = con.getHeaderField("Location");
                    if (mDebugOpenConn)
                        println("openConn(): response is redirect; Location==" +
                                    redirect);
                    // Only absolute Location values starting with "http" are followed; a relative
                    // or missing one counts as failed.
                    if (redirect != null && redirect.startsWith("http"))
                        // TODO more checks on string value
                        mServerURL = new URL(redirect);
                    else
                    {
                        if (mDebugOpenConn)
                            println("openConn(): redirection failed");
                        // Falls back to the starting URL; clearing url makes the next pass connect
                        // once and leave the loop.
                        mServerURL = url; // if redirection failed, try with
                        // original
                        url = null;
                    }
                }
                else
                    break; // stop looping
            }
        }
        // mTarget now reflects the host and port after any redirects.
        setBaseTarget();
        return con;
    }

    private BufferedReader getResponseReader(FURLConnection con) throws IOException
    {
        // Returns a reader over the body, defaulting to ISO-8859-1. A charset is taken only when
        // Content-Type has exactly one ';': "text/plain; charset=UTF-8" gives UTF-8, while
        // "text/plain;charset=UTF-8;format=flowed" stays ISO-8859-1.
        InputStream inputStream = con.getInputStream();
        String charset = "ISO-8859-1";

        // get gzip decoding support
        if ("gzip".equalsIgnoreCase(con.getContentEncoding()))
            inputStream = new GZIPInputStream(inputStream, 4096);

        // get character set
        String contentType = con.getContentType();
        if (contentType != null)
        {
            String[] typeDecls = contentType.split(";");
            if (typeDecls.length == 2)
            {
                String[] charsetDecls = typeDecls[1].split("=");
                if (charsetDecls.length == 2 &&
                    charsetDecls[0].trim().equalsIgnoreCase("charset"))
                {
                    charset = charsetDecls[1].trim();
                }
            }
        }

        // An unknown charset name throws UnsupportedEncodingException here, which
        // getAppletParamsFromServer catches and prints.
        InputStreamReader irs = new InputStreamReader(inputStream, charset);
        return new BufferedReader(irs, 8192);
    }

    private void printUsage()
    {
        // Prints three usage messages, the last filled in with the frmsal name.
        println(mEMG.getMessage("FRM-92893"));
        println(mEMG.getMessage("FRM-92892", Version.getString()));
        println(mEMG.getMessage("FRM-92890", FORMSSAL));
    }

    private void setBaseTarget()
    {
        if (mServerURL != null)
        {
            int port = mServerURL.getPort();
            if (port == -1)
                port = mServerURL.getDefaultPort();
            mTarget = mServerURL.getProtocol() + "://" + mServerURL.getHost();
            if (port != -1)
                mTarget += ":" + port;
        }
    }

    private String getArchiveURL(String codebase, String archive)
    {
        // With codebase "/app/java": "a.jar" becomes mTarget + "/app/java/a.jar", "/x/a.jar"
        // becomes mTarget + "/x/a.jar", and an absolute http(s) URL is kept unchanged.
        if (archive.startsWith("http:") || archive.startsWith("https:"))
            return archive;
        else if (archive.startsWith("/"))
            return mTarget + archive;
        else
            return mTarget + codebase + (codebase.endsWith("/") ? "" : "/") + archive;
    }

    private String createSubDir(String cacheDir)
    {
        // Builds base/frmsal/host/version, for example "/tmp" becomes
        // "/tmp/frmsal/<host>/<version>"; this needs mServerURL to be set already.
        String appendix =
            (cacheDir.endsWith(File.separator) ? "" : File.separator) +
            FORMSSAL + File.separator + mServerURL.getHost() +
            File.separator + Version.getString();

        String finalCacheDir = cacheDir.concat(appendix);

        File cache = new File(finalCacheDir);
        // create new directory for the whole path if the directory does not exist yet
        if (!cache.exists() && !cache.mkdirs())
            finalCacheDir = cacheDir;

        return finalCacheDir;
    }

    // Determine location of FormsStandAloneApp cache
    private String getArchiveDirLocation()
    {
        // java.io.tmpdir wins, then user.home, and "." is used only when both are unset or empty;
        // only one base is chosen.
        String tmpCache = null;
        String userCache = null;
        String finalCache = ".";

        // Initially check the java.io.tmpdir property
        if ((tmpCache =
             System.getProperty("java.io.tmpdir")) != null && !tmpCache.isEmpty())
        {
            finalCache = createSubDir(tmpCache);
        }
        else if ((userCache =
                  System.getProperty("user.home")) != null && !userCache.isEmpty())
        {
            finalCache = createSubDir(userCache);
        }
        return finalCache;
    }

    private boolean processCmdLineParameters()
    {
        // Returns true only when an -url value was parsed. It returns false for an odd argument
        // count, a malformed URL, or -changeFSALStorePass true without a console. Unknown names
        // only print a message.
        boolean validCmd = false;
        int numOfParams = mArgs.length;
        int i = 0;
        while (i < numOfParams)
        {
            final String name = mArgs[i++].trim();
            // A trailing name with no value ends parsing at once with false.
            if (i >= numOfParams)
            {
                // every option needs a value
                return false;
            }
            final String value = mArgs[i++].trim();

            if (name.equalsIgnoreCase(CLEAR_CACHE))
            {
                if (value.equalsIgnoreCase("true"))
                {
                    mClearCacheMemory = true;
                }
            }
            else if (name.equalsIgnoreCase(BYPASS_HOSTNAME_VERIFICATION))
            {
                if (value.equalsIgnoreCase("true"))
                {
                    mSkipCertnameDialog = 1;
                    mStoreSkipCertVal = 1;
                }
            }
            else if (name.equalsIgnoreCase(CHANGE_FSAL_PWD))
            {
                if (value.equalsIgnoreCase("true"))
                {
                    mChangeFsalPwd = true;
                    // Without a console the method returns false; run then skips the usage text
                    // because mChangeFsalPwd is set.
                    if (System.console() != null)
                    {
                        mConsoleAvailable = true;
                    }
                    else
                        return false;
                }
                // this option is not added to sUserParams
                continue;
            }
            else if (name.equalsIgnoreCase(CERT_TRUSTSTORE))
            {
                if (value.equalsIgnoreCase("java"))
                {
                    println(mEMG.getMessage("FRM-92876"));
                    mUseFormsTrustStore = false;
                }
            }
            else if (name.equalsIgnoreCase(SERVER_URL))
            {
                String urlString = null;
                if (value.startsWith("fsals"))
                {
                    mUsedFsalsProtocol = true;
                    urlString = value.replaceFirst("fsals", "https");
                }
                else if (value.startsWith("fsal"))
                {
                    mUsedFsalProtocol = true;
                    urlString = value.replaceFirst("fsal", "http");
                }
                else
                {
                    urlString = value;
                }

                // Prepend protocol and upload standaloneapp=1
                String upLoadParameter = "";
                if (!urlString.startsWith("http"))
                    urlString =
                            "http://" + urlString; // assume http, not https if no protocol is specified
                if (urlString.startsWith("https"))
                {
                    mHttpsVal = urlString;
                    mHttpsReq = true;
                }
                upLoadParameter = "=1";
                sServerURL = urlString;
                try
                {
                    mServerURL = new URL(urlString);
                    mQuery = mServerURL.getQuery();
                    char separator =
                        (mQuery != null && !mQuery.isEmpty() ? '&' : '?');
                    urlString += separator + STANDALONEAPP + upLoadParameter;
                    mServerURL = new URL(urlString);
                    mQuery = mServerURL.getQuery();
                    validCmd = true;
                }
                catch (MalformedURLException e)
                {
                    println(e.getMessage());
                    return false;
                }

            }
            else if (name.equalsIgnoreCase(AUTOIMPORTCERT))
            {
                if (value.equalsIgnoreCase("true"))
                {
                    mEnableCertDownload = true;
                }
            }

            else if (name.equalsIgnoreCase(TIMEOUT))
                try
                {
                    // A non-numeric value keeps the previous timeout and prints a message carrying
                    // it.
                    mTimeout = Integer.parseInt(value);
                }
                catch (java.lang.NumberFormatException e)
                {
                    println(mEMG.getMessage("FRM-92494", mTimeout));
                }
            else if (name.equalsIgnoreCase(SHOWDETAILS))
            {
                try
                {
                    mShowDetails = Integer.parseInt(value);
                    // Level 2 turns on mDebugSSL and keeps 2; 99 turns on mDebugSSL and lowers the
                    // level to 1; other numbers are stored as given.
                    if (mShowDetails == 2)
                        mDebugSSL = true;
                    else if (mShowDetails == 99)
                    {
                        mShowDetails = 1;
                        mDebugSSL = true;
                    }
                    sShowDetails = value;
                }
                catch (NumberFormatException e)
                {
                    println(mEMG.getMessage("FRM-92498"));
                }
            }
            else if (name.equalsIgnoreCase(SHOWCONFIG))
            {
                if (value.equalsIgnoreCase("true"))
                    mShowConfig = true;
            }
            else if (name.equalsIgnoreCase(TIMESTAMP_MESSAGES))
            {
                if (value.equalsIgnoreCase("true"))
                    mTimestampMessages = true;
            }
            else if (name.equalsIgnoreCase(USE_HTTP_2))
            {
                    boolean useHttp2 = value.equalsIgnoreCase("true");
                    // The setter returns the value actually in effect, and a message is printed
                    // when it differs from the one asked for.
                    if (FURLConnection.setUseHttp2(useHttp2)
                        != useHttp2)
                        println(mEMG.getMessage("FRM-92519"));
            }
            else if (name.equalsIgnoreCase(USE_NEW_NET_API))
            {
                    boolean useNewNetApi = value.equalsIgnoreCase("true");
                    if (FURLConnection.setUseNewNetApi(useNewNetApi)
                        != useNewNetApi)
                        println(mEMG.getMessage("FRM-92518"));
            }
            else if (name.equalsIgnoreCase(SLEEP))
            {
                // X will sleep 1000*X milliseconds
                // before launching an exchange
                if (mDebugLaunchTiming)
                {
                    int index = 0;
                    mSleep = new long[4096];
                    String[] strs = value.split(",");
                    for (String str : strs)
                    {
                        long sleep;
                        try
                        {
                            sleep = Long.parseLong(str);
                        }
                        catch (NumberFormatException ne)
                        {
                            sleep = -1;
                        }
                        if (sleep < 0)
                        {
                            println("invalid -sleep");
                            mSleep = null;
                            break;
                        }
                        mSleep[index++] = 1000 * sleep;
                    }
                }
            }
            else
                println(mEMG.getMessage("FRM-92499", name));

            // Recorded for every option that does not leave early or hit the continue, recognized
            // or not.
            sUserParams.add(name);
            sUserParams.add(value);
        }
        return validCmd;
    }

    /**
     * Gets Applet parameters from a Forms server and stores them in mAppletParams.
     * @return boolean true on success; false otherwise.
     */
    private boolean getAppletParamsFromServer()
    {
        // Makes the first request, follows any SSO answer by opening a browser and polling, prints
        // server FRM- errors, then parses key=value lines into mAppletParams and adds launcher
        // settings.
        FURLConnection con = null;
        BufferedReader reader = null;
        StringBuilder simpleJNLP = new StringBuilder();
        int responseCode;

        try
        {

            // Case-insensitive ordering makes lookups such as CODEBASE match regardless of the
            // case the server uses.
            mAppletParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            String lineSeparator = System.getProperty("line.separator");
            String jnlpLine;

            // first server request; the answer may point to an SSO server

            if (mSleep != null)
                println("standaloneapp=1 request sent");

            // With the new network API, hostname checks are switched off by a system property
            // before the first connect; otherwise the verifier installed in run handles them.
            if (mSkipCertnameDialog == 1)
            {
                if (FURLConnection.getUseNewNetApi())
                {
                    System.setProperty("jdk.internal.httpclient.disableHostnameVerification",
                                 "true");
                    println(mEMG.getMessage("FRM-92576"));
                }
            }

            con = openConn(0);

            responseCode = con.getResponseCode();
            // 204 and every other status except 200 end the launch with a message.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                switch (responseCode)
                {
                case HttpURLConnection.HTTP_NO_CONTENT:
                    println(mEMG.getMessage("FRM-92898"));
                    break;
                default:
                    println(mEMG.getMessage("FRM-92497", responseCode));
                    break;
                }
                return false;
            }
            if (mSleep != null)
                println("standaloneapp=1 response received");
            reader = getResponseReader(con);

            // The first line decides the path: an SSO answer, a server error, or parameter lines.
            jnlpLine = reader.readLine();
            if (jnlpLine == null)
            {
                println(mEMG.getMessage("FRM-92898"));
                return false;
            }

            // a line starting with '/' is an SSO url, followed by '|' and the cookies

            if (jnlpLine.startsWith("/"))
            {
                // With mQuery "config=x&standaloneapp=1", urlFile is "config=x&standaloneapp=", so
                // the browser opens ...?config=x&standaloneapp=3 with the cookie text after '|',
                // and polling uses ...standaloneapp=2.
                String urlFile = mQuery.substring(0, mQuery.length() - 1);
                // Limit 2 keeps any later '|' inside the cookie text.
                String[] ssoAnswer = jnlpLine.split("\\|", 2);
                String ssoURL = ssoAnswer[0];
                BrowserCookies.launchBrowserWithCookies(mTarget + ssoURL +
                                                        "?" + urlFile + "3",
                                                        false, ssoAnswer[1]);
                int pragma = 0;
                do
                {
                    try
                    {
                        if (reader != null)
                            reader.close();
                    }
                    catch (IOException e)
                    {
                    }
                    // Each poll replaces mServerURL, so mTarget and a later DOCUMENTBASE default
                    // follow this URL.
                    String sURL = mTarget + ssoURL + "?" + urlFile + "2";
                    mServerURL = new URL(sURL);
                    if (mSleep != null)
                    {
                        println("standaloneapp=2 sleep");
                        Thread.sleep(mSleep[pragma + 1]);
                        println("standaloneapp=2 request sent");
                    }
                    pragma++;
                    con = openConn(pragma); // should work; retry maybe ?
                    responseCode = con.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK)
                    {
                        println(mEMG.getMessage("FRM-92497", responseCode));
                        return false;
                        // TODO - should deal with 403 (forbidden) occuring when accessing intermediate forms.
                    }
                    if (mSleep != null)
                        println("standaloneapp=2 response received");
                    reader = getResponseReader(con);
                    // next line should be jnlp, but unpredictable with SSO servers, let's read it
                    // in order to prepare for the next while loop
                    jnlpLine = reader.readLine();
                    if (jnlpLine == null)
                    {
                        println(mEMG.getMessage("FRM-92898"));
                        return false;
                    }
                }
                while (jnlpLine.startsWith("/"));
            }

            if (jnlpLine.startsWith("FRM-"))
            {
                // A line that is just "FRM-" is not printed; printing starts with the line after
                // it, and every later line is printed too.
                if (jnlpLine.length() == 4)
                { // is FRM- alone; display line after this one
                    jnlpLine = reader.readLine();
                    if (jnlpLine == null)
                        return false;
                }
                do
                {
                    println(jnlpLine);
                    jnlpLine = reader.readLine();
                }
                while (jnlpLine != null);
                return false;
            }

            if (mShowConfig)
                println(mEMG.getMessage("FRM-92894"));
            // Set when the response looks like a page rather than parameters; parsing continues,
            // but the result is then rejected.
            boolean processingHtmlContent = false;
            do
            {
                String trimmedLine = jnlpLine.trim();
                // Lines starting with '#' are skipped as parameters but still kept in simpleJNLP.
                if (!trimmedLine.startsWith("#"))
                {
                    if ((trimmedLine.length() >= 5) &&
                        (trimmedLine.substring(0, 5).equalsIgnoreCase("<html") ||
                         trimmedLine.substring(0, 5).equalsIgnoreCase("<jnlp")))
                    { // we have HTML content as a response. Should not happen. Return on a failure
                        processingHtmlContent = true;
                    }
                    else
                    {
                        // Limit 2 splits "a=b=c" into key "a" and value "b=c"; lines without '='
                        // are ignored, and for a repeated key the last value wins.
                        String[] param = trimmedLine.split("=", 2);
                        int numOfParams = (param == null) ? 0 : param.length;
                        if (numOfParams == 2)
                        {
                            String key = param[0].trim();
                            String val = param[1].trim();
                            mAppletParams.put(key, val);
                            if (mShowConfig)
                            {
                                // Only the printed form is shortened: "/x;jsessionid=abc?y=1"
                                // shows as "/x?y=1", and "/x;abc" shows as "/x"; the map keeps the
                                // full value.
                                if (key.equalsIgnoreCase("serverurl"))
                                {
                                    int semicolonIdx = val.indexOf(';');
                                    if (semicolonIdx >= 0)
                                    {
                                        int questionMarkIdx = val.indexOf('?');
                                        if (questionMarkIdx < 0)
                                        {
                                            questionMarkIdx = val.length();
                                        }
                                        val =
                                                val.substring(0, semicolonIdx) +
                                                val.substring(questionMarkIdx);
                                    }
                                }
                                println("    " + key + "=" + val);
                            }
                        }
                    }
                }
                // Every trimmed line is kept so the whole response can be printed if parsing
                // fails.
                simpleJNLP.append(trimmedLine).append(lineSeparator);
            }
            while ((jnlpLine = reader.readLine()) != null);

            if (mAppletParams.size() == 0 || processingHtmlContent)
            {
                println(mEMG.getMessage("FRM-92492"));
                println(simpleJNLP.toString());
            }
            else
            {
                // A missing or empty DOCUMENTBASE defaults to the path and query of the URL used
                // last, which is the polling URL after SSO.
                String docBase = mAppletParams.get(DOCBASE);
                if (docBase == null || docBase.equals(""))
                {
                    mAppletParams.put(DOCBASE,
                                      mServerURL.getFile());
                }
                // These entries are put after parsing, so they replace any server lines with the
                // same key, whatever its case.
                mAppletParams.put(STANDALONEAPP, "true");
                if (!mUseFormsTrustStore)
                    mAppletParams.put("useJavaDefaultTrustStore", "true");
                mAppletParams.put("skipCertNameDialog",
                                  Integer.toString(mStoreSkipCertVal));
                mAppletParams.put("mDebugSSL", Boolean.toString(mDebugSSL));
                mAppletParams.put("mEnableCertDownload",
                                  Boolean.toString(mEnableCertDownload));
                return true;
            }
        }
        catch (java.net.SocketTimeoutException e)
        {
            println(e.getMessage());
        }
        catch (java.net.MalformedURLException e)
        {
            println(e.getMessage());
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            println(e.getMessage());
        }
        catch (java.net.UnknownHostException e)
        {
            // Printing the exception itself shows its class along with the host name.
            println(e); // gives hostname
        }
        catch (java.io.IOException e)
        {
            println(e.getMessage());
        }
        catch (java.lang.InterruptedException e)
        {
        }
        finally
        {
            try
            {
                // Only the reader is closed here; every return path above passes through this
                // block.
                if (reader != null)
                    reader.close();
            }
            catch (IOException e)
            {
            }
        }
        return false;
    }

    private boolean _validateJavaVersion()
    {
        // Prints the running version; returns true when the server sends no fsalJavaVersion, false
        // with mValidJavaVersionKey cleared when the value is empty or malformed, and otherwise
        // JavaVersionChecker's verdict.
        boolean versionCheckResult = true;
        String javaVersionProperty = System.getProperty("java.version");

        println(mEMG.getMessage("FRM-92860", javaVersionProperty));
        /* If the server sets a Java version */
        if (mAppletParams.containsKey(FSAL_JAVA_VERSION))
        {
            String strServerValue = mAppletParams.get(FSAL_JAVA_VERSION);
            if (!strServerValue.isEmpty() && _checkFormat(strServerValue))
            {
                versionCheckResult = JavaVersionChecker.compareJavaVersions(strServerValue, javaVersionProperty);
            }
            else
            {
                println(mEMG.getMessage("FRM-92292"));
                mValidJavaVersionKey = false;
                /* If there is an invalid version we do not attempt to launch Forms */
                versionCheckResult = false;
            }
        }
        return versionCheckResult;
    }

    private boolean _checkFormat(String strToBeChecked)
    {
        // Whole-string match against VERSION_PATTERN; a partial match returns false.
        Matcher m = VERSION_PATTERN.matcher(strToBeChecked);
        return m.matches();
    }

    /*
     * Function to clear Cached files
     */
    private void _clearCacheMemory()
    {
        // Both bases are cleared when set, unlike getArchiveDirLocation, which picks only one.
        String cacheDir = null, userCache = null;
        // Cache is cleared in the system tmp dir and in user.home
        // Check system property java.io.tmpdir
        if ((cacheDir = System.getProperty("java.io.tmpdir")) != null &&
            !cacheDir.isEmpty())
        {
            _handleAndDeleteCache(cacheDir);
        }
        // Check system property user.home
        if ((userCache = System.getProperty("user.home")) != null &&
            !userCache.isEmpty())
        {
            _handleAndDeleteCache(userCache);
        }
    }

    private void _handleAndDeleteCache(String cacheDirLocation)
    {
        // Targets base/frmsal, so archives cached for every host and version under that base are
        // removed.
        String appendix =
            (cacheDirLocation.endsWith(File.separator) ? "" : File.separator) +
            FORMSSAL;

        String fsalCache = cacheDirLocation.concat(appendix);
        File cache = new File(fsalCache);
        // Clear the cache files if existing and with proper permission
        if (cache.exists() && cache.canWrite())
        {
            _deleteDirectory(cache);
            println(mEMG.getMessage("FRM-92889", cache.getAbsolutePath()));
        }
        else
        {
            println(mEMG.getMessage("FRM-92514", cache.getAbsolutePath()));
        }

    }

    /*
     * Function to delete the fsal directory and files
     */
    private void _deleteDirectory(File directoryPath)
    {
        // Depth-first: a child directory is emptied before its own delete, since File.delete fails
        // on non-empty directories. The top directory itself is kept, and failed deletes are
        // ignored.
        File[] allFiles = directoryPath.listFiles();
        if (allFiles != null)
        {
            for (File file : allFiles)
            {
                if (file.isDirectory())
                {
                    _deleteDirectory(file);
                }
                file.delete();
            }
        }
    }

    /**
     * Gets and loads archives using a FURLConnection.
     *
     * @param ignoreMissingFiles boolean true if allowed to ignore missing files
     * @return boolean true on success; false otherwise.
     */
    private boolean getArchivesFromServer(boolean ignoreMissingFiles)
    {
        // assumption is that archives are loaded in the order indicated by the ARCHIVE parameter,
        boolean success = false;
        // For each ARCHIVE entry: build its URL, pick a cache subdirectory, download it unless the
        // server answers 304, then append the file to the class loader. The result is true when at
        // least one archive was appended and no exception broke the loop.
        String codeBase = mAppletParams.get(JAVA_CODEBASE);
        String archives = mAppletParams.get(JAVA_ARCHIVE);
        boolean ignoreCache =
            "true".equalsIgnoreCase(mAppletParams.get(IGNORE_SAA_CACHE));
        // The cache path is computed, and its directories created, even when caching is off.
        String cacheDirLocation = this.getArchiveDirLocation();
        println(mEMG.getMessage(ignoreCache ? "FRM-92895" : "FRM-92891",
                                cacheDirLocation));
        if (codeBase != null && !codeBase.isEmpty() && archives != null &&
            !archives.isEmpty())
        {
            codeBase = codeBase.trim();
            // "a.jar, b.jar" gives two entries, trimmed one by one below.
            String[] listOfArchives = archives.split(",");
            int numOfArchives = listOfArchives.length;
            if (numOfArchives == 0)
                return success;
            Method method = null; /* method to append archive to the FormsURLClassLoader */

            try
            {
                // appendClassPath is looked up on the loader that loaded this class; it is a
                // FormsURLClassLoader when started through main, and otherwise the lookup fails
                // and false is returned.
                ClassLoader loader = this.getClass().getClassLoader();
                Class<?> ldrCls = loader.getClass();
                method = ldrCls.getDeclaredMethod("appendClassPath", new Class[] { URL.class });
            }
            catch (NoSuchMethodException e)
            {
                println(e.getMessage());
                return success;
            }

            for (int index = 0; index < numOfArchives; index++)
            {
                FURLConnection con = null;
                InputStream is = null;
                OutputStream os = null;
                File archive = null;
                File part = null;
                // Reset for each archive, so one archive's fallback to the base directory does not
                // carry over to the next.
                String cacheDir = cacheDirLocation;
                boolean ignoreArchiveCache = ignoreCache;
                try
                {
                    String name = listOfArchives[index].trim();
                    String argumentName = name;
                    String path = getArchiveURL(codeBase, name);
                    // A URL without '/' is reported and skipped, leaving success unchanged.
                    int lastSlash = path.lastIndexOf('/');
                    if (lastSlash < 0)
                    {
                        println(mEMG.getMessage("FRM-92495", path));
                    }
                    else
                    {

                        name = path.substring(lastSlash + 1);
                        // The subdirectory name comes from a checksum of the URL's directory part,
                        // so same-named archives from different codebases are stored apart.
                        String checksum = MD5Util.getMD5CheckSumOfString(path.substring(0, lastSlash), 36);
                        if (checksum != null)
                        {
                            cacheDir += File.separator + checksum;
                            File saaCacheSubDir = new File(cacheDir);
                            if (!saaCacheSubDir.exists())
                            {
                                if (!saaCacheSubDir.mkdir())
                                {
                                    cacheDir = cacheDirLocation;
                                    // The archive goes to the base directory with caching off; the
                                    // quoted dot is only shown in messages.
                                    checksum = "\".\"";
                                    ignoreArchiveCache = true;
                                }
                            }
                        }
                        else
                        {
                            ignoreArchiveCache = true;
                            checksum = "\".\"";
                        }

                        archive = new File(cacheDir + File.separator + name);
                        sPathToArchive = cacheDir;
                        // lastModified gives 0 for a missing file, so a first download, like an
                        // ignored cache, is sent without If-Modified-Since.
                        long time = (ignoreArchiveCache) ? 0 : archive.lastModified();
                        con = FURLConnection.create(new URL(path));
                        con.setConnectTimeout(mTimeout);
                        con.setReadTimeout(mTimeout);
                        if (time > 0)
                        {
                            con.setIfModifiedSince(time);
                        }
                        con.connect();
                        int responseCode = con.getResponseCode();
                        // 304 reuses the file already in the cache.
                        if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
                        {
                            // The archive is not modified, so do not write
                            println(mEMG.getMessage("FRM-92896", argumentName, checksum));
                        }
                        else
                        {
                            // The archive is modified or Cache is disabled. Now, write the archive.
                            // The full URL is shown only with -showDetails 1
                            String archiveToWrite = (mShowDetails == 1) ? path
                                                                        : argumentName;
                            println(mEMG.getMessage("FRM-92897",
                                                    archiveToWrite, checksum));

                            // With ignoreMissingFiles, continue moves to the next archive after
                            // the finally block runs, and success keeps any earlier true.
                            if (responseCode != HttpURLConnection.HTTP_OK)
                            {
                                println(mEMG.getMessage("FRM-92290",
                                                        responseCode));
                                if (ignoreMissingFiles)
                                    continue;
                                else
                                    return false;
                            }

                            is = new BufferedInputStream(con.getInputStream());
                            // written aside and moved in once whole, so that a broken download is
                            // not taken from the cache later
                            part = File.createTempFile(FORMSSAL, null, new File(cacheDir));
                            os =
                                    new BufferedOutputStream(new FileOutputStream(part));
                            // size counts bytes received, for the Content-Length check below.
                            int ch, size = 0;
                            byte[] buffer = new byte[1024];
                            while ((ch = is.read(buffer, 0, buffer.length)) != -1)
                            {
                                os.write(buffer, 0, ch);
                                size += ch;
                            }
                            os.flush();
                            os.close();
                            is.close();
                            os = null;
                            is = null;
                            String length = con.getHeaderField("Content-Length");
                            // A Content-Length mismatch throws EOFException, an IOException, which
                            // ends the loop with false; the finally block then removes the partial
                            // file.
                            if (length != null && !length.trim().equals(Integer.toString(size)))
                                throw new EOFException("Premature EOF");
                            Files.move(part.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            // Stamps the file with the server's Last-Modified so the next run's
                            // If-Modified-Since carries that time.
                            archive.setLastModified(con.getLastModified());
                        }
                        // Both fresh and 304 archives are appended, in ARCHIVE order, which is the
                        // order they join the class path.
                        URL url = archive.toURI().toURL();
                        method.invoke(this.getClass().getClassLoader(),
                                      new Object[] { url });
                        success = true;
                    }
                }
                catch (MalformedInputException e)
                {
                    println(e.getMessage());
                    success = false;
                    break;
                }
                catch (java.io.IOException e)
                {
                    println(e.getMessage());
                    success = false;
                    break;
                }
                catch (SecurityException e)
                {
                    println(e.getMessage());
                    success = false;
                    break;
                }
                catch (IllegalAccessException e)
                {
                    println(e.getMessage());
                    success = false;
                    break;
                }
                catch (InvocationTargetException e)
                {
                    println(e.getMessage());
                    success = false;
                    break;
                }
                finally
                {
                    try
                    {
                        if (is != null)
                            is.close();
                    }
                    catch (IOException e)
                    {
                    }
                    try
                    {
                        if (os != null)
                            os.close();
                    }
                    catch (IOException e)
                    {
                    }
                    // After a successful move the temporary file no longer exists; after a failure
                    // this removes the partial download.
                    if (part != null)
                        part.delete();
                }
            }
        }
        // Makes the context class loader the one holding the appended archives.
        if (success)
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        return success;
    }

    /**
     * URLClassLoader whose appendClassPath exposes the protected addURL, so archives can be added
     * after start-up through reflection.
     */
    public static class FormsURLClassLoader extends URLClassLoader
    {
        /**
         * Constructor for FormsURLClassLoader.
         */
        public FormsURLClassLoader()
        {
            super(new URL[0]);
        }

        /**
         * Constructor for FormsURLClassLoader.
         * @param urls
         */
        public FormsURLClassLoader(URL[] urls)
        {
            super(urls);
        }

        /**
         * Constructor for FormsURLClassLoader.
         * @param urls
         * @param parent
         */
        public FormsURLClassLoader(URL[] urls, ClassLoader parent)
        {
            super(urls, parent);
        }

        public void appendClassPath(URL url)
        {
            addURL(url);
        }
    }

    public static void main(String[] args) throws Exception
    {
        // create a class loader to which the downloaded archives can be appended
        URL[] urls = null;
        // Turns each class-path entry into a file URL, keeping their order.
        String classpath = System.getProperty("java.class.path");
        String[] paths = classpath.split(File.pathSeparator);
        int array_length = paths.length;

        urls = new URL[array_length];
        while (--array_length >= 0)
        {
            File file = new File(paths[array_length]);
            URL url = file.toURI().toURL();
            urls[array_length] = url;
        }

        // The parent is the system loader's parent, so class-path classes, this one included, are
        // defined by the new loader instead of being delegated to the application loader.
        ClassLoader cl =
            new FormsURLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        /* load and run the launcher through the new class loader */
        Class<?> cls =
            Class.forName("oracle.forms.saa.FormsStandAloneApp", true, cl);
        // run(String[]) is called reflectively on an instance created through the new loader, so
        // getClass().getClassLoader() there is the FormsURLClassLoader.
        Method meth = cls.getDeclaredMethod("run", args.getClass());
        Object launcher = cls.getDeclaredConstructor().newInstance();
        meth.invoke(launcher, new Object[] { args });
    }

    public void run(String[] args)
    {
        // mArgs must be set before run(), which parses it.
        mArgs = args;
        run();
    }

    /**
     * Starts the FormsAppletIntegration class.
     */
    @Override
    public void run()
    {
        // Sets up the JVM-wide hostname verifier and cookie handler, parses options, then clears
        // the cache or goes on to certificates, server parameters, the version check, archives and
        // the applet start, stopping at the first failure.
        System.out.println();
        try
        {
            // from Java 11 on, set java.awt.syncLWRequests to 'true'
            String majorVersion =
                System.getProperty("java.version").substring(0, 2);
            if (Double.parseDouble(majorVersion) >= 11.0)
                System.setProperty("java.awt.syncLWRequests", "true");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Hostname check is bypassed on request, otherwise left to the certificate handler
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
        {

                    @Override
                    public boolean verify(String hostname, SSLSession session)
                    {
                        if (mSkipCertnameDialog > 0)
                        {
                            if (mSkipCertnameDialog == 1)
                            {
                                System.out.println("");
                                println(mEMG.getMessage("FRM-92575",
                                                        hostname));
                                System.out.println("");
                                mSkipCertnameDialog = 2;
                            }
                            return true;
                        }

                        boolean ret =
                            mCertHandler.checkCerts(mServerURL, true);

                        mSkipCertnameDialog = 2;
                        if (ret)
                        {
                            System.out.println("");
                            println(mEMG.getMessage("FRM-92575",
                                                    hostname));
                            System.out.println("");
                        }
                        return ret;
                    }
                });

        // Installed as the JVM default, so cookies received on one connection, such as during SSO
        // polling, are sent on later ones.
        mManager = new CookieManager();

        /* Accept all cookies */
        mManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        CookieHandler.setDefault(mManager);

        // Parsed before the clear-cache check, so -clearcache true works even without -url.
        boolean validCmd = processCmdLineParameters();
        populateDflags();
        if (mUsedFsalsProtocol)
            println(mEMG.getMessage("FRM-92878"));
        else if (mUsedFsalProtocol)
            println(mEMG.getMessage("FRM-92877"));

        if (mHttpsReq && !mClearCacheMemory)
            println(mEMG.getMessage("FRM-92861", mHttpsVal));

        /*
         * If clearcache is specified delete the cache directory
         */
        if (mClearCacheMemory)
        {
            _clearCacheMemory();
            return;
        }

        //Instantiate the CertificateHandler class
        if (mUseFormsTrustStore && (mHttpsReq || mChangeFsalPwd))
        {
            try
            {
                mCertHandler =
                        new CertificateHandler(null, null, mEnableCertDownload, mDebugSSL,
                                               mChangeFsalPwd, mHttpsReq, mConsoleAvailable);
            }
            catch (IOException ioe)
            {
                // Ignore this silently
                return;
            }
        }
        if (!validCmd)
        {
            // The usage text is not printed when a trust store password change was asked for.
            if (!mChangeFsalPwd)
                printUsage();
            return;
        }

        // Certificates are checked before the first request to the server.
        if (mUseFormsTrustStore && mHttpsReq)
            if (!mCertHandler.checkCerts(mServerURL, false))
                return;

        /* get applet parameters -> this.mAppletParams */
        if (!getAppletParamsFromServer())
            return;

//JAVA Version Check Starts here
        if (!_validateJavaVersion())
        {
            // A download hint is printed only when the server's version key itself was valid.
            if (mValidJavaVersionKey)
            {
                if (mAppletParams.containsKey(JPI_DOWNLOAD) && (!mAppletParams.get(JPI_DOWNLOAD).isEmpty()))
                {
                    String strJRedirectValue = mAppletParams.get(JPI_DOWNLOAD);
                    println(mEMG.getMessage("FRM-92291", strJRedirectValue));
                }
                else
                {
                    println(mEMG.getMessage("FRM-92293"));
                }
            }
            return;
        }
//JAVA Version Check ends here

        /* get archives from server */
        boolean ignoreMissingFiles =
            "true".equalsIgnoreCase(mAppletParams.get(IGNORE_MISSING_FILES));
        if (getArchivesFromServer(ignoreMissingFiles))
        {
            // The stub receives mTarget and the parameters; the detail level is set on its context
            // before startApplet.
            FormsAppletStub appletStub =
                new FormsAppletStub(mTarget, mAppletParams);
            FormsAppletIntegration forms =
                new FormsAppletIntegration(appletStub);
            FormsAppletContext appletContext =
                (FormsAppletContext)appletStub.getAppletContext();
            appletContext.setDetailLevel(mShowDetails); // level of detail for displayed messages
            forms.startApplet();
        }
        else
            println(mEMG.getMessage("FRM-92491"));
    }

    private void populateDflags()
    {
        // Copies JVM input arguments, such as -D options, into sDflags, printing each one at
        // detail level 1; run calls this after parsing so -showDetails already applies.
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();

        List<String> arguments = runtimeMxBean.getInputArguments();
        if (mShowDetails == 1)
            for (String arg : arguments)
                System.out.println(arg);
        sDflags.addAll(arguments);
    }
}
