/*
 * Starts the Forms client as a standalone program instead of inside a browser. main loads this
 * class again through a FormsURLClassLoader built from the class path and calls run(String[]) on
 * that copy by reflection. run then does three steps in order, each returning false to stop the
 * chain: read the -url and -t arguments, fetch key=value applet parameters from that URL, and
 * download each listed archive into a local cache and add it to the loader's class path. Those
 * steps share mServerURL, mTarget, mTimeout and mAppletParams, so they must run in that order.
 * Only then is the applet started through FormsAppletIntegration with a FormsAppletStub.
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
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.MalformedInputException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import oracle.forms.common.MD5Util;
import oracle.forms.engine.Version;
import oracle.forms.registry.MessageGenerator;

/**
 * Each step of run reports its own failure on standard output, and the next step runs only if the
 * previous one returned true.
 */
public class FormsStandAloneApp implements Runnable {

    // constants for query string &/or program arguments parameters
    private static final String STANDALONEAPP = "standaloneapp";
    /**
     * Argument tags are matched case-insensitively, so "-URL" is accepted as well as "-url".
     */
    private static final String SERVER_URL = "-url";
    private static final String TIMEOUT = "-t";

    // HTTP Applet parameters
    private static final String JAVA_CODEBASE = "CODEBASE";
    /**
     * Holds a comma-separated list of archives, each absolute, host-rooted with a leading "/", or
     * relative to CODEBASE.
     */
    private static final String JAVA_ARCHIVE = "ARCHIVE";
    /**
     * Serves as the cache subdirectory name, as the prefix of temporary download files and as an
     * argument of the usage example message.
     */
    private static final String FORMSSAL = "frmsal";
    /**
     * When the server sends no value or an empty one, this is filled with the file part of the
     * server URL.
     */
    private static final String DOCBASE = "DOCUMENTBASE";
    /**
     * When its value is "true" (any case), conditional requests are not made and every archive is
     * downloaded again.
     */
    private static final String IGNORE_SAA_CACHE = "ignoreSaaCache";
    /**
     * Sent to the server as a query parameter carrying Version.getString().
     */
    private static final String STANDALONEAPPVER = "standaloneappver";

    /**
     * Null until a -url argument parses; after parsing it also carries the appended standaloneapp
     * query parameters.
     */
    private URL mServerURL = null;
    private String mTarget = "";
    /**
     * Milliseconds used for both connect and read timeouts on every connection, 60000 being one
     * minute; -t replaces it, and zero means no timeout for URLConnection.
     */
    private int mTimeout = 60000;
    /**
     * Uses a case-insensitive key order, so "Archive" and "ARCHIVE" share one entry; it stays null
     * until getAppletParamsFromServer reads the response.
     */
    private TreeMap<String, String> mAppletParams = null;
    private String [] mArgs;

    /**
     * Supplies every user-visible message of this class from the bundle, keyed by message code.
     */
    protected final MessageGenerator mEMG = new
        MessageGenerator(
            "oracle.forms.engine.ErrorMessageBundle", Locale.getDefault()) {
            @Override
            protected boolean showMessageKey(String key) {
                // The key must have at least seven characters; for "FRM-92893" index 6 is '8', so
                // this returns false, while for "FRM-92490" index 6 is '4', so it returns true.
                char c = key.charAt(6);
                return (c < '7') || (c > '8');
            }
        };

    /**
     * main creates instances through this constructor by reflection, so mArgs stays null until
     * run(String[]) sets it.
     */
    public FormsStandAloneApp() {
        super();
    }

    public FormsStandAloneApp(String [] args) {
        mArgs = args;
    }

    // end of constructor

    private void printUsage() {
        // Prints three bundle messages in a row; the second receives the version string and the
        // third receives FORMSSAL.
        System.out.println(mEMG.getMessage("FRM-92893")); //generic usage
        System.out.println(mEMG.getMessage("FRM-92892", Version.getString())); //param list
        System.out.println(mEMG.getMessage("FRM-92890", FORMSSAL)); // example 
    } // end of printUsage


