/*
 * Sends report files to a remote HTTPS server as one kind of call-home agent, taking host, port,
 * credentials, local interface and proxy settings from the configuration and from a web form. The
 * configuration form built by getDetailConfig posts fields that checkConfig reads back, reporting
 * whether anything changed. connect must run before sendFile, because it builds the Https
 * component that uploadFile and disConnect use. sendFile copies a report to a temporary file,
 * rewrites its transfer-type marker from FTP to HTTPS, uploads it with a PUT and deletes the copy.
 * The listener methods log protocol events, and SSLServerAuthentication can accept a rejected
 * server certificate whose issuer and subject match the configured pattern.
 */
package hds.hitrack.dfmon;

import ipworksssl.Https;
import ipworksssl.HttpsConnectedEvent;
import ipworksssl.HttpsConnectionStatusEvent;
import ipworksssl.HttpsDisconnectedEvent;
import ipworksssl.HttpsEndTransferEvent;
import ipworksssl.HttpsErrorEvent;
import ipworksssl.HttpsEventListener;
import ipworksssl.HttpsHeaderEvent;
import ipworksssl.HttpsRedirectEvent;
import ipworksssl.HttpsSSLServerAuthenticationEvent;
import ipworksssl.HttpsSSLStatusEvent;
import ipworksssl.HttpsSetCookieEvent;
import ipworksssl.HttpsStartTransferEvent;
import ipworksssl.HttpsStatusEvent;
import ipworksssl.HttpsTransferEvent;
import ipworksssl.TelteTixSSLException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * This class presents the methods and attributes needed to send
 * files over the internet using the HTTPs client in the teltetix
 * set of classes.
 */
