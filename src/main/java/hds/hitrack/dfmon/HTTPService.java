/*
 * Runs a small web interface on a pool of worker threads that all accept connections on one shared
 * static server socket, which is plain TCP or TLS depending on configuration. For each connection,
 * receive reads the request line and headers into a parameter table, plus a body sized by
 * Content-Length if one is sent. processRequest then checks the logon cookie against SessionId and
 * turns requests without a session into the logon page. It then either hands the request to a Cgi
 * handler or serves a file from the document root, with .jlml pages run through FileJLfilter.
 * Per-connection state (socket, reader, writer, params, formTexts, session, user) lives in
 * instance fields, and handlers read parameters and write output back through this object.
 * initialise must run first, because each constructor starts its thread at once and run uses the
 * static socket.
 */
package hds.hitrack.dfmon;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Daemon Thread to provide web based access for DFM
 *
 *
 * WARNING - RE-USE OF THREAD AND HTTPSERVICE OBJECT POSES PROBLEMS
 *            IF ACCESS TO THREAD IS OBTAINED BY TWO OR MORE SOURCES
 *            AND IF THAT ACCESS MAY SUSPEND THE THREAD
 *
 *            ALL PUBLIC METHODS AND THE RUN() METHOD ARE CANDIDATES
 *            FOR PROBLEM
 */

final class HTTPService implements Restartable {
    
    private static final int logIdBase = 23000;
    
    /**
     * Shared by every worker thread, and SimpleDateFormat is not thread-safe, so each use here
     * locks on it; initialise sets its zone to GMT so headers show GMT times.
     */
    private static final SimpleDateFormat httpDateFormat =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zz");
    
    /**
     * Cookie name that carries the logon session id
     */
    static final String accessCookie = "Maryland";
    
    /**
     * Configured from HTMLservicePort; used both to open the listening socket and to build the
     * local URI.
     */
    private static int port;
    
    /**
     * One listening socket for the whole pool; each worker blocks in accept on it, so concurrent
     * connections are shared out across the threads.
     */
    private static ServerSocket serverSocket;
    
    /**
     * Holds the worker objects made by initialise, one per configured parallel thread.
     */
    private static Vector services;
    
    /**
     * An empty or null bindAddress makes bindInetAddress return null, so the socket listens on all
     * local addresses; docRoot is the directory that files and .jlml pages are read from.
     */
    private static String bindAddress, docRoot = null;
    
    /**
     * Reset at the start of each request and set by responseForm, so a handler can tell whether a
     * form page has already been written.
     */
    private boolean responseSent;
    
    /**
     * Filled from the request line by receive; processRequest may later rewrite requestUrl and
     * httpMethod before dispatch.
     */
    private String requestLine, httpMethod, requestUrl, httpVersion, threadName;
    
    /**
     * Text slots passed to FileJLfilter; run replaces this array with a 10-slot one and clears its
     * entries for each connection.
     */
    private String[] formTexts; // form section text from text entry fields
    
    private InetAddress clientAddress;
    
    /**
     * Holds both request headers and decoded query or body parameters, all under upper-cased keys
     * in one table; run clears it for each connection, and a later entry with the same key
     * replaces an earlier one.
     */
    private Hashtable params;
    
    private Thread thread;
    
    /**
     * Only used when debug level 4 is on, to collect sent fragments until a whole line can be
     * logged.
     */
    private StringBuffer sendLog;
    
    private BufferedReader reader;
    
    private PrintWriter writer;
    
    private Socket socket;
    
    /**
     * Looked up from the access cookie for each request; null when the client has no live logon
     * session, in which case user stays null too.
     */
    private SessionId session;
    
    private SecurityLogonUser user;
    
    //======================================================================
    // private constructor
    //======================================================================
    
    private HTTPService (String name) {
        // Called only by initialise; start at the end launches run straight away, so the fields
        // run relies on must be set before it.
        threadName = name;
        params = new Hashtable(20, 0.75F);
        formTexts = new String[6];
        sendLog = new StringBuffer(80);
        start();
    }
    
    //======================================================================
    /**
     * Maps a CGI URL to the CGI handler that serves it
     * @return the CGI or null
     */
    