    // sets target with base url and port
    private void setBaseTarget() {
        // Leaves mTarget empty when no server URL was parsed.
        if (mServerURL != null) {
            int port = mServerURL.getPort();
            if (port == -1) {
                port = mServerURL.getDefaultPort();
            }
            mTarget = mServerURL.getProtocol()+"://"+mServerURL.getHost();
            // getDefaultPort can also return -1, in which case the port is left out of the target.
            if (port != -1) {
                mTarget += ":" + port;
            }
        }
    }
    // end of setBaseTarget

    private String getArchiveURL(String codebase, String archive) {
        String archiveURL;

        if (archive.startsWith("http:") || archive.startsWith("https:")) {
            // don't touch absolute paths with http/https 
            archiveURL = archive;
        } else if (archive.startsWith("/")) {
            // make absolute path
            archiveURL = mTarget + archive;            
        } else {
            // make relative to codebase
            archiveURL = mTarget + codebase + (codebase.endsWith("/") ? "" : "/") + archive;
        }
        return archiveURL;
    }

    /**
     * Canonical paths resolve "..", so a store path such as cacheDir/../x.jar has a parent other
     * than cacheDir and yields false; a name that resolves to the directory itself also fails.
     */
    private static boolean isDirectChild(File file, File dir) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    /**
     * Needs mServerURL to be set; "/tmp" becomes "/tmp/frmsal/<host>/<version>", and when that
     * tree is missing and mkdirs fails, the given directory is returned unchanged.
     */
    private String createSubDir(String sDir) {
        // ensure path string together - account for directory separator
        String sPathSep = sDir.endsWith(File.separator) ? "" : File.separator;
        String sRet = sDir.concat(sPathSep + FORMSSAL + File.separator + mServerURL.getHost() + File.separator + Version.getString());
        File lFile = new File(sRet);
        // If directory creation failed return param dir
        if (!lFile.exists() && !lFile.mkdirs()) {
            sRet = sDir;
        }
        return sRet;
    }
    // end of createSubDir

    private String getArchiveDirLocation() {
        // Only the first non-empty property is used, and even then createSubDir may fall back to
        // that bare directory; "." is used without any subdirectory.
        String sRet = System.getProperty("java.io.tmpdir");
        // prefer the temp dir, then the user home, then the current directory
        if (sRet != null && !sRet.isEmpty()) {
            sRet = createSubDir(sRet);
        } else {
            sRet = System.getProperty("user.home");
            if (sRet != null && !sRet.isEmpty()) {
                sRet = createSubDir(sRet);
            } else {
                // use current working directory
                sRet = ".";
            }            
        }
        return sRet;
    }
    // end of getArchiveDirLocation

    private boolean processCmdLineParameters() {
        // Arguments are read as tag/value pairs and unknown tags are skipped; an odd count clears
        // tag and makes the result false, and so does an empty argument list, because tag stays
        // null.
        int index = 0;
        int argMax = mArgs.length;
        boolean ret = false;
        String tag = null;
        String value;
        String querystr;
        StringBuilder standaloneUrl;
        
        for (index = 0; index < argMax; index++) {
            // get tag
            tag = mArgs[index].trim();
            index++;
            if (index >= argMax) {
                // value not present
                tag = null;
                break;
            }
            // get value
            value = mArgs[index].trim();
            // break on some error(s)
            if (tag.equalsIgnoreCase(SERVER_URL)) {
                // The prefix "http" admits both http and https URLs; any other value stops parsing
                // with false.
                ret = value.startsWith("http");
                if (!ret) {
                    break;
                }
                try {
                    // save off url                    
                    mServerURL = new URL(value);
                    // check for existing query string
                    querystr = mServerURL.getQuery();
                    standaloneUrl = new StringBuilder(value);

                    if (querystr != null && !querystr.isEmpty()) {
                        standaloneUrl.append("&"); /* and */
                    } else {
                        standaloneUrl.append("?"); /* begin */
                    }

                    standaloneUrl.append(STANDALONEAPP).append("=true");
                    standaloneUrl.append("&").append(STANDALONEAPPVER).append("=" + Version.getString());

                    mServerURL = new URL(standaloneUrl.toString());

                    // determine target
                    setBaseTarget();
                }
                catch(MalformedURLException murle) { 
                    System.out.println(murle.getMessage()); 
                    ret = false; 
                    break; 
                }
            } else if (tag.equalsIgnoreCase(TIMEOUT)) {
                // get the timeout value
                try {
                    // A non-numeric value keeps the previous timeout and prints a message, and
                    // parsing continues.
                    mTimeout = Integer.parseInt(value);
                }
                catch (NumberFormatException nfe) { 
                    System.out.println(mEMG.getMessage("FRM-92494", mTimeout));
                }
            }
        }

        // missing/invalid values are ok - detect absence of query string url
        if (tag == null || mServerURL == null) {
            // A later -t pair does not change ret, so the outcome rests on the last -url seen and
            // on the argument count being even.
            ret = false;
        }
        return ret;
    }
    // end of processCmdLineParameters

