/*
 * Holds the default English text for FRM error, warning, prompt and status messages as a resource
 * bundle keyed by code such as FRM-92050. getContents hands the static key/value table to
 * ListResourceBundle, which looks texts up by key, so the order of rows has no effect on lookup.
 * Texts with {n} markers are java.text.MessageFormat patterns that the caller fills with its own
 * arguments at those positions. A bundle for another locale with the same base name can override
 * single entries, and keys it lacks fall back to this table through the ResourceBundle parent
 * chain.
 */
package oracle.forms.engine;

import java.util.ListResourceBundle;

/**
 * Container class for error codes and associated messages.
 */
public class ErrorMessageBundle extends ListResourceBundle
{
  /**
   * Each row is a key followed by its text, and neither may be null, because ListResourceBundle
   * throws NullPointerException while building its lookup map. The marker index is the argument
   * position: FRM-92050 with arguments "host" and 9001 reads "cannot connect to the server:
   * host:9001". The {1,number,#######} format prints the port without grouping separators, so it
   * shows 9001 and not 9,001. FRM-92890 is a single entry, joined from string literals at compile
   * time, and both of its {0} markers take the same first argument. Line breaks inside a message
   * come from the embedded \n characters.
   */
  static private final Object[][] sMessageStrings =
  {
    {"FRM-92000", "internal error: cannot access Java class"},
    {"FRM-92020", "invalid URL {0} sent to browser with target {1}.\nfull details: {2}"},
    {"FRM-92022", "cannot launch URL {0} with target {1}.\nfull details: {2}"},
    {"FRM-92030", "internal error: no registry entry for handleClassId={0}"},
    {"FRM-92040", "internal error: cannot find Java class"},
    {"FRM-92050", "fatal error: cannot connect to the server: {0}:{1,number,#######}"},
    {"FRM-92052", "fatal error: cannot connect to the server at URL {0}"},
    {"FRM-92054", "error while terminating single sign-on session with URL {0}"},
    {"FRM-92055", "error reading cookies while terminating single sign-on session"},
    {"FRM-92056", "error reading cookies while checking life of single sign-on session"},
    {"FRM-92060", "fatal error: cannot connect to the server:\nbad machine specification: {0}:{1,number,#######}"},
    {"FRM-92062", "fatal error: cannot connect to the server:\nbad URL specification: {0}"},
    {"FRM-92070", "internal error: cannot instantiate Java class"},
    {"FRM-92080", "fatal error: cannot execute command: {0} {1}.\nfull details: {2}"},
    {"FRM-92089", "unexpected fatal error while initializing the applet's user interface"},
    {"FRM-92090", "unexpected fatal error in client-side Java code during startup"},
    {"FRM-92091", "unexpected fatal error in client-side Java code"},
    {"FRM-92102", "A network error or server failure has occurred.\nThe Forms client has attempted to reestablish its connection to the Server {0} time(s) without success.\nYou will need to restart your application."},
    {"FRM-92103", "A network error or server failure has occurred.\nYou will need to restart your application."},
    {"FRM-92104", "A network error or server failure has occurred.\nThe request was sent to the wrong application server (not the one which created the session).\nThe Forms client has attempted to migrate the session {0} time(s) without success.\nYou will need to restart your application."},
    {"FRM-92110", "New passwords do not match.  They must be identical.  Password change failed."},
    {"FRM-92120", "Fatal error: registry file {0} is missing."},
    {"FRM-92130", "JavaScript execution is disabled in an Oracle Forms Standalone Application."},
    {"FRM-92135", "No source file specified for Play_Audio."},
    {"FRM-92136", "Illegal URL format used in media file name {0}."},
    {"FRM-92137", "Unsupported protocol specified for Play_Audio {0}."},
    {"FRM-92138", "Malformed URL used in Play_Audio {0}."},
    {"FRM-92140", "Media Error - {0} MEDIA_CORRUPTED"},
    {"FRM-92141", "Media Error - {0} MEDIA_INACCESSIBLE"},
    {"FRM-92142", "Media Error - {0} MEDIA_UNAVAILABLE"},
    {"FRM-92143", "Media Error - MEDIA_UNSPECIFIED"},
    {"FRM-92144", "Media Error - {0} MEDIA_UNSUPPORTED"},
    {"FRM-92145", "Media Error - OPERATION_UNSUPPORTED"},
    {"FRM-92146", "Media Error - PLAYBACK_ERROR"},
    {"FRM-92147", "Media Error - PLAYBACK_HALTED"},
    {"FRM-92148", "Media Error - {0} UNKNOWN"},
    {"FRM-92150", "Fatal error: web client version is too new."},
    {"FRM-92160", "Fatal error: web client version is too old."},
    {"FRM-92170", "JavaScript execution is disabled during Java Web Start session."},
    {"FRM-92180", "Fatal error: JavaScript is unable to obtain the server URL.\nThis can occur if legacy_lifecycle=true and JavaScript has been disabled.\nIf so, you will need to reenable JavaScript, restart the browser, and restart your application."},
    {"FRM-92190", "JavaScript is unable to evaluate expression."},
    {"FRM-92192", "Target {0} for JavaScript evaluation does not exist."},
    {"FRM-92193", "error executing JavaScript while terminating single sign-on session"},
    {"FRM-92210", "invalid value {0} for lookAndFeel applet parameter.  Defaulting to {1}."},
    {"FRM-92211", "invalid value {0} for colorScheme applet parameter.  Forms will use the default colorScheme for the specified lookAndFeel."},
    {"FRM-92212", "unable to process {0} required for custom color scheme. Forms will not use custom color scheme."},
    {"FRM-92213", "color parameter {0} not defined in {1}. Forms will not use custom color scheme."},
    {"FRM-92214", "invalid value for color parameter {0}. Forms will not use custom color scheme."},
    {"FRM-92220", "access to system clipboard denied"},
    {"FRM-92290", "HTTP response code {0} received when attempting to download archive file"},
    {"FRM-92291", "The Java version of this machine does not match the one required by the server. Install the required Java version from {0}"},
    {"FRM-92292", "The value of fsalJavaVersion given by the server is not a valid Java version."},
    {"FRM-92293", "The Java version of this machine does not match the one required by the server."},
    {"FRM-92410", "EndUserMonitoring initialization has failed.\nVerify that {0} (specified by the applet parameter {1}) is a valid URL."},
    {"FRM-92411", "EndUserMonitoring has failed, and will be disabled."},
    {"FRM-92412", "failure to send EndUserMonitoring data"},
    {"FRM-92420", "could not find listener class {0}"},
    {"FRM-92421", "could not instantiate listener class {0}"},
    {"FRM-92422", "could not initialize listener class {0}"},
    {"FRM-92430", "warning: invalid value {0} ignored for parameter {1} -  defaulting to {2}"},
    {"FRM-92431", "warning: heartbeat or maxeventwait parameter value is less than 250ms"},
    {"FRM-92440", "Thread {0} has been interrupted while waiting for a message from the server."},
    {"FRM-92450", "Thread {0} has been interrupted while waiting for a dialog to appear."},
    {"FRM-92460", "Thread {0} has been interrupted while waiting for the LOV data fetching thread to die."},
    {"FRM-92470", "unable to load image {0} for image item"},
    {"FRM-92471", "unable to load image {0} for iconic button item"},
    {"FRM-92480", "Property {0}: specified value has caused {1}."},
    {"FRM-92490", "Unable to fetch applet parameters from server."},
    {"FRM-92491", "Unable to fetch archive file from server."},
    {"FRM-92492", "Received error code from server. The following response is being output for the diagnostic purposes:"},
    {"FRM-92493", "Cannot open URL, java.awt.Desktop is not supported on this platform."},
    {"FRM-92494", "Warning: Invalid timeout value. Continuing with default timeout value of {0} milliseconds."},
    {"FRM-92495", "Warning: Ignoring invalid archive URL {0}."},
    {"FRM-92496", "error while generating checksum of Oracle Forms Standalone Launcher file"},
    {"FRM-92497", "HTTP response code {0} received when requesting the applet parameters from the server"},
    {"FRM-92498", "Warning: Invalid value for -showDetails. It must be a number."},
    {"FRM-92499", "Warning: Unknown parameter {0} ignored."},
    {"FRM-92501", "There is no active WebSocket session"},
    {"FRM-92502", "An instance of WebSocket server is already running"},
    {"FRM-92503", "Port number {0} is in use. Please try a different port number."},
    {"FRM-92504", "A WebSocket session already exists"},
    {"FRM-92505", "Unable to initiate a WebSocket client session"},
    {"FRM-92506", "Given port number {0} is invalid. Using default port number {1}"},
    {"FRM-92507", "WebSocket server is not running."},
    {"FRM-92508", "error while downloading the new launcher"},
    {"FRM-92509", "error while starting the new launcher"},
    {"FRM-92510", "error while preparing the text of the update dialog"},
    {"FRM-92511", "The certificate of {0} is not trusted.\nSubject: {1}\nIssuer: {2}\nValid from {3} to {4}\nSHA-256 fingerprint: {5}\nDo you want to trust this certificate and store it in the trust store of the launcher?"},
    {"FRM-92512", "The certificate of {0} has been stored in the trust store of the launcher {1}."},
    {"FRM-92513", "The names {0} in the certificate of the server do not match the host name {1}.\nDo you want to continue?"},
    {"FRM-92514", "There is no cache directory {0} to clear."},
    {"FRM-92515", "Enter the current password of the trust store of the launcher: "},
    {"FRM-92516", "Enter the new password: "},
    {"FRM-92517", "Enter the new password again: "},
    {"FRM-92518", "Warning: the new network API stays in use, because HTTP/2 needs it."},
    {"FRM-92519", "Warning: HTTP/2 could not be set as requested."},
    {"FRM-92520", "The password of the trust store of the launcher {0} has been changed."},
    {"FRM-92521", "A console is needed to change the password of the trust store of the launcher."},
    {"FRM-92522", "forcing use of the native HTTP implementation"},
    {"FRM-92523", "forcing use of the Forms HTTP(S) implementation"},
    {"FRM-92524", "Security warning"},
    {"FRM-92530", "error closing socket: {0}"},
    {"FRM-92540", "reallocating output buffer for native HTTP implementation"},
    {"FRM-92550", "negative content-length on a response to a GET to URL {0}"},
    {"FRM-92551", "negative response ({0}) to a read on behalf of a GET to URL {1}"},
    {"FRM-92572", "Forms HTTP connect has failed - giving up after {0} attempts."},
    {"FRM-92574", "Forms HTTP read has failed: {0}"},
    {"FRM-92575", "Warning: the host name verification is bypassed for host {0}."},
    {"FRM-92576", "Warning: the host name verification of the new network API is disabled."},
    {"FRM-92700", "Warning: Entering % to see all values may take a very long time. Entering criteria that can be used to reduce the list may be significantly faster."},
    {"FRM-92713", "OK"},
    {"FRM-92714", "Cancel"},
    {"FRM-92742", "Launcher update"},
    {"FRM-92743", "A new version of the launcher is available."},
    {"FRM-92744", "The launcher must be updated before the application can run."},
    {"FRM-92745", "Press OK to download the new launcher, replace frmsal.jar in the current directory and restart it. Press Cancel to exit."},
    {"FRM-92746", "The launcher will restart after the update."},
    {"FRM-92802", "Reconnecting (try {0} of {1})..."},
    {"FRM-92804", "Migrating session (try {0} of {1})..."},
    {"FRM-92810", "Forms Session ID is {0}"},
    {"FRM-92812", "Forms Applet version is {0}"},
    {"FRM-92816", "The connection mode is {0}."},
    {"FRM-92818", "The proxy host is {0}, and the proxy port is {1}."},
    {"FRM-92820", "Native HTTP implementation is being used for the connection."},
    {"FRM-92850", "Updating the launcher..."},
    {"FRM-92851", "The launcher has been updated. Restarting it..."},
    {"FRM-92852", "Starting the launcher updater..."},
    {"FRM-92853", "Downloading the new launcher..."},
    {"FRM-92854", "Saving the new launcher to {0}"},
    {"FRM-92860", "Java version {0}"},
    {"FRM-92861", "Connecting to {0} over HTTPS"},
    {"FRM-92870", "Forms HTTP connect succeeded after {0} unsuccessful attempts."},
    {"FRM-92876", "Only the Java trust store is used for server certificates."},
    {"FRM-92877", "The fsal protocol is taken as http."},
    {"FRM-92878", "The fsals protocol is taken as https."},
    {"FRM-92880", "WebSocket server is started at {0}:{1}"},
    {"FRM-92881", "WebSocket server has stopped."},
    {"FRM-92883", "WebSocket client is connecting to {0}:{1}."},
    {"FRM-92884", "Closed the WebSocket session successfully."},
    {"FRM-92885", "Forms WebSocket session ID is {0}"},
    {"FRM-92886", "Forms WebSocketJSI bean is initialized."},
    {"FRM-92887", "Forms WebSocketJSI session timeout occurred at {0}"},
    {"FRM-92888", "Forms WebSocketJSI server timeout occurred at {0}"},
    {"FRM-92889", "The cache directory {0} has been cleared."},
    {"FRM-92890", "Usage: java -jar {0}.jar -url <Forms url> -t <timeout in milliseconds>\n" +
    		      "    -url is a mandatory parameter and takes fully qualified Forms URL.\n" +
                  "    -t is an optional parameter and takes the connection timeout value in milliseconds. Default timeout value is 60000 milliseconds.\n" +
                  "Eg: java -jar {0}.jar -url \"http://www.example.com:9001/forms/frmservlet?form=example&config=standaloneapp\" -t 10000"},
    {"FRM-92891", "Inspecting archive files in cache directory {0}"},
    {"FRM-92892", "Oracle Forms Standalone Application Launcher Version {0}"},
    {"FRM-92893", "Copyright(c) 2014, 2018, Oracle and/or its affiliates. All rights reserved."},
    {"FRM-92894", "Configuration received from the server:"},
    {"FRM-92895", "Downloading archive files to cache directory {0}"},
    {"FRM-92896", "Using cached archive file {0} from cache subdirectory {1}"},
    {"FRM-92897", "Downloading archive file {0} to cache subdirectory {1}"},
    {"FRM-92898", "The server sent an empty reply."},
    {"FRM-99999", "Error {0} occurred. See the release notes file (relnotes) for information about this error."},
  };

  /**
   * ResourceBundle.getBundle creates the bundle by reflection, which needs this public constructor
   * with no arguments.
   */
  public ErrorMessageBundle()
  {
  }

  /**
   * ListResourceBundle calls this when it first builds its lookup table.
   */
  protected Object[][] getContents()
  {
    // Returns the shared static array itself, so all instances read the same rows.
    return sMessageStrings;
  }
}