    private Cgi getCgi(String URL) {
        // Matches the path exactly and case-sensitively, after any query has been removed; both
        // "/CGI-ADD" and "/CGI-DELMOD" map to the same handler class, and each call builds a new
        // handler bound to this request's service object.
        if (URL.startsWith("/CGI") == false)
            return null;
        if (URL.equals("/CGI-ABOUT"))
            return new CGI_About(this);
        if (URL.equals("/CGI-ADD"))
            return new CGI_ActDelMod(this);
        if (URL.equals("/CGI-ADICDISPLAY"))
            return new CGI_AdicDisplay(this);
        if (URL.equals("/CGI-ARCHIVASDISPLAY"))
            return new CGI_ArchivasDisplay(this);
        if (URL.equals("/CGI-BASECFG"))
            return new CGI_BaseCfg(this);
        if (URL.equals("/CGI-BROCADEDISPLAY"))
            return new CGI_BrocadeDisplay(this);
        if (URL.equals("/CGI-C2NAS"))
            return new CGI_DsC2nasDisplay(this);
        if (URL.equals("/CGI-CALLHOMEHISTORY"))
            return new CGI_CallHomeHistory(this);
        if (URL.equals("/CGI-CISCODISPLAY"))
            return new CGI_CiscoDisplay(this);
        if (URL.equals("/CGI-DEBUG"))
            return new CGI_Debug(this);
        if (URL.equals(("/CGI-DELMOD")))
            return new CGI_ActDelMod(this);
        if (URL.equals("/CGI-DEVDETAIL"))
            return new CGI_DevDetail(this);
        if (URL.equals("/CGI-DEVSOFTDETAIL"))
            return new CGI_DevSoftDetail(this);
        if (URL.equals("/CGI-DF800DISPLAY"))
            return new CGI_DF800display(this);
        if (URL.equals("/CGI-DFSIMPLETRACE"))
            return new CGI_DFSimpleTrace(this);
        if (URL.equals("/CGI-FCDISPLAY"))
            return new CGI_FcDisplay(this);
        if (URL.equals("/CGI-LOGON"))
            return new CGI_Logon(this);
        if (URL.equals("/CGI-MCDDISPLAY"))
            return new CGI_McdDisplay(this);
        if (URL.equals("/CGI-MCDEOSDISPLAY"))
            return new CGI_MEODisplay(this);
        if (URL.equals("/CGI-MCDNISHANDISPLAY"))
            return new CGI_McdNishanDisplay(this);
        if (URL.equals("/CGI-MENUHEAD"))
            return new CGI_MenuHead(this);
        if (URL.equals("/CGI-NADISPLAY"))
            return new CGI_NaDisplay(this);
        if (URL.equals("/CGI-RUNSCRIPT"))
            return new CGI_RunScript(this);
        if (URL.equals("/CGI-SCRIPTINDEX"))
            return new CGI_ScriptIndex(this);
        if (URL.equals("/CGI-SCRIPTOUT"))
            return new CGI_ScriptOut(this);
        if (URL.equals("/CGI-SHOWLAYOUTS"))
            return new CGI_ShowLayouts(this);
        if (URL.equals("/CGI-SUMMARY"))
            return new CGI_Summary(this);
        if (URL.equals("/CGI-TESTEMAIL"))
            return new CGI_TestEmail(this);
        if (URL.equals("/CGI-TIMEZONE"))
            return new CGI_TimeZone(this);
        if (URL.equals("/CGI-TITANDISPLAY"))
            return new CGI_TitanDisplay(this);
        if (URL.equals("/CGI-USERMANAGE"))
            return new CGI_UserManage(this);
        return null;
    }
    
    /**
     * Records an activity label for a few known page names; session is only used when a name
     * matches, so other pages requested without a session return before touching it.
     */
    private void setActionFromPage(String page) {
        String action = null;
        if (page.equals("addBase.jlml")) {
            action = "Add Device (base)";
        } else if (page.equals("addDFDevice.jlml")) {
            action = "Add DF Storage Device";
        } else if (page.equals("addFibre.jlml")) {
            action = "Add Fibre Device";
        } else if (page.equals("baseCfg.jlml")) {
            action = "Configuration";
        } else if (page.startsWith("ModDel")) {
            action = "Device Management";
        }
        if (action == null)
            return;
        session.setAction(action);
    }
    
    //======================================================================
    
    public boolean checkForRestart() {
        // True once the worker thread has finished, for example after six accept failures in a row
        // or a terminate exception in run, so the caller can start it again.
        return (thread.isAlive() == false);
    }
    
    /**
     * process the message body from the client
     */
    