    private boolean getAppletParamsFromServer() {
        // Succeeds only if at least one key=value line was read; every failure prints the
        // exception message and returns false, and mAppletParams may then be an empty map.
        boolean ret = false;
        URLConnection lURLConnection;
        String lKey, lValue;
        InputStream lInputStream;
        InputStreamReader lInputStreamReader;
        BufferedReader lBufferedReader = null;
        // Collects every line read, comments included, so the raw response can be shown when no
        // parameter was found.
        StringBuilder lParamStringBuf = new StringBuilder(); // echoed when no parameters were found

        // open URL connection to server, exceptions handled below
        try {
            lURLConnection = mServerURL.openConnection();
        
            // Enable gzip compression
            lURLConnection.setRequestProperty("Accept", "text/*");
            lURLConnection.setRequestProperty("Accept-Encoding", "gzip");
            lURLConnection.setConnectTimeout(mTimeout);
            lURLConnection.setReadTimeout(mTimeout);
        	// connect to the server to get the applet params
            lURLConnection.connect();
            
            // get stream from open connection
            lInputStream = lURLConnection.getInputStream();
            // The stream is unzipped only when the server actually reports gzip encoding; asking
            // for gzip does not guarantee it.
            if ("gzip".equalsIgnoreCase(lURLConnection.getContentEncoding())) {
                int bufSize_4K = 1024*4;
                lInputStream = new GZIPInputStream(lInputStream, bufSize_4K);
            }

            // ISO-8859-1 is the default; "text/plain; charset=UTF-8" splits into two parts and
            // yields "UTF-8", while "text/plain" or a type with two ';' parameters keeps the
            // default.
            String charset = "ISO-8859-1";
            String urlCType = lURLConnection.getContentType();
            if (urlCType != null) {
                String elem[] = urlCType.split(";");
                if (elem.length == 2) {
                    String cSet[] = elem[1].split("=");
                    if ((cSet.length == 2) && (cSet[0].trim().equalsIgnoreCase("charset")))
                        charset = cSet[1].trim();
                }
            }
            
            // An unknown charset name throws UnsupportedEncodingException here, and that is caught
            // below.
            lInputStreamReader = new InputStreamReader(lInputStream, charset);
            
            // wrap stream in bufferedReader, 8KB internal buffer
            lBufferedReader = new BufferedReader(lInputStreamReader, 8192);
            
            // create the TreeMap instance and parse into parameter
            mAppletParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            String newLine = System.getProperty("line.separator");
            for (String lLine = lBufferedReader.readLine(); lLine != null; lLine = lBufferedReader.readLine()) {
            
                // trim the line
                lLine = lLine.trim();

                // don't parse comments
                if (! lLine.startsWith("#")) {
                    // A limit of 2 keeps any later '=' in the value, so "a=b=c" gives key "a" and
                    // value "b=c"; lines with no '=' are skipped, and a repeated key keeps its
                    // last value.
                    String[] pieces =  lLine.split("=", 2);
                    if ((pieces == null) || (pieces.length != 2)) {
                        //just ignore this problem and continue.
                    } else {
                        lKey   = pieces[0].trim();
                        lValue = pieces[1].trim();
                        mAppletParams.put(lKey, lValue);
                    }
                }
                lParamStringBuf.append(lLine);
                lParamStringBuf.append(newLine);
            }
            
            // Defaults DOCUMENTBASE and always forces standaloneapp to "true", whatever the server
            // sent.
            if (mAppletParams.size() != 0) {
                ret = true;
                String docbase = mAppletParams.get(DOCBASE);
                if (docbase == null || docbase.equals("")) {
                    // getFile returns the path together with the query, including the appended
                    // standaloneapp parameters.
                    mAppletParams.put(DOCBASE, mServerURL.getFile());
                }
                mAppletParams.put(STANDALONEAPP, "true");
            } else {
                System.out.println(mEMG.getMessage("FRM-92492"));
                System.out.println(lParamStringBuf.toString());
            }
        } catch (SocketTimeoutException ste) {
            // timeout, if no response was received in stipulated time period
            System.out.println(ste.getMessage());
        } catch (MalformedURLException mue) {
            System.out.println(mue.getMessage());
        } catch (UnsupportedEncodingException uee) {
            System.out.println(uee.getMessage());
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
        } finally {
            // Closing the reader also closes the wrapped reader and input stream; the reader is
            // null when the failure came before it was created.
            try {
                if (lBufferedReader != null)
                    lBufferedReader.close();
            } catch (IOException ioe) {
            }
        }
        return ret;
    }
    // end of getAppletParamsFromServer