final class HttpsClient
	extends CallHomeAgent
	implements HttpsEventListener
{
	/**
	 * String sent to client whenever a password is to be sent
	 */
	private final static String maskedPassword = "*****";
	/**
	 * Fallback for user, password and interface settings that are missing from the configuration.
	 */
	private final static String notSetValue = "NOT_SET";
	private final static int defaultPort = 53000;
	/**
	 * Read from "HttpsLocal" on the first connect and then kept, so every instance in the process
	 * uses the first value read.
	 */
	private static String useLocalHost = null;
	/**
	 * Unique String associated with HTTPsClient agent type
	 */
	final static String myType = "HTTPS";

	/**
	 * Created anew by each connect; it is null until connect has run, so disConnect and uploadFile
	 * depend on that call.
	 */
	private Https httpsClient;
	private String userName;
	private String password;
	private String host;
	private String socksId;
	private int port;
	private String localInterface;
	private String certPattern;

	// this is set in the connect routine once a valid address
	// for the local interface has been determined
	private InetAddress localAddress;

	// construct with default information
	HttpsClient () {
		// Config.getDefault throws DF_Exception when a setting is absent, and any such failure
		// leaves the agent disabled.
		super();
		try {
			port = Integer.parseInt(Config.getDefault("httpsPort"));
			host = Config.getDefault("httpsHost");
			userName = Config.getDefault("ftpUserName");
			password = Config.getDefault("ftpPassword");
			socksId = Config.getDefault("FTPSocksId");
			certPattern = Config.getDefault("HttpsCertRE");
			enabled = Config.getDefault("CallHomeEnabled").equalsIgnoreCase("yes");
			localInterface = Config.getPString("DefaultIFace");
			localAddress = null;
		} catch (DF_Exception ex) {
			enabled = false;
			LogEntry.add(53601,
				"UNABLE TO CREATE HTTP(s) CLIENT - " + ex);
		}
	}

	// construct for the given host, other settings from the configuration
	HttpsClient (String nextName) {
		// Each lookup here has a default, so this constructor never disables the agent because of
		// a missing setting.
		port = Config.getPint("httpsPort", 80);
		host = nextName;
		userName = Config.getPString("ftpUserName", notSetValue);
		password = Config.getPString("ftpPassword", notSetValue);
		socksId = Config.getPString("FTPSocksId", "");
		certPattern = Config.getPString("HttpsCertRE", "");
		enabled = Config.getPString("CallHomeEnabled", "no").equalsIgnoreCase("yes");
		localInterface = Config.getPString("ftpLocalInterface", notSetValue);
		// An interface named "ftpLocalInterface" takes precedence, with "DefaultIFace" used only
		// when it is unset.
		if (localInterface.equals(notSetValue))
			localInterface = Config.getPString("DefaultIFace", "No Local IF");
		localAddress = null;
	}

	/**
	 * Replaces each occurrence of the configured marker with CR LF, so with a marker of "%CRLF%"
	 * the value "a%CRLF%b" becomes "a", CR LF, "b". A null or empty marker returns the data
	 * unchanged.
	 */
	private String replaceCrlfMarker (String data, String crflSub) {
		if (crflSub == null || crflSub.length() < 1)
			return data;

		return data.replace(crflSub, "\r\n");
	}

	/**
	 * Applies each form field that differs from the current value and returns a result whose
	 * change flag is set if any field, or the base agent's fields, changed.
	 */
	DtaConfigReturn checkConfig (HTTPService request) {
		boolean invdConfig = false;

		// check for HTTP host change
		String nextParam = request.getParam("cfg_httpshost");
		if (nextParam != null && !host.equals(nextParam)) {
			host = nextParam;
			invdConfig = true;
		}

		nextParam = request.getParam("cfg_httpsliface");
		if (nextParam != null && !localInterface.equals(nextParam)) {
			localInterface = nextParam;
			invdConfig = true;
		}

		nextParam = request.getParam("cfg_httpsport");
		if (nextParam != null) {
			int nextPort;
			// A non-numeric port falls back to the current port, so it counts as no change.
			try { nextPort = Integer.parseInt(nextParam); }
			catch (Exception e) { nextPort = port; }
			if (nextPort != port) {
				port = nextPort;
				invdConfig = true;
			}
		}

		nextParam = request.getParam("cfg_ftpuser");
		if (nextParam != null && !userName.equals(nextParam)) {
			userName = nextParam;
			invdConfig = true;
		}

		// note: Only set password if two attempts match. Goal is to
		// prevent accidental passwords from being set by the user.
		String password1 = request.getParam("cfg_ftppass1");
		String password2 = request.getParam("cfg_ftppass2");
		// Returning here skips the socks and base-class checks, but any host, interface, port or
		// user values read above are already stored in the fields.
		if (password1 == null || password2 == null)
			return new DtaConfigReturn("formError");

		// The form shows the mask when a password is set, so a mask or blank in both fields means
		// "keep the current password". For example, "abc" with "*****" is a mismatch and is
		// rejected, while "*****" in both fields leaves the password alone.
		if ((password1.length() > 0 && !password1.equals(maskedPassword))
			 || (password2.length() > 0 && !password2.equals(maskedPassword))) {

			if (!password1.equals(password2))
				return new DtaConfigReturn("PasswordsNotMatched");
			password = password1;
			invdConfig = true;
		}

		// check for change in socks server ID
		nextParam = request.getParam("cfg_ftpSocksId");
		if (nextParam != null && !socksId.equals(nextParam)) {
			socksId = nextParam;
			invdConfig = true;
		}

		// check for a change in the generic CallHomeAgent fields
		if (super.checkConfig(request).hasChanged)
			invdConfig = true;

		return new DtaConfigReturn(invdConfig);
	}

	boolean connect () {
		// The marker is read on each connect, so a change to "escapeCRLF" takes effect at the next
		// connection.
		String escCRLF = Config.getPString("escapeCRLF", "");
		SecurityInterface socksData = SecurityList.getInstance(socksId);
		// Without a security entry for socksId the connection is abandoned before any Https
		// component is created.
		if (socksData == null) {
			LogEntry.add(53603,
				"SOCKS SECURITY INTERFACE " + socksId + " NOT FOUND");
			return false;
		}

		try {
			httpsClient = new Https();
			httpsClient.addHttpsEventListener(this);
			httpsClient.setURLScheme("https");
			httpsClient.setURLServer(replaceCrlfMarker(host, escCRLF));
			httpsClient.setURLPath("");
			// 443 is the HTTPS default, so the port is set only when it differs.
			if (port != 443)
				httpsClient.setURLPort(port);
			httpsClient.setUser(replaceCrlfMarker(userName, escCRLF));
			httpsClient.setPassword(replaceCrlfMarker(password, escCRLF));

			// now setup firewall data, if firewall is configured
			switch (socksData.type()) {
				// A type 5 entry is a firewall: field 1 is the user, field 2 the password, field 3
				// the host, number 4 the firewall type and number 5 the port, which is set only
				// when positive.
				case 5:
					httpsClient.setFirewallType((int) socksData.fieldNum(4));
					httpsClient.setFirewallHost(socksData.field(3));
					int firewallPort =(int) socksData.fieldNum(5);
					if (firewallPort > 0)
						httpsClient.setFirewallPort(firewallPort);
					httpsClient.setFirewallUser(socksData.field(1));
					httpsClient.setFirewallPassword(socksData.field(2));

					// The password is logged as the mask, never as the stored value.
					if (Config.debug(0))
						LogEntry.add(53405,
							"Firewall:: Host: " + httpsClient.getFirewallHost()
							+ ", Type: " + httpsClient.getFirewallType()
							+ ", Port: " + httpsClient.getFirewallPort()
							+ ", User: " + httpsClient.getFirewallUser()
							+ ", Password: " + maskedPassword);
					break;
				// A type 8 entry is an HTTP proxy with the same field layout, plus number 4 as the
				// proxy SSL setting and field 6 as the authorization text.
				case 8:
					// HTTP proxy
					httpsClient.setProxySSL((int) socksData.fieldNum(4));
					httpsClient.setProxyUser(socksData.field(1));
					httpsClient.setProxyPassword(socksData.field(2));
					httpsClient.setProxyAuthorization(socksData.field(6));
					httpsClient.setProxyServer(socksData.field(3));
					int httpsProxyPort = (int) socksData.fieldNum(5);
					if (httpsProxyPort > 0)
						httpsClient.setProxyPort(httpsProxyPort);

					if (Config.debug(0))
						LogEntry.add(53405,
							"HTTPs Proxy:: Host: " + httpsClient.getProxyServer()
							+ ", Port: " + httpsClient.getProxyPort()
							+ ", User: " + httpsClient.getProxyUser()
							+ ", Password: " + maskedPassword
							+ ", SSL?: " + httpsClient.getProxySSL()
							+ ", AuthText: " + httpsClient.getProxyAuthorization());
					break;
				default:
					// no firewall
					httpsClient.setFirewallType(0);
			}

			// Now need to connect to interface, actual step 1st is to get list of valid local address
			if (useLocalHost == null)
				useLocalHost = Config.getPString("HttpsLocal", "false");
			// The address chosen last time is passed back in, and the loop takes the first
			// candidate that the component accepts as its local host.
			InetAddress addressList[] = DevicePort.getLocalAddressList(localInterface, localAddress);
			for (int i = 0; i < addressList.length; ++i) {
				try {
					// When "HttpsLocal" is not "true" the first address is accepted without
					// binding, so the loop always ends at index 0.
					if ("true".equalsIgnoreCase(useLocalHost))
						httpsClient.setLocalHost(addressList[i].getHostAddress());
					localAddress = addressList[i];
					return true;
				} catch (TelteTixSSLException ex) {
					if (Config.debug(2))
						LogEntry.add(53406,
							"Failed to connect using local interface "
							+ addressList[i].getHostAddress());
				}
			}
			// Reached only when the address list is empty or every address was refused.
			return false;
		} catch (TelteTixSSLException ex) {
			LogEntry.add(53507,
				"Failed to find HTTPs server - " + ex);
			addLogEntry("CONNECT FAIL", "failed to find HTTPs server", null);
			return false;
		} catch (TooManyListenersException ux) {
			LogEntry.add(53608,
				"TOO MANY HTTPs LISTENERS");
			addLogEntry("CONNECT FAIL", "Too Many HTTPs Listeners", null);
			return false;
		}
	}

	void disConnect () {
		// Requires a prior connect; the component is only told to drop its connection and is not
		// released.
		try { httpsClient.setConnected(false); }
		catch (TelteTixSSLException ex) {
			LogEntry.add(53509,
				"Failed to DisConnect: " + ex);
		}
	}

	String getDestination() {
		// Host, port and user are joined before encoding, so "srv", 443 and "u" give "srv:443/u".
		return HTTPService.encode(host + ':' + port + '/' + userName);
	}

	void getDetailConfig (StringBuffer b) {
		String defaultPwd;
		try { defaultPwd = Config.getDefault("FTPpassword"); }
		catch (DF_Exception e) { defaultPwd = notSetValue; }
		// The password fields are left blank when the password is the default and otherwise show
		// the mask, which checkConfig treats as "unchanged".
		String currPwd = defaultPwd.equals(password)
			? "" : maskedPassword;

		b.append("<p>Detail configuration for HTTP(s) Agent ");
		b.append("selected in list above.</p>");

		// construct select buffer with available entries
		b.append("<p><table>\n");
		b.append("<tr> <th>Server:</th>");
		b.append("<td><input type=\"text\" name=\"cfg_httpshost\" value=\"");
		b.append(HTTPService.encode(host));
		b.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");

		b.append("<th>Local Interface:</th> ");
		b.append("<td><select name=\"cfg_httpsliface\">");
		b.append(HtmlData.buildNicList(localInterface));
		b.append("</select></td></tr>\n");

		b.append("<tr> <th>Port:</th>");
		b.append("<td><input type=\"text\" name=\"cfg_httpsport\" value=\"");
		b.append(port);
		b.append("\" size=\"6\" maxlength=\"6\"></input></td></tr>\n");

		b.append("<tr> <th>UserName:</th>");
		b.append("<td><input type=\"text\" name=\"cfg_ftpuser\" value=\"");
		b.append(HTTPService.encode(userName));
		b.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");

		b.append("<tr> <th>Password (enter twice):</th>");
		b.append("<td><input type=\"password\" name=\"cfg_ftppass1\" value=\"");
		b.append(currPwd);
		b.append("\"");
		b.append(" size=\"20\" maxlength=\"40\"></input>");
		b.append("<input type=\"password\" name=\"cfg_ftppass2\" value=\"");
		b.append(currPwd);
		b.append("\"");
		b.append(" size=\"20\" maxlength=\"40\"></input></td></tr>\n");

		b.append("<tr> <th>Proxy ID:</th>");
		b.append("<td><select name=\"cfg_ftpSocksId\">");
		// Lists only the security entries whose types suit HTTPS and marks the current socksId as
		// selected.
		getDetailConfigSecurity(b, SecurityList.getList(SecurityList.HTTPS_PTYPES), socksId);

		super.getDetailConfig(b);

		b.append("<p>Items in the Proxy drop-down list are defined ");
		b.append("through the User Management menu.</p>\n");
	}

	String getTarget () {
		return host;
	}

	String getType() {
		return "HTTPs";
	}

	/**
	 * This is the method that does the actual copy of the filename
	 * to the remote system.
	 *
	 * @param nextFile Filename information from the local disk
	 * @return Successful indicator.  <b>true</b> if transfer was
	 *    successful, otherwise false.
	 */
	boolean sendFile (ReportFile nextFile) {
		// Field 9 holds the local report path and field 8 the remote name.
		String reportName = nextFile.field(9);
		File reportFile = new File(reportName);
		// The temporary copy is named from the current time inside the agent's directory.
		String tmpName = directoryName + File.separatorChar
			+ "https"
			+ Util.date2String(new Date(), Util.fileTimeName)
			 + ".tmp";
		File tmpFile = new File(tmpName);
		try {
			BufferedInputStream reportIn =new BufferedInputStream(
				new FileInputStream(reportFile));
			BufferedOutputStream tmpOut = new BufferedOutputStream(
				new FileOutputStream(tmpFile));

			LogEntry.add(53110,
				"Copying " + reportName + " to " + tmpName);

			// Now go through report and copy it to tmp file
			// we will be looking for file type and need to determine if it is
			// comp file or not.
			int offset = nextFile.getXferTypeOffset();
			// The bytes before the transfer-type marker are copied unchanged, so the next read
			// starts at the marker.
			if (offset > 0) {
				byte b[] = new byte[offset];
				tmpOut.write(b,0,reportIn.read(b));
			}

			byte b[] = new byte[1000];
			String errMsg = null;
			// Only the first chunk after the offset is checked for the marker; when the offset is
			// zero no marker check is made.
			boolean chkForMarker = offset > 0;
			// A failed marker check stops the copy after the current chunk is written.
			while (reportIn.available() > 0 && errMsg == null) {
				int count = reportIn.read(b);
				if (chkForMarker) {
					chkForMarker = false;
	  				byte repl[]; repl = new byte[0];
	  				if (nextFile.isBinary()) {
	  					// Binary reports mark the transfer type with one byte, and the FTP byte
	  					// 'F' is replaced by 'H'.
	  					if (b[0] == 'F')
							b[0] = 'H';
						else
							errMsg = "FAILED BINARY MARKER [" + (char) b[0] + ']';
					} else {
						// Both marker strings are 27 characters long, so replacing one with the
						// other in place keeps every later byte at the same offset.
						String chkStr = new String(b, 0, "<XferType>FTP   </XferType>".length());
						if ("<XferType>FTP   </XferType>".equals(chkStr))
							repl =  "<XferType>HTTPS </XferType>".getBytes();
						else
							errMsg = "FAILED XML MARKER [" + chkStr + ']';
	  				}

	  				for (int i = 0; i < repl.length; ++i)
	  					b[i] = repl[i];
				}
				tmpOut.write(b,0, count);
			}
			reportIn.close();

			tmpOut.flush();
			tmpOut.close();
			if (errMsg != null) {
				LogEntry.add(53611,errMsg);
				return false;
			}
		} catch (IOException iox) {
			LogEntry.add(53612,
				"FAILED TO COPY REPORT FILE: " + iox);
			return false;
		}

		// add the site ID to the remote name if it has none
		String fullRemoteName = nextFile.field(8);
		// A remote name without a dot gets the site ID as its extension, so "report" with SiteID
		// "S1" becomes "report.S1".
		if (fullRemoteName.indexOf('.') < 0)
			fullRemoteName += '.' + Config.getPString("SiteID", notSetValue);

		// The upload path on the server is the user name followed by the remote file name.
		String httpsServerName = userName + '/' + fullRemoteName;
		boolean ok = uploadFile (tmpName, httpsServerName);
		if (ok) {
			LogEntry.add(53113,
				"File Transfer of " + tmpName + " (" + reportName + ") to "
				+ fullRemoteName + " Successful");
			addLogEntry("SEND OK", "File Transfer Successful", nextFile);
		} else
			addLogEntry("SEND FAIL", "Failed to Upload file ", nextFile);

		// The temporary copy is removed whether the upload succeeded or failed.
		if (tmpFile.delete())
			LogEntry.add(53114,
				"Temporary Report " + tmpName + " deleted");
		else
			LogEntry.add(53615,
				"FAILED TO DELETE TEMPORARY REPORT " + tmpName);

		return ok;
	}

	/**
	 * Private method called by sendFile to actually upload the
	 * file using HTTPs protocol.
	 * <p>
	 * @param localName Name and path to the file to upload through HTTPs
	 * @param remoteName http name to use as the filename for put command
	 * @return Successful indicator.  <b>true</b> if transfer was
	 *    successful, otherwise false.
	 */
	private boolean uploadFile (String localName, String remoteName) {
		try {
			// The attached file is sent as the PUT body, and getURL joins the scheme, server, port
			// and the path set here.
			httpsClient.setAttachedFile(localName);
			httpsClient.setURLPath(remoteName);
			httpsClient.put(httpsClient.getURL());
			// Success means only that put returned without a TelteTixSSLException.
			return true;
		} catch (TelteTixSSLException ex) {
			LogEntry.add(53516,
				"Failed to Upload report [" + localName + "]: " + ex);
			return false;
		}
	}

	/**
	 * Writes the configuration of this agent
	 * <p>
	 * @param stringVec will have the configuration lines attached as strings
	 */
	void writeConfig(Vector stringVec)  {
		String enb;
		if (enabled)
			enb = "yes";
		else
			enb = "no";

		// The password is written exactly as it is stored, not masked.
		stringVec.addElement("HTTPsPort        = " + port);
		stringVec.addElement("FTPuserName      = " + userName);
		stringVec.addElement("FTPpassword      = " + password);
		stringVec.addElement("FTPlocalInterface= " + localInterface);
		stringVec.addElement("FTPSocksId       = " + socksId);
		stringVec.addElement("CallHomeEnabled  = " + enb);
		stringVec.addElement("HTTPsHost        = " + host);
	}

	/***************************************************************
	 ***************************************************************
	 * Listener methods for HTTP(s) events
	 ***************************************************************
	 ***************************************************************/

	public void connected (HttpsConnectedEvent event)  {
		if (Config.debug(2))
			LogEntry.add(53420,
				"Connected: " + event.description + " ("+ event.statusCode +')');
	}

	public void connectionStatus (HttpsConnectionStatusEvent event)  {
		if (Config.debug(2))
			LogEntry.add(53421,
				"ConnectStatus: " + event.description + " ("+ event.statusCode +')');
	}

	public void disconnected (HttpsDisconnectedEvent event)  {
		if (Config.debug(2))
			LogEntry.add(53422,
				"Disconnected: " + event.description + " ("+ event.statusCode +')');
	}

	/**
	 * Direction 0 is logged as the client side and 1 as the server side; other values are logged
	 * as numbers.
	 */
	public void endTransfer (HttpsEndTransferEvent event)  {
		if (Config.debug(2))
			switch (event.direction)  {
				case 0: LogEntry.add(53423, "End Client Transfer"); break;
				case 1: LogEntry.add(53423, "End Server TRansfer"); break;
				default: LogEntry.add(53424, "End Transfer: " + event.direction);
			}
	}

	public void error (HttpsErrorEvent event)  {
			// Errors are logged whatever the debug level.
			LogEntry.add(53625,
				"ERROR: " + event.description + " ("+ event.errorCode +')');
	}

	public void header (HttpsHeaderEvent event)  {
		if (Config.debug(2))
			LogEntry.add(53426,
			"Header: " + event.field + "=" + event.value);
	}

	public void redirect (HttpsRedirectEvent event)  {
		// Redirects are logged at every debug level, along with whether the component accepted
		// them.
		LogEntry.add(53227,
			"Redirect " + (event.accept?"accept":"REJECT")
			+ " location: " + event.location);
	}

	/**
	 * Cookies from the server are ignored.
	 */
	public void setCookie (HttpsSetCookieEvent event)  {}

	public void SSLServerAuthentication (HttpsSSLServerAuthenticationEvent event)  {
		if (Config.debug(2))
			LogEntry.add(53429,
				"SSL Authentication: " + (event.accept?"Accepted!":"REJECTED")
				+ "  Issuer(" + event.certIssuer + ')'
				+ " Subject(" + event.certSubject + ')'
				+ " Status(" + event.status + ')');

		// A certificate the component rejected is accepted when its issuer followed directly by
		// its subject matches certPattern; String.matches requires the whole string to match.
		if (!event.accept) {
			StringBuffer b = new StringBuffer();
			b.append(event.certIssuer);
			b.append(event.certSubject);
			if (b.toString().matches(certPattern)) {
				event.accept = true;
				LogEntry.add(53130, "Certificate accepted");
			}
		}
	}

	public void SSLStatus (HttpsSSLStatusEvent event)  {
		if (Config.debug(2))
			LogEntry.add(53431,
				"SSL Status: " + event.message);
	}

	public void startTransfer (HttpsStartTransferEvent event)  {
		if (Config.debug(2))
			switch (event.direction)  {
				case 0: LogEntry.add(53432, "Start Client Transfer"); break;
				case 1: LogEntry.add(53432, "Start SERVER Transfer"); break;
				default: LogEntry.add(53433, "Start Transfer: " + event.direction);
			}
	}

	public void status (HttpsStatusEvent event)  {
		if (Config.debug(2))
			LogEntry.add(53434,
				"Status: Description("+ event.description + ") "
				+ "HTTPversion(" + event.HTTPVersion + ") "
				+ "status(" + event.statusCode + ')');
	}

	public void transfer (HttpsTransferEvent event)  {
		if (Config.debug(2)) {
			// Direction 0 is logged as data from the client and 1 as data to the client.
			LogEntry.add(53435,
				"Transfer " + event.bytesTransferred + " bytes "
				+ (event.direction == 0 ? "from" : "TO") + " client");
			// The received text itself is logged only when debug level 1024 is also enabled.
			if (event.direction == 1 && Config.debug(1024))
				LogEntry.add(53436, new String(event.text));
		}
	}
} // HttpsClient