    private void processRequest() {
        
        String action = "";
        String cookie = null;
        // Reset for every request, because the same object serves one connection after another.
        responseSent = false;
        Cgi cgi = null;
        
        // skip logging requests for style sheets and images
        if (!(requestUrl.endsWith(".css") || requestUrl.endsWith(".gif"))) {
            // Logged with the raw URL, before any query split or rewrite to the logon page.
            LogEntry.add(23119, "reqCmd(" + httpMethod +
                    ") URL(" + requestUrl + ')');
        }
        
        /*
         * Verify that this client has a logon session that have not timed out
         * A session is created by CGI-LOGON
         */
        
        user = null;
        // getCookie reads the COOKIE header that receive has already stored in params, so headers
        // must be parsed before this point.
        session = SessionId.getByCookie(getCookie(accessCookie));
        if (session == null) {
            // this user does not have a cookie, send that one image and
            // style sheet, always send and always cache so make the request
            // minimal for unauthorised requests
            int qIndex = requestUrl.indexOf('?');
            // The path without its query is used only for the .pl test, so "/x.pl?a=1" still
            // passes, while the other three names must match the whole URL exactly.
            String path = qIndex >= 0 ? requestUrl.substring(0, qIndex) : requestUrl;
            // Example: with no session, "GET /CGI-SUMMARY" becomes "GET /CGI-LOGON", while
            // "/dfStyle.css" is served as asked.
            if (!(requestUrl.equals("/hdslogo.gif")
            || requestUrl.equals("/dfStyle.css")
            || requestUrl.equals("/CGI-LOGON")
            || path.endsWith(".pl"))) {
                // any other request is turned into the logon page
                requestUrl = "/CGI-LOGON";
                // Forcing GET sends a rejected POST down the GET branch to the logon handler
                // rather than to the 404 branch.
                httpMethod = "GET";
            }
        } else {
            user = session.getUser();
        }
        
        // if URL is empty then assume the user wants device summary
        
        if (requestUrl.length() < 1 || requestUrl.equals("/"))
            requestUrl = "/CGI-SUMMARY";
        
        // decide whether to return a page or a file
        
        if (httpMethod.equals("GET")) {
            // if URL contains parameters then capture them
            int qPoint;
            // Index must be above 0, so a URL whose first character is '?' is left whole; example
            // "/CGI-DEVDETAIL?id=3" becomes path "/CGI-DEVDETAIL" with parameter ID set to "3".
            if ((qPoint = requestUrl.indexOf('?')) > 0) {
                String s = requestUrl.substring(qPoint + 1);
                requestUrl = requestUrl.substring(0, qPoint);
                parseParams(s);
            }
            cgi = getCgi(requestUrl);
            if (cgi == null) {
                // Any GET path that is not a known CGI is treated as a file under docRoot.
                sendFile(requestUrl);
            }
        } else {
            // Other methods such as POST can only reach CGI handlers; their body parameters were
            // already decoded by receive.
            cgi = getCgi(requestUrl);
            if (cgi == null) {
                send404(requestUrl);
            }
        }
        
        if (cgi != null) {
            // Records the handler's command as the session's current action before the handler
            // runs.
            if (session != null) session.setAction(cgi.getCommand());
            cgi.process();
        }
        
        // The writer buffers all response text, so this flush is what sends it before the socket
        // is closed; run closes the socket again afterwards.
        try {
            writer.flush();
            socket.close();
            if (Config.debug(4))
                LogEntry.add(23436, "Disconnecting");
        } catch (InterruptedIOException ie) {
            // Turns an interrupt into the terminate exception that run catches to end the thread
            // quietly.
            throw new MonitorThreadTerminateException(true);
        } catch (IOException ex) {
            LogEntry.add(23622, "FAILED TO DISCONNECT - " + ex);
        }
        
    }
    
    //======================================================================
    
    private void parseParams(String s) {
        // Decodes form-encoded text such as a query string or POST body into params.
        StringBuffer pName = new StringBuffer();
        StringBuffer pValue = new StringBuffer();
        
        // st is 1 while reading a name and 2 after '=' while reading the value.
        int st = 1;
        int i = 0;
        String hex = "0123456789ABCDEF";
        
        if (Config.debug(4))
            LogEntry.add(23428, s);
        
        /*
         * extract parameters from the posted data
         */
        
        try {
            // Example: "a%41=x+y&b" stores AA="x y", then stores B with an empty value when the
            // loop ends.
            while (i < s.length()) {
                char c = s.charAt(i++);
                switch (c) {
                  case '=':
                    st = 2;
                    break;
                  case '%':
                    // hex encoded character follows
                    char hc = (char) Integer.parseInt(s.substring(i, i + 2), 16);
                    // Skips the two hex digits; each %XX gives one char, so multi-byte UTF-8
                    // sequences become separate chars, and a '%' too near the end throws and is
                    // logged below, keeping pairs already stored.
                    i += 2;
                    if (st == 1) pName.append(hc);
                    else pValue.append(hc);
                    break;
                  case '+':
                    // means spaces
                    if (st == 1) pName.append(' ');
                    else pValue.append(' ');
                    break;
                  case '&':
                    // end of one parameter, store it
                    st = 1;
                    // Names are upper-cased so getParam lookups ignore case; a repeated name keeps
                    // its last value.
                    params.put(pName.toString().toUpperCase(), pValue.toString());
                    if (Config.debug(4)) {
                        LogEntry.add(23425, "pName: " +
                                pName.toString().toUpperCase() +
                                "   pValue: " + pValue.toString());
                    }
                    // Cleared so the next pair starts empty.
                    pName.setLength(0);
                    pValue.setLength(0);
                    break;
                  default:
                    if (st == 1) pName.append(c);
                    else pValue.append(c);
                    break;
                }
            }
            // Stores the final pair, which has no trailing '&'; an empty input stores an empty
            // name with an empty value.
            params.put(pName.toString().toUpperCase(), pValue.toString());
            if (Config.debug(4)) {
                LogEntry.add(23425, "pName: " +
                        pName.toString().toUpperCase() + "   pValue: " +
                        pValue.toString());
            }
        } catch (Exception ex) {
            // allow interruption to kill thread
            String className = ex.getClass().getName();
            // Matched by exact class name so an interrupt ends the thread rather than being logged
            // as a decode failure.
            if ("java.io.InterruptedIOException".equals(className) ||
                    "java.lang.InterruptedException".equals(className)) {
                throw new MonitorThreadTerminateException(true);
            }
            LogEntry.add(23608, "PARAMETER DECODE FAILED - " + ex);
        }
        
    }
    