    private boolean getArchivesFromServer() {
        // Returns true only if no archive failed and at least one was added to the class path; an
        // archive skipped for a bad name leaves the result unchanged.
        boolean ret = false;
        String lArchiveName, lArchiveURLStr;
        Method lAppendClassPath = null;
        HttpURLConnection lURLConnection;
        BufferedInputStream lBufferedInputStream = null;
        BufferedOutputStream lBufferedOutputStream = null;
        String lRetCacheDirStr;
        // Relies on mAppletParams having been filled by getAppletParamsFromServer.
        boolean bIgnoreSaaCache = "true".equalsIgnoreCase(mAppletParams.get(IGNORE_SAA_CACHE));
        lRetCacheDirStr = getArchiveDirLocation();
        System.out.println(mEMG.getMessage((bIgnoreSaaCache) ? "FRM-92895" : "FRM-92891", lRetCacheDirStr));
        
        String javaCodebase = mAppletParams.get(JAVA_CODEBASE);
        String javaArchive  = mAppletParams.get(JAVA_ARCHIVE);
        // Without both CODEBASE and ARCHIVE no download is tried, and false is returned.
        if (javaCodebase != null && !javaCodebase.isEmpty() &&
            javaArchive  != null && !javaArchive.isEmpty()) {
                
            // obtain the array of archive separated by comma
            String cbase = javaCodebase.trim();
            String archives[] = javaArchive.split(",");
            // split never returns null, but "," splits to an empty array, which leads to returning
            // false.
            int archiveMax = (archives == null || archives.length == 0) ? 0 : archives.length;
            if (archiveMax == 0) {
                return ret;
            }

            // capture the class loader method "appendClassPath" using reflection
            try {
                // getDeclaredMethod searches only the loader's own class, so this works only when
                // main has loaded the class through FormsURLClassLoader; otherwise it returns
                // false.
                lAppendClassPath = getClass().getClassLoader().getClass().getDeclaredMethod("appendClassPath", new Class[]{URL.class});
            } catch (NoSuchMethodException nsme) {
                System.out.println(nsme.getMessage());
                return ret;
            }
            
            for (int ic = 0; ic < archiveMax; ic++) {
                File lPartFile = null;
                // download and store into temp location or the dir configured
                try {
                    lArchiveName = archives[ic].trim();
                    lArchiveURLStr = getArchiveURL(cbase, lArchiveName);
                    // The part after the last '/' is the file name and the part before it is the
                    // base URL that gets hashed.
                    int fNameIndex = lArchiveURLStr.lastIndexOf("/");                
                    if (fNameIndex < 0) {
                        // report the unusable archive url
                        System.out.println(mEMG.getMessage("FRM-92495", lArchiveURLStr));                        
                    } else {
                        String strStorePlace;
                        String cacheUrl = lRetCacheDirStr;
                        String fName = lArchiveURLStr.substring(fNameIndex + 1);                    
                        String baseUrl = lArchiveURLStr.substring(0, fNameIndex);
                        boolean bIgnoreCache = bIgnoreSaaCache;
                        // Archives from different base URLs get different hash subdirectories, so
                        // equal file names do not collide; a null hash turns caching off for this
                        // archive.
                        String shortHashUrlid = MD5Util.getMD5CheckSumOfString(baseUrl, 36);
                        
                        if (shortHashUrlid == null) {
                            // This value is only shown in the messages that follow.
                            shortHashUrlid = "\".\"";
                            // hash was not generated, so can not cache any thing
                            bIgnoreCache = true;
                        } else {
                            // at this point shortHashUrlid for sure is not null
                            cacheUrl = cacheUrl + File.separator + shortHashUrlid;
                            File cacheDir = new File(cacheUrl);
                            // When mkdir fails, the archive is written straight into the version
                            // directory and caching is turned off for it.
                            if (! cacheDir.exists() && ! cacheDir.mkdir()) {
                                // incase creation of directory fail, fall back to the archive dir location
                                shortHashUrlid = "\".\"";
                                cacheUrl = lRetCacheDirStr;
                                // problem in creating directory, so can not cache any thing
                                bIgnoreCache = true;
                            }
                        }

                        strStorePlace = cacheUrl + File.separator + fName;
                        File storeLocFile = new File(strStorePlace);
                        // An empty entry such as in "a.jar,,b.jar" makes fName "", so the store
                        // path resolves to cacheUrl itself, fails this check and is skipped with a
                        // message.
                        if (!isDirectChild(storeLocFile, new File(cacheUrl))) {
                            // report the unusable archive url
                            System.out.println(mEMG.getMessage("FRM-92495", lArchiveURLStr));
                            continue;
                        }
                        // lastModified returns 0 for a missing file, so no If-Modified-Since
                        // header is sent and a full download follows.
                        long lastmod = 0;
                        if (!bIgnoreCache) {
                            lastmod = storeLocFile.lastModified();
                        }
                        
                        lURLConnection = (HttpURLConnection)(new URL(lArchiveURLStr)).openConnection();
                        lURLConnection.setConnectTimeout(mTimeout);
                        lURLConnection.setReadTimeout(mTimeout);
                        if (lastmod > 0) {
                            lURLConnection.setIfModifiedSince(lastmod);
                        }
                        lURLConnection.connect();
                        int respCode = lURLConnection.getResponseCode() ;
                        // A 304 reply keeps the cached file, and that file is still added to the
                        // class path below.
                        if (respCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            // nothing to do
                            System.out.println(mEMG.getMessage("FRM-92896", lArchiveName, shortHashUrlid));
                        } else {
                            System.out.println(mEMG.getMessage("FRM-92897", lArchiveName, shortHashUrlid));
                            // Any other non-200 status ends the loop with false, even if earlier
                            // archives were already added.
                            if (respCode != HttpURLConnection.HTTP_OK) {
                                System.out.println(mEMG.getMessage("FRM-92290", respCode));
                                ret = false;
                                break;
                            }
                            lBufferedInputStream = new BufferedInputStream(lURLConnection.getInputStream());
                            // written aside and moved in once whole, so that a broken download is not taken from the cache later
                            lPartFile = File.createTempFile(FORMSSAL, null, new File(cacheUrl));
                            lBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(lPartFile));
                        
                            int n = 0, bufferSize = 1024;
                            long size = 0;
                            byte[] buffer = new byte[bufferSize];
                        	
                            while ((n = lBufferedInputStream.read(buffer, 0, bufferSize)) != -1) {
                                lBufferedOutputStream.write(buffer, 0, n);
                                size += n;
                            }
                        	
                            lBufferedOutputStream.flush();
                            lBufferedOutputStream.close();
                            lBufferedInputStream.close();
                            lBufferedOutputStream = null;
                            lBufferedInputStream = null;
                            // A length of -1 means unknown and skips the check; a mismatch is
                            // thrown as EOFException, caught as IOException, and the finally block
                            // deletes the partial file.
                            if (lURLConnection.getContentLengthLong() >= 0 && size != lURLConnection.getContentLengthLong()) {
                                throw new EOFException("Premature EOF");
                            }
                            // After a successful move the part file no longer exists, so the
                            // delete in the finally block does nothing.
                            Files.move(lPartFile.toPath(), storeLocFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        	
                            // Storing the server's timestamp lets the next run send it as
                            // If-Modified-Since; a missing Last-Modified header gives 0, so the
                            // next run downloads in full.
                            storeLocFile.setLastModified(lURLConnection.getLastModified());
                        }
                    
                        URL archiveURL = storeLocFile.toURI().toURL();
                        // Adds the local file URL, not the remote one, to FormsURLClassLoader
                        // through its addURL.
                        lAppendClassPath.invoke(getClass().getClassLoader(), archiveURL);
                        ret = true; // at least one archive added
                    }
                } catch (MalformedInputException e) {
                    ret = false;
                    System.out.println(e.getMessage());
                    break;
                } catch (IOException e) {
                    ret = false;
                    System.out.println(e.getMessage());
                    break;
                } catch (SecurityException e) {
                    ret = false;
                    System.out.println(e.getMessage());
                    break;
                } catch (IllegalAccessException e) {
                    ret = false;
                    System.out.println(e.getMessage());
                    break;
                } catch (InvocationTargetException e) {
                    ret = false;
                    System.out.println(e.getMessage());
                    break;
                } finally {
                    try {
                        if (lBufferedInputStream != null)
                            lBufferedInputStream.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (lBufferedOutputStream != null)
                            lBufferedOutputStream.close();
                    } catch (IOException e) {
                    }
                    if (lPartFile != null)
                        lPartFile.delete();
                }
            }
        }

        if (ret) {
            // Code that loads classes through the thread's context class loader then also sees the
            // downloaded archives.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        }
        return ret;
    }
    // end of getArchivesFromServer

    /**
     * FormsStandAloneApp main entry point
     * arguments: -url server_url_for_applet_params [-t timeout]
     */
    public static void main(String[] args) throws Exception {
        // Class path entries become file URLs; the parent is the system loader's parent, so this
        // class is not found by delegation but is defined again by FormsURLClassLoader.
        String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
        int length = paths.length;
        URL[] urls = new URL[length];
        // Fills the array from the last index down to 0.
        while ((length--) > 0) {                
            urls[length] = new File(paths[length]).toURI().toURL();
        }
        Class<?> cls = Class.forName("oracle.forms.saa.FormsStandAloneApp", 
                                     true, 
                                     new FormsURLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent()));
        // The class loaded here is a different type from the one running main, so it can only be
        // reached by reflection and not by a cast.
        Method method = cls.getDeclaredMethod("run", new Class[] {args.getClass() });
        // Needs the public no-argument constructor; the arguments go in as one array element, so
        // the varargs call does not spread them.
        method.invoke(cls.newInstance(), new Object[] { args });
    }

    public void run(String[] args) {
        mArgs = args;
        run();
    }

    @Override
    public void run() {
        if (!processCmdLineParameters()) {
            printUsage();
        } else if (!getAppletParamsFromServer()) {
            System.out.println(mEMG.getMessage("FRM-92490"));
        } else if (!getArchivesFromServer()) {
            System.out.println(mEMG.getMessage("FRM-92491"));
        } else {
            // The stub receives the host target and the full parameter map, including the forced
            // standaloneapp and DOCUMENTBASE entries.
            FormsAppletIntegration appletIntegration = new FormsAppletIntegration(new FormsAppletStub(mTarget, mAppletParams));
            appletIntegration.startApplet();
        }
    }
    // end of run

    public static class FormsURLClassLoader extends URLClassLoader {
        public FormsURLClassLoader() { 
            super(new URL[] {}); 
        }
        public FormsURLClassLoader(URL[] urls){
            super(urls);
        }
        public FormsURLClassLoader(URL[] urls, ClassLoader parent){
            super(urls, parent);
        }
        /**
         * getArchivesFromServer finds this method by the name "appendClassPath" through
         * reflection, so renaming it makes every archive download fail; it makes the protected
         * addURL callable.
         */
        public void appendClassPath(URL url) {
            this.addURL(url);
        }
    }
}
// end of class