    //======================================================================
    
    static String encode(String str) {
        // convert all HTML markup and other characters
        // that cause problem into some other rendering
        
        final String xCharacters = "<>&";
        // Replaces '<', '>' and '&' with numeric character references; for example "a<b" becomes
        // "a&#60;b", and all other characters are copied as they are.
        StringBuffer sb = new StringBuffer(str.length() + 100);
        char c;
        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            if (xCharacters.indexOf(c) <0)
                sb.append(c);
            else {
                sb.append('&');
                sb.append('#');
                sb.append((int)c);
                sb.append(';');
            }
        }
        return sb.toString();
    }
    
    String getClientAddress() {
        // getHostName may do a reverse DNS lookup, and it gives the textual IP address when none
        // is found.
        return clientAddress.getHostName();
    }
    
    /**
     * Splits the COOKIE header on ';' and then each pair on '='; the name is matched ignoring case
     * and the first match wins, so "a=1; Maryland=xyz" gives "xyz" for the access cookie.
     */
    private String getCookie(String name) {
        String hn = null;
        StringTokenizer st3 = null;
        
        // get the cookie header value
        
        String s = getParam("COOKIE");
        if (s == null)
            return null;
        
        // locate the required cookie value, and return it
        
        StringTokenizer st = new StringTokenizer(s, ";");
        while (st.hasMoreElements()) {
            st3 = new StringTokenizer(st.nextToken().trim(), "=");
            // Pairs that do not split into exactly two tokens are skipped, such as a value that
            // contains '=' or a pair with an empty value.
            if (st3.countTokens() != 2)
                continue;
            hn = st3.nextToken();
            s = st3.nextToken();
            if (Config.debug(4))
                LogEntry.add(23429, "getCookie: " + hn + "=" + s);
            if (hn.equalsIgnoreCase(name))
                return s;
        }
        return null;
    }
    
    String getHttpCmd() {
        return httpMethod;
    }
    
    static String getLocalURI() {
        // Generates an http: URI that points to this host
        
        try {
            return "http://" + InetAddress.getLocalHost().getHostName() +
                    ':' + port + '/';
        } catch (UnknownHostException ex) {
            LogEntry.add(23737, "FAILED TO GET LOCAL HOST ADDRESS - " + ex);
            return "http://" + serverSocket.getInetAddress().getHostName() +
                    ':' + port + '/';
        }
    }
    
    /**
     * One lookup serves both headers and parameters, since receive and parseParams store both in
     * params under upper-cased keys; the value is trimmed and null means absent.
     */
    String getParam(String pName) {
        String s;
        pName = pName.toUpperCase();
        s = (String) params.get(pName);
        if (Config.debug(4))
            LogEntry.add(23416, "GetParam (" + pName + ") = " + s);
        if (s == null)
            return null;
        return s.trim();
    }
    
    /**
     * cue is the connection backlog passed to the server socket.
     */
    private static ServerSocket createServerSocket(int cue)
    {
        try {
            // The config name picks a SecurityList entry; an empty name gives a plain TCP socket.
            String keyStore = Config.getPString("HTTPsCertName", "");
            
            /*
             * If no name is specified in the config the
             * ss is a normal http Socket
             */
            
            if (keyStore.length() < 1)
                return new ServerSocket(port, cue, bindInetAddress());
            
            SecuritySSL ssl = null;
            
            // use the keyStore name to get the KeyStore definition:
            SecurityInterface si = SecurityList.getInstance(keyStore);
            // Only an entry of type 7 is treated as an SSL key store definition.
            if (si == null)
                HitDFmon.fatal(23900, "No SecurityInterface matches name: "+
                        keyStore);
            else if (si.type() != 7)
                HitDFmon.fatal(23900, "SecurityInterface name "+ keyStore+
                        " is not a KeyStore");
            else
                ssl = (SecuritySSL)si; // convert to the right class
            
            // load the keystore definition
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(new FileInputStream(ssl.field(1)), // the name of the keystore file
                    ssl.field(2).toCharArray()); //  the password to unlock the keystore
            
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks,ssl.field(5).toCharArray()); // password to unlock the keystore entry
            
            // Server key managers only; the null trust managers and random source make JSSE use
            // its defaults.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(kmf.getKeyManagers(), null,null);
            
            ServerSocketFactory ssf = sc.getServerSocketFactory();
            LogEntry.add(23100, "Creating SSLl Server Socket");
            return((SSLServerSocket) ssf.createServerSocket(port, cue, bindInetAddress()));
            
        } catch (InterruptedIOException ie) {
            throw new MonitorThreadTerminateException(true);
        } catch (Exception e) {
            HitDFmon.fatal(23909, "HTTP SERVICE DAEMON FAILURE - " + e);
            return null;
        }
        
    }
    
    private static InetAddress bindInetAddress() throws UnknownHostException
    {
        // A null result makes the ServerSocket constructors listen on all local addresses.
        if (bindAddress == null || bindAddress.length() < 1)
            return null;
        return InetAddress.getByName(bindAddress);
    }
    
    SessionId getSession()
    {
        return session;
    }
    
    SecurityLogonUser getUser()
    {
        return user;
    }
    
    String pget(String pName)
    {
        return getParam(pName);
    }
    
    /**
     * Returns every key that starts with the upper-cased prefix; for example "SEL" matches "SEL1"
     * and "SEL2", in Hashtable order rather than request order. Headers are in the same table, and
     * null, not an empty array, means no match.
     */
    String[] pSearch(String pName)
    {
        Vector v = null;
        pName = pName.toUpperCase();
        Enumeration en = params.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            if (key.startsWith(pName)) {
                if (v == null)
                    v = new Vector(2);
                v.addElement(key);
            }
        }
        if (v == null)
            return null;
        return (String[]) v.toArray(new String[v.size()]);
    }
    
    private String formatDate(Date date) {
        // Locks the shared formatter because several worker threads may format at once.
        synchronized (httpDateFormat) {
            return httpDateFormat.format(date);
        }
    }
    
    static void initialise() {
        final int defaultOfferDepth = 3;
        final int defaultParallel = 3;
        // Gives thread names such as "HT01", "HT02" for workers numbered from 1.
        DecimalFormat threadNameFormat = new DecimalFormat("HT00");
        TimeZone tz = TimeZone.getTimeZone("GMT");
        httpDateFormat.setTimeZone(tz);
        int cue, number;
        try {
            // Port and bind address have no defaults here; backlog and thread count default to 3,
            // and docRoot defaults to "Documents".
            port = Config.getPint("HTMLservicePort");
            bindAddress = Config.getPString("HTMLserviceIP");
            cue = Config.getPint("HTMLofferDepth", defaultOfferDepth);
            number = Config.getPint("HTMLparallel", defaultParallel);
            docRoot = Config.getPString("HTMLdocRoot", "Documents");
            bindAddress = bindAddress.trim();
            // The socket must exist before any worker is built, because each constructor starts a
            // thread that calls accept on it at once.
            serverSocket = createServerSocket(cue);
            LogEntry.add(23101, "Offered HTML Service on TCP port " + port);
            services = new Vector(number);
            for (int i = 0; i < number; ++i)
                services.addElement(
                        new HTTPService(threadNameFormat.format(i + 1)));
        } catch (DF_Exception e) {
            HitDFmon.fatal(23909, "HTTP SERVICE DAEMON FAILURE - " + e);
        }
    }
    
    //======================================================================
    
    boolean isResponseSent() {
        return responseSent;
    }
    
    /**
     * The leading newline in the first send supplies the blank line that ends the header block
     * written by responseCode; the file name is encoded so it shows as text rather than markup.
     */
    private void send404(String fileName) {
        LogEntry.add(638, "URL not available: " + fileName);
        responseCode(404);
        send("\n<html><head>\n<title>Hi-Track Monitor:");
        send("404");
        send("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");
        send("<h2>404 - Resource Not Found</h2>\n");
        send("<p>The URL '");
        send(hds.hitrack.dfmon.HTTPService.encode(fileName));
        send("' could not be found on the this server</p>\n");
        send("<p><a href=\"CGI-SUMMARY\">Display the Device Summary Page</a></p>\n");
        send("<hr></body></html>");
    }
    
    //======================================================================
    
    private void sendFile(String fileName) {
        FileJLfilter lfilter;
        BufferedOutputStream bos;
        FileInputStream fin = null;
        File file;
        Date fileDate;
        boolean sent = false;
        
        // Sets a page-based activity label first; .jlml pages then overwrite it below.
        setActionFromPage(fileName);
        
        try {
            // ignore requests for file names starting with . or containing ..
            // this sort of request could cause problems outside the Documents
            // directory
            
            if (fileName.startsWith(".") || fileName.indexOf("..") >= 0)
                fileName = new String("IllegalReference");
            // Example: docRoot "Documents" and "/main.html" give "Documents//main.html", with '/'
            // then turned into the platform separator.
            String fn = docRoot + "/" + fileName;
            fn = fn.replace('/', File.separatorChar);
            if (Config.debug(4))
                LogEntry.add(23423, "FullName = " + fn);
            file = new File(fn);
            // lastModified is 0 for a file that does not exist; the date is only used once
            // existence is confirmed.
            fileDate = new Date(file.lastModified());
            if (file.exists()) {
                // .jlml pages are run through FileJLfilter and their output is sent instead of the
                // raw file.
                if (fn.endsWith(".jlml")) {
                    // this file type is not sent, it is processed
                    StringBuffer sb = new StringBuffer(40);
                    char c;
                    // Builds a label from the file name: '/' is skipped, the first letter is
                    // upper-cased, a space goes before each later capital, and it stops at '.', so
                    // "/addBase.jlml" gives "Add Base".
                    for (int j = 0; j < fileName.length(); ++j) {
                        c = fileName.charAt(j);
                        if (c == '/')
                            continue;
                        if (c == '.')
                            break;
                        if (sb.length() == 0 && c >= 'a' && c <= 'z')
                            c -= ' ';
                        if (sb.length() > 0 && c >= 'A' && c <= 'Z')
                            sb.append(' ');
                        sb.append(c);
                    }
                    if (session != null)
                        session.setAction(sb.toString());
                    // A filter that fails to build is logged and answered with a 404 page.
                    lfilter = null;
                    try {
                        lfilter = new FileJLfilter(file, this, formTexts, params);
                    } catch (Exception e) {
                        LogEntry.add(23639, "FILEFILTER FAILED: " + e);
                    }
                    if (lfilter == null) {
                        send404(fileName);
                        return;
                    }
                    responseCode(200);
                    // Ends the headers with no Content-Length, because the filter output length is
                    // not known; the closed connection marks the end of the body.
                    send("\r\n");
                    lfilter.process();
                    sent = true;
                }
                // allow the browser to use its cache (file hasn't changed)
                if (sent == false) {
                    // Header keys were stored upper-cased by receive, hence the upper-case name.
                    String sinceDateString =
                            (String) params.get("IF-MODIFIED-SINCE");
                    if (sinceDateString != null) {
                        try {
                            Date sinceDate;
                            synchronized (httpDateFormat) {
                                // The browser's date must match the same "EEE, dd MMM yyyy
                                // HH:mm:ss zz" pattern; a parse failure is caught below and the
                                // file is sent in full.
                                sinceDate = httpDateFormat.parse(sinceDateString);
                            }
                            if (sinceDate == null) {
                                LogEntry.add(23640, "NULL DATE");
                                sinceDate = new Date(0);
                                LogEntry.add(23641, "File Date: " +
                                        Util.date2String(fileDate, Util.displayTimestamp) +
                                        ", Browser String: '" + sinceDateString);
                            } else {
                                // When the file is not newer than the browser's copy, a 304 with
                                // no body is sent.
                                if (fileDate.before(sinceDate) ||
                                        fileDate.equals(sinceDate)) {
                                    responseCode(304);
                                    responseHeader("Last-Modified:", formatDate(fileDate));
                                    send("\r\n");
                                    sent = true;
                                    if  (Config.debug(4))
                                        LogEntry.add(23432, '(' + fileName +
                                                ") Use file cache in browser");
                                }
                            }
                        } catch (Exception e) {
                            // allow interruption to kill thread
                            String className = e.getClass().getName();
                            if ("java.io.InterruptedIOException".equals(className) ||
                                    "java.lang.InterruptedException".equals(className)) {
                                throw new MonitorThreadTerminateException(true);
                            }
                            LogEntry.add(23633, "FAILED TO CONVERT BROWSER DATE- " + e);
                        }
                    }
                }
                if (sent == false) {
                    // Full send: headers through the writer, then raw bytes straight to the socket
                    // stream.
                    responseCode(200);
                    responseHeader("Last-Modified:", formatDate(fileDate));
                    responseHeader("Content-Length:", Long.toString(file.length()));
                    // send CR/LF indicates the end of header data for client
                    writer.print("\r\n");
                    writer.flush();
                    fin = new FileInputStream(file);
                    bos = new BufferedOutputStream(socket.getOutputStream());
                    // Copies in 3000-byte chunks until read returns -1 at end of file.
                    byte[] buffer = new byte[3000];
                    int bytes = 0;
                    do {
                        bytes = fin.read(buffer, 0, buffer.length);
                        if (bytes > 0)
                            bos.write(buffer, 0, bytes);
                    } while (bytes > 0);
                    bos.flush();
                    fin.close();
                    sent = true;
                }
            } else {
                send404(fileName);
            }
        } catch (Exception ex) {
            String className = ex.getClass().getName();
            if ("java.io.InterruptedIOException".equals(className) ||
                    "java.lang.InterruptedException".equals(className)) {
                throw new MonitorThreadTerminateException(true);
            }
            // Any other failure is answered with a 404 page.
            send404(fileName);
            LogEntry.add(23634, "Cannot Supply File: " + ex);
        }
        // Closes the file on every path, including when an exception left it open.
        try {
            if (fin != null)
                fin.close();
        } catch (InterruptedIOException ie) {
            throw new MonitorThreadTerminateException(true);
        } catch (IOException ie) {}
    }
    
    //======================================================================
    
    void receive() {
        
        // state 1 reads the request line, 2 reads headers, and 6 means done and ready to process;
        // state 0 marks a bad request line, matches no case, so later lines are read and dropped
        // until the client closes, with no response.
        int state;
        state = 1;
        String s = "";
        while (state < 5) {
            try {
                // A null line means the client closed the connection, so nothing is processed.
                s = reader.readLine();
                if (s == null) {
                    LogEntry.add(23242, "Read Dsiconnect");
                    return;
                }
            } catch (InterruptedIOException ie) {
                throw new MonitorThreadTerminateException(true);
            } catch (IOException ex) {
                LogEntry.add(23643, "FAILED TO READ SOCKET - " + ex);
                return;
            }
            if (Config.debug(4))
                LogEntry.add(23444, "Received [" + state + "] " + s);
            switch (state) {
              case 1:
                // request line: method, URL and protocol version
                StringTokenizer st = new StringTokenizer(s);
                // Needs method, URL and version, so a bare "GET /" is rejected.
                if (st.countTokens() < 3) {
                    LogEntry.add(23614, "HTTP Client Function Error - " + s);
                    state = 0;
                    break;
                }
                // stores first header line for decoding
                httpMethod = st.nextToken();
                requestUrl = st.nextToken();
                httpVersion = st.nextToken();
                state = 2;
                break;
              case 2:
                // read MIME attribute headers to capture header data
                // values look like: "Content-Length"+ ": " +
                // "120" 
                String hn = null;
                // A line with no colon, or a colon at index 0 or 1, is taken as the blank line
                // that ends the headers.
                int pos = s.indexOf(':');
                if (pos < 2) { // ":" is not in the line
                    // pget upper-cases the name, so this finds the CONTENT-LENGTH header stored
                    // below; without one, such as a plain GET, the request is processed with
                    // headers only.
                    String scl = pget("Content-Length");
                    if (scl == null) {
                        // no length specified, no way to read more data
                        state = 6;
                        break;
                    }
                    // allocate an appropirate sized array for the input
                    char[] buffer = new char[Integer.parseInt(scl, 10)];
                    int got = 0;
                    // read the "expected" amount of data
                    try {
                        int n;
                        // read may return fewer chars than asked, so it loops until the buffer is
                        // full or the stream ends; got keeps the count actually read.
                        while (got < buffer.length
                                && (n = reader.read(buffer, got, buffer.length - got)) > 0)
                            got += n;
                    } catch (IOException ex) {
                        LogEntry.add(23645, "READ FAILED!" + ex);
                    }
                    String post = new String(buffer, 0, got);
                    /* For security reasons do not write these values out in
                     * clear on the logfile, this file could be taken out of
                     * the system
                     */
                    LogEntry.add(23146, "CGI Post: " + post.length() + " chars");
                    // Body parameters go into the same table as the headers.
                    parseParams(post);
                    state = 6;
                    break;
                }
                // Example: "Cookie: a=1" stores key COOKIE with value "a=1"; the value starts two
                // chars after the colon, which assumes one space.
                hn = s.substring(0, pos).toUpperCase();
                String hv = s.substring(pos + 2);
                params.put(hn.toUpperCase(), hv);
            }
        }
        // Only a request that reached the end of its headers gets a response.
        if (state > 5) processRequest();
    }
    
    /**
     * Writes the status line plus Server, Date and Connection headers; callers add more headers
     * and then the blank line. Example: 304 gives "HTTP/1.1 304 Not Modified".
     */
    void responseCode(int code) {
        String version = "HTTP/1.1";
        String reason = null;
        switch (code) {
          case 100:
            reason = "Continue";
            break;
          case 200:
            reason = "OK";
            break;
          case 304:
            reason = "Not Modified";
            break;
          case 404:
            reason = "Not Found";
            break;
          default:
            reason = "*unknown*";
            break;
        }
        send(version + ' ' + code + ' ' + reason + "\r\n");
        responseHeader("Server:", "HDS Hi-Track Server/1.1");
        responseHeader("Date:", formatDate(new Date()));
        responseHeader("Connection:", "Close");
    }
    
    /**
     * Marks the response as sent and serves name plus ".jlml" through the same path as a file
     * request.
     */
    void responseForm(String name) {
        LogEntry.add(23106, "responseForm: " + name);
        responseSent = true;
        sendFile(name+".jlml");
    }
    
    void responseForm(String name, String[] formData) {
        // formTexts now refers to the caller's array, so run later clears that array's entries
        // when the next connection arrives.
        formTexts = formData;
        responseForm(name);
    }
    
    /**
     * Adds the colon only when missing, so ("Server", "x") and ("Server:", "x") both write
     * "Server: x" followed by CRLF.
     */
    void responseHeader(String name, String value) {
        send(name);
        if (name.endsWith(":") == false)
            send(":");
        send(" ");
        send(value);
        send("\r\n");
    }
    
    /**
     * Called from start as the thread body
     * Accepts client connections and serves one request per connection
     */
    
    public void run() {
        // f counts accept or socket failures in a row; it is reset after each served connection,
        // and six in a row end the loop and the thread.
        int f = 0;
        try {
            LogEntry.add(23104, "Starting HTTP Service Thread");
            // register in case we need fatal shutdown later
            HitDFmon.INSTANCE.registerDaemonThread(this);
            formTexts = new String[10];
            while (f < 6) {
                try {
                    socket = serverSocket.accept();
                    // With linger on, close waits up to 3 seconds for unsent data to go out.
                    socket.setSoLinger(true, 3); // linger with 3 seconds allowed
                    // Reads with the platform default charset.
                    reader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream()));
                    writer = new PrintWriter(socket.getOutputStream());
                    clientAddress = socket.getInetAddress();
                    if (Config.debug(4))
                        LogEntry.add(23112, "HTTP Service Connection from " +
                                clientAddress);
                    // discard any previous form data values for this session
                    params.clear();
                    for (int j = 0; j < formTexts.length; ++j)
                        formTexts[j] = null;
                    receive(); // and respond
                    socket.close();
                    f = 0;
                } catch (InterruptedIOException ie) {
                    // Interrupts end the thread through the terminate exception caught below.
                    throw new MonitorThreadTerminateException(true);
                } catch (IOException ex) {
                    LogEntry.add(23605, "ACCEPT() FAILED, " + ex);
                    f++;
                }
            }
            LogEntry.add(23107, "Thread Ending!");
            
        } catch (MonitorThreadTerminateException termex) {
            // assume this is okay and terminate, and not alert the world
            /* nop */
        } catch (RuntimeException e) {
            // log to disk and exit
            new RecordStackAndExit(e);
        }
    }
    //======================================================================
    
    void send(String s) {
        if (Config.debug(4)) {
            sendLog.append(s);
            if (s.endsWith("\r\n") || s.endsWith("\n")) {
                int len = s.endsWith("\r\n") ? 2 : 1;
                LogEntry.add(23447, "Send: '" +
                        sendLog.substring(0, sendLog.length() - len) + "'");
                sendLog.setLength(0);
            }
        }
        // Text is buffered in the writer and only reaches the client on flush.
        writer.write(s);
    }
    
    //======================================================================
    
    void setResponseText(int fpos, String text) {
        // An index outside the current array is ignored; with the 10-slot array from run, index 10
        // is dropped.
        if (formTexts == null)
            return;
        if (formTexts.length <= fpos)
            return;
        formTexts[fpos] = text;
    }
    
    /**
     *  Create the HTTP service thread and start it running
     * @return true - if everything worked okay
     */
    
    public boolean start() {
        // Makes a new Thread on each call, so a restart replaces the finished one; as a daemon it
        // does not keep the JVM running.
        try {
            thread = new Thread(this, threadName);
            thread.setDaemon(true);
            thread.start();
            LogEntry.add(23102, "Created HTTP Service Thread [" +
                    threadName + ']');
            return true;
        } catch (IllegalThreadStateException e) {
            HitDFmon.fatal(23903,"FAILED TO START HTML SERVICE THREAD [" +
                    threadName + "], EXCEPTION = " + e);
            return false;
        }
    }
    
}
//=========================================================
