/*
 * Uploads report files to a configured FTP or FTPS server as one call-home agent, driving the
 * ipworksssl Ftps component. Settings load from Config in a constructor, are edited through the
 * HTML form that getDetailConfig writes and checkConfig reads back, and are saved as key/value
 * lines by writeConfig. connect must run before sendFile or disConnect, because it creates the
 * Ftps instance they use; it applies proxy and SSL entries looked up in SecurityList and tries
 * each local address in turn. The class registers itself as the Ftps listener, so library
 * callbacks go to LogEntry, several only when Config.debug(2) is set. The active port range string
 * is static, so all instances share it.
 */
package hds.hitrack.dfmon;

import ipworksssl.Ftps;
import ipworksssl.FtpsConnectionStatusEvent;
import ipworksssl.FtpsDirListEvent;
import ipworksssl.FtpsEndTransferEvent;
import ipworksssl.FtpsErrorEvent;
import ipworksssl.FtpsEventListener;
import ipworksssl.FtpsPITrailEvent;
import ipworksssl.FtpsSSLServerAuthenticationEvent;
import ipworksssl.FtpsSSLStatusEvent;
import ipworksssl.FtpsStartTransferEvent;
import ipworksssl.FtpsTransferEvent;
import ipworksssl.TelteTixSSLException;

import java.net.InetAddress;
import java.util.Date;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * Implements FtpsEventListener so that connect can register each instance as the listener on its
 * own Ftps object.
 */
final class FTPclient extends CallHomeAgent implements FtpsEventListener
{
	// =============================================================================
	// ==============			VARIABLES			============================
	// =============================================================================
	
	//	Default values,
	private static final int  defaultTimeout = 15000;
	/**
	 * Shown instead of a stored password in the form and in debug logs; checkConfig treats a
	 * submitted value equal to it as leaving the password unchanged.
	 */
	private static final String passwordMask = "*****";
	/**
	 * Shared by all instances: connect rebuilds portRange only when Config reports a change since
	 * this time, which starts at time zero.
	 */
	private static Date lastConfigTime = new Date(0);
	/**
	 * Stays null until the first connect builds it.
	 */
	private static String portRange = null;
	
	//	Site tables,
	private String userName;
	private String password;
	private String account;

	//	General config,
	private String host;
	/**
	 * Name of the local interface whose addresses connect tries.
	 */
	private String localInterface;
	/**
	 * The local address that last logged on successfully; null until a logon succeeds.
	 */
	private InetAddress localAddress;

	/**
	 * Keys into SecurityList; socksId is ignored in favour of socksHost and socksPort whenever
	 * usesSocks returns true.
	 */
	private String socksId;
	private String sslId;
	private String socksHost;
	private int    socksPort;
	private int    sslStartMode;
	
	private int port;
	private boolean passive;
	
	/**
	 * Null until connect runs; replaced by a new Ftps on every connect.
	 */
	private Ftps ftps;

	// =============================================================================
	// ==============			CONSTRUCTORS		============================
	// =============================================================================
	
	FTPclient() {
		// If any lookup throws DF_Exception, fields assigned before it keep their values, later
		// ones stay null or 0, and the agent is disabled.
		try {
			port          = Integer.parseInt(Config.getDefault("ftpPort"));
			host          = Config.getDefault("ftpHost");
			userName      = Config.getDefault("ftpUserName");
			password      = Config.getDefault("ftpPassword");     
			account       = Config.getDefault("ftpAccount");
			socksId	      = Config.getDefault("FTPSocksId");
			sslId	      = Config.getDefault("ftpSslId");
			enabled       = Config.getDefault("CallHomeEnabled").equalsIgnoreCase("yes");
			passive       = Config.getDefault("ftpPassive").equalsIgnoreCase("yes");
			localInterface= Config.getPString("DefaultIFace");
			localAddress  = null;
			socksHost     = Config.getDefault("FTPsoHost");
			socksPort     = Integer.parseInt(Config.getDefault("FTPsoPort"));
			sslStartMode  = Config.getPint("FTPsslStartMode", 0);
			
		} catch (DF_Exception dfE) {
			enabled = false;
			LogEntry.add(601, "UNABLE TO CREATE FTP CLIENT - " + dfE);
		}
	}

	FTPclient(String hostName) {
		try {
		  // Reads the current settings rather than defaults; the account falls back to an empty
		  // string so connect can skip setAccount.
		  port          = Config.getPint("ftpPort");
		  host          = hostName;
		  userName      = Config.getPString("ftpUserName");
		  password      = Config.getPString("ftpPassword");
		  account       = Config.getPString("ftpAccount", "");
		  socksId	    = Config.getPString("FTPSocksId");
		  sslId		    = Config.getPString("FtpSslId");
		  enabled       = Config.getPString("CallHomeEnabled").equalsIgnoreCase("yes");
		  passive       = Config.getPString("ftpPassive").equalsIgnoreCase("yes");
		  localInterface= Config.getPString("ftpLocalInterface");
		  // The interface value "NOT_SET" falls back to DefaultIFace.
		  if (localInterface.equals("NOT_SET"))
			  localInterface = Config.getPString("DefaultIFace");
		  localAddress  = null;
		  socksHost     = Config.getPString("FTPsoHost");
		  socksPort     = Config.getPint("FTPsoPort");
		  sslStartMode  = Config.getPint("FTPsslStartMode", 0);
		
		} catch (DF_Exception dfE) {
			enabled = false;
			LogEntry.add(15602, "FAILED TO CONFIGURE FTP CLIENT - " + dfE);
		}
	}

	// =============================================================================
	// ==============			PRIVATE METHODS		============================
	// =============================================================================
	
	/*	Replaces the configured escape sequence with CRLF.
	 */
	private String expandCRLF(String in, String trans)
	{
		// A null or empty escape leaves the input unchanged; with escape "~~", "a~~b" becomes "a",
		// CR, LF, "b".
		if (trans == null || trans.length() < 1) 
			return in;
		else
			return in.replace(trans, "\r\n");
	}
	//	-------------------------------------------------------------------------------------------
	
	// =============================================================================
	// ==============			PUBLIC METHODS			============================
	// =============================================================================
	
	DtaConfigReturn checkConfig(HTTPService http)
	{
		// See if IP or port password has changed,
	    boolean noChange = true;
	    // Reused for both the FTP port and the SOCKS port.
	    int configPort = 0;

	    // For each text field, a null parameter means it was not submitted and the current value
	    // is kept; a different value is stored and marks a change.
	    String str = http.getParam("cfg_ftphost");
	    if (str != null) {
	      if (!host.equals(str)) {
	        host = str;
	        noChange = false;
	      }
	    }
		
	    str = http.getParam("cfg_ftpliface");
	    if (str != null) {
	      if (!localInterface.equals(str)) {
	        localInterface = str;
	        noChange = false;
	      }
	    }

	    str = http.getParam("cfg_ftpport");
	    if (str != null)
	    {
	      try
	      {
	        // A non-numeric entry falls back to the current port, so "abc" leaves port unchanged
	        // and flags no change.
	        configPort = Integer.parseInt(str);
	      }
	      catch (Exception localException) {
	        configPort = port;
	      }

	      if (configPort != port) {
	        port = configPort;
	        noChange = false;
	      }
		}
	    
	    str = http.getParam("cfg_ftpuser");
	    if (str != null) {
	      if (!userName.equals(str)) {
	        userName = str;
	        noChange = false;
	      }
	    }

	    String pass1 = http.getParam("cfg_ftppass1");
	    String pass2 = http.getParam("cfg_ftppass2");
	    // Returning here skips passive, proxy and SSL handling, but host, interface, port and user
	    // changes above are already stored in memory.
	    if ((pass1 == null) || (pass2 == null)) {
	      return new DtaConfigReturn("formError");
	    }

	    // The password changes only if a field is non-empty and not the mask; then both must
	    // match, so "*****" and "" mean no change, while "abc" and "*****" is a mismatch.
	    if ((pass1.length() > 0 && !pass1.equals(passwordMask))
	    		|| (pass2.length() > 0 && !pass2.equals(passwordMask))) {
	        if (!pass1.equals(pass2)) {
	          return new DtaConfigReturn("PasswordsNotMatched");
	        }
	        password = pass1;
	        noChange = false;
	    }
	    		
	    // Passive mode. Checkboxes are null if unchecked!
	    str = http.getParam("cfg_ftpPassive");
	    // An absent parameter gives null, which counts as unchecked, so a form submission without
	    // it turns passive mode off.
	    boolean checkPassive = "on".equalsIgnoreCase(str);
	    if (checkPassive != passive) {
	    	passive = checkPassive;
	    	noChange = false;
	    }
	    
	    // socksHost and socksPort used together or not at all.
	    if (usesSocks()) 
	    {
	        	str = http.getParam("cfg_ftpsockshost");
	    		if (str != null && !socksHost.equals(str)) {
	    			socksHost = str;
				    noChange = false;
	    		}
	    		str = http.getParam("cfg_ftpsocksport");
	    		if (str != null)
	    		{
	    		      try
	    		      {
	    		        configPort = Integer.parseInt(str);
	    		      }
	    		      catch (Exception localException) {
	    		        configPort = socksPort;
	    		      }

	    		      if (configPort != socksPort) {
	    		        socksPort = configPort;
	    		        noChange = false;
	    		      }
	    		}
	    }
	    else { // check SocksId in SecurityList
	        	str = http.getParam("cfg_ftpSocksId");
	    		if (str != null && !socksId.equals(str)) {
	    			socksId = str;
				    noChange = false;
	    		}
	    }
	    
	    // SSL with id from SecurityList,
	    str = http.getParam("cfg_ftpSslId");
	    if (str != null && !sslId.equals(str)) {
	    	sslId = str;
	    	noChange = false;
	    }
	    	    
	    // The base class always processes its own fields; the result reports a change if either
	    // this class or the base found one.
	    DtaConfigReturn result = super.checkConfig(http);
	    if (!result.hasChanged)
	    	return new DtaConfigReturn(!noChange);
	    else
	    	return new DtaConfigReturn(true);
	}
	
	/**
	 * True only with a non-empty socksHost, a socksPort of 0 or more, and a socksId that has no
	 * SecurityList entry or whose entry has type 3.
	 */
	private boolean usesSocks()
	{
		if ((socksHost == null) || (socksHost.length() < 1) )
				return false;
		else if (socksPort < 0)
			return false;
		else	// See if socksId should be used instead.
		{
			SecurityInterface si = SecurityList.getInstance(socksId);
			return si == null || si.type() == 3;
		}
	}
	
	boolean connect()
	{
		// The default empty escape means expandCRLF returns values unchanged.
		String escapeStr = Config.getPString("escapeCRLF", "");
		
		// When usesSocks is true, si is replaced by a temporary SecuritySocks built from socksHost
		// and socksPort, so the null check below can fail only when socksId alone is used.
		SecurityInterface si = SecurityList.getInstance(socksId);
		SecurityInterface sslsi = SecurityList.getInstance(sslId);
		// See if socks or securitySocks to use,
		if (usesSocks())
			si = new SecuritySocks("tempName", socksHost, socksPort);
		
		// With the defaults the string becomes "PortRange=50000-50024"; it is rebuilt and logged
		// only after a Config change.
		if (Config.changedSince(lastConfigTime)) {
			lastConfigTime = new Date();
			int activePortStart = Config.getPint("ActivePortStart", 50000);
			int activePortEnd   = Config.getPint("ActivePortEnd",   50024);
			portRange = "PortRange=" + String.valueOf(activePortStart) + '-' + String.valueOf(activePortEnd);
			LogEntry.add(15121, "Define " + portRange);
		}
		
		
		boolean returnCode = false;
		try
		{
			// These checks return before a new Ftps is created, so ftps keeps whatever it held
			// before, which is null on the first call.
			if (si == null) {
				LogEntry.add(15603, "SOCKS SECURITY INTERFACE " + socksId + " NOT FOUND");
				return false;
			}

			if (sslsi == null) {
				LogEntry.add(15604, "SSL SECURITY INTERFACE " + sslId + " NOT FOUND");
				return false;
			}

			//  Open connection to FTP server
			ftps = new Ftps();
			// The listener is added before logon so that events raised while connecting are
			// logged.
			ftps.addFtpsEventListener(this);
			ftps.config(portRange);

			ftps.setRemoteHost(expandCRLF(host, escapeStr));
			// Port 21 is never passed to setRemotePort, so in that case the component keeps its
			// own setting.
			if (port != 21) ftps.setRemotePort    (port);
			ftps.setUser          (expandCRLF(userName, escapeStr));
			ftps.setPassword      (expandCRLF(password, escapeStr));
			if (account.length() > 0)
				ftps.setAccount (expandCRLF(account, escapeStr));

			ftps.setPassive(passive);

			// The port range is logged only in active mode with debug level 2.
			if (passive || !Config.debug(2)) {
			}
			else
				LogEntry.add(15422, "Using " + ftps.config("PortRange"));

			// Is this an FTP proxy connection,
			if (si.type() == 5)
			{
				// Proxy settings come from fixed field positions of the SecurityList entry: 4
				// type, 3 host, 5 port, 1 user and 2 password.
				ftps.setFirewallType((int)si.fieldNum(4));
				ftps.setFirewallHost(si.field(3));
				// This local variable shadows the port field, so the FTP server port is
				// unaffected; a firewall port of 0 or less is not set.
				int port = (int)si.fieldNum(5);
				if (port > 0) ftps.setFirewallPort(port);
				ftps.setFirewallUser(si.field(1));
				ftps.setFirewallPassword(si.field(2));

				if ( Config.debug(0) ) {
				LogEntry.add(15419, "Firewall:: Host: " + ftps.getFirewallHost() + ", Type: " +
						ftps.getFirewallType() + ", Port: " + ftps.getFirewallPort() + ", User: " + ftps.getFirewallUser()
						+ ", Password: " + passwordMask);
				}
			}
			else
				ftps.setFirewallType(0);

			// Secure ftp connection,
			if (sslsi.type() == 7) {
				// The configured start mode is used only for an SSL entry of type 7; any other
				// type uses the fixed mode 3.
				ftps.setSSLStartMode(sslStartMode);
			}
			else
				ftps.setSSLStartMode(3);

			// Create connection to ftp server,
			InetAddress localAddresses[] = DevicePort.getLocalAddressList(localInterface, localAddress);
			for (int j = 0; j < localAddresses.length; j++) 
			{
				try 
				{
					// Every attempt after the first logs off first, clearing the previous failed
					// session before the next local address is set.
					if (j > 0)
						ftps.logoff();
					// Set local address to use,
					ftps.setLocalHost(localAddresses[j].getHostAddress());
					ftps.logon();
					localAddress = localAddresses[j];	// Save used address to use first in next connection.
					returnCode = true;
					break;
					
				} catch (TelteTixSSLException e) {
					if (Config.debug(2))
						LogEntry.add(15410, "Failed to connect using local interface "+localAddresses[j].getHostAddress());
					continue;
				}	
			} // End for
			if (!returnCode) addLogEntry("CONNECT FAIL", "failed to log on to FTP server", null);
		}
		catch (TelteTixSSLException e) {
			LogEntry.add(15505, "Failed to find FTP server - " + e);
			addLogEntry("CONNECT FAIL", "failed to find FTP server", null);
			return false;
		}
		catch (TooManyListenersException tme) {
			LogEntry.add(15608, "TOO MANY FTP LISTENERS");
			addLogEntry("CONNECT FAIL", "Too Many FTP Listeners", null);
			return false;
		}
		return returnCode;
	}
	
	
	void disConnect()
	{
		try 
		{
			// Requires a prior connect; a logoff error is logged and not rethrown.
			ftps.logoff();
		}
		catch (TelteTixSSLException e) {
			LogEntry.add(15506, "Failed to DisConnect: " + e);
		}
	}
	
	String getDestination()
	{
		// Host "srv", port 2121 and user "dfm" encode "srv:2121/dfm".
		return HTTPService.encode(host + ':' + port + '/' + userName);
	}

	
	void getDetailConfig(StringBuffer sb)
	{
		String str;
		try {
			str = Config.getDefault("FTPpassword");
		} catch (DF_Exception dfe)
		{
			// Without a default, the password is compared with "NOT_SET".
			str = "NOT_SET";
		}
		// The form shows an empty password only when it still equals the default, otherwise the
		// mask; checkConfig treats both as unchanged, so submitting the form as shown keeps the
		// password.
		String pw = (str.equals(password) ? "" : passwordMask);

		sb.append("<p>Detail configuration for FTP Agent selected in list above.</p>");
		sb.append("<p><table>\n");
		sb.append("<tr> <th>Server:</th>");
		// Text values are HTML-encoded before going into attributes; the numeric port needs no
		// encoding.
		sb.append("<td><input type=\"text\" name=\"cfg_ftphost\" value=\"" + HTTPService.encode(host));
		sb.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");

		sb.append("<th>Local Interface:</th> <td><select name=\"cfg_ftpliface\">");
		sb.append(HtmlData.buildNicList(localInterface));
		sb.append("</select></td></tr>\n");
		
		sb.append("<tr> <th>Port:</th>");
		sb.append("<td><input type=\"text\" name=\"cfg_ftpport\" value=\"" + port);
		sb.append("\" size=\"6\" maxlength=\"6\"></input></td></tr>\n");

		sb.append("<tr> <th>UserName:</th>");
		sb.append("<td><input type=\"text\" name=\"cfg_ftpuser\" value=\"" + HTTPService.encode(userName));
		sb.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");

		sb.append("<tr> <th>Password (enter twice):</th>");
		sb.append("<td><input type=\"password\" name=\"cfg_ftppass1\" value=\"" + pw + "\"");
		sb.append(" size=\"20\" maxlength=\"40\"></input>");
		sb.append("<input type=\"password\" name=\"cfg_ftppass2\" value=\"" + pw + "\"");
		sb.append(" size=\"20\" maxlength=\"40\"></input></td></tr>\n");
		
		sb.append("<tr> <th>Passive Mode:</th>");
		sb.append("<td><input type=\"checkbox\" name=\"cfg_ftppassive\"");
		if (passive) sb.append(" checked ");
		sb.append("></input></td></tr>\n");

		// Shows the fields that checkConfig will read: SOCKS host and port when usesSocks is true,
		// otherwise a Proxy ID list.
		if (usesSocks()) {
			sb.append("<tr> <th>SOCKS Host:</th>");
			sb.append("<td><input type=\"text\" name=\"cfg_ftpsockshost\" value=\"" + HTTPService.encode(socksHost));
			sb.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");
			sb.append("<tr> <th>SOCKS Port:</th>");
			sb.append("<td><input type=\"text\" name=\"cfg_ftpsocksport\" value=\"" + socksPort);
			sb.append("\" size=\"6\" maxlength=\"6\"></input></td></tr>\n");
		}
		else { // socksId used.
			sb.append("<tr> <th>Proxy ID:</th>");
			sb.append("<td><select name=\"cfg_ftpSocksId\">");
			getDetailConfigSecurity(sb, SecurityList.getList(SecurityList.SOCK_TYPES), socksId);
		}
		sb.append("<tr> <th>SSL ID:</th>");
		sb.append("<td><select name=\"cfg_ftpSslId\">");
		getDetailConfigSecurity(sb, SecurityList.getList(SecurityList.SSL_TYPES), this.sslId);
		
		
		// The base agent's own fields follow the FTP-specific rows.
		super.getDetailConfig(sb);
		sb.append("<p>Items in the Proxy and SSL drop-down lists are defined through the User Management menu.</p>\n");
	}
	
	String getTarget() { return host; }
	String getType() { return "FTP"; }

	boolean sendFile(ReportFile r)
	{
		// The report record supplies the local path in field 9 and the remote name in field 8.
		String localFile  = r.field(9);
		String remoteFile = r.field(8);
		
		// A remote name without a dot gets the site id appended, so "report" with SiteID "S1"
		// becomes "report.S1", while "report.txt" stays as it is.
		int loc = remoteFile.indexOf('.');
		if (loc < 0)
			remoteFile = remoteFile + '.' + Config.getPString("SiteID", "NOT_SET");
		
		try
		{
			// Any library error aborts the upload and records SEND FAIL; on success both LogEntry
			// and the agent log record it.
			ftps.setTransferMode(2);
			ftps.setLocalFile(localFile);
			ftps.setRemoteFile(remoteFile);
			ftps.append();
		}
		catch (TelteTixSSLException e) {
			LogEntry.add(15507, "Failed to Upload report [" + localFile + "]: " + e);
			addLogEntry("SEND FAIL", "Failed to Upload file ",  r);
			return false;
		}
		LogEntry.add(15109, "File Transfer of " + localFile + " to " + remoteFile + " Successful");
		addLogEntry("SEND OK", "File Transfer Successful",  r);
		return true;
	}
	
	void writeConfig(Vector outVec)
	{
		String enbl = (enabled ? "yes" : "no");
		String pass = (passive ? "yes" : "no");
		outVec.addElement("FTPport          = " + port);
		outVec.addElement("FTPuserName      = " + userName);
		outVec.addElement("FTPpassword      = " + password);
		outVec.addElement("FTPpassive       = " + pass);
		outVec.addElement("FTPlocalInterface= " + localInterface);
		// SOCKS host and port are written only when usesSocks is true; socksId and sslId are
		// always written.
		if (usesSocks()) {
			outVec.addElement("FTPsoHost        = " + socksHost);
			outVec.addElement("FTPsoPort        = " + socksPort);
		}
		outVec.addElement("FTPSocksId       = " + socksId);
		outVec.addElement("FTPSslId         = " + sslId);
		outVec.addElement("CallHomeEnabled  = " + enbl);
		outVec.addElement("FTPhost          = " + host);

	}
	
    /**
     * Event callbacks from Ftps run during logon, transfer and logoff; most log only when
     * Config.debug(2) is set.
     */
    public void connectionStatus(FtpsConnectionStatusEvent connectionstatuseventparam) 
    {
		if (!Config.debug(2)) return;
		LogEntry.add(15411, "FTP Connection Event: "+connectionstatuseventparam.connectionEvent + ", " +
				connectionstatuseventparam.description +
				" [" + connectionstatuseventparam.statusCode + ']');
    }
    public void dirList(FtpsDirListEvent dirlisteventparam) {}
    public void endTransfer(FtpsEndTransferEvent endtransfereventparam) {
		if (!Config.debug(2)) return;
    	LogEntry.add(15412, "FTP Transfer Completed");
    }
    /**
     * Errors are logged at any debug level.
     */
    public void error(FtpsErrorEvent errorevent)
    {
    	LogEntry.add(15513, "FTP Error: ("+errorevent.errorCode+") - "+errorevent.description);
    }
    public void PITrail(FtpsPITrailEvent piparam) 
    {
		if (!Config.debug(2)) return;
    	// The initial id is always replaced by the switch: direction 1 gives 15414, 0 gives 15415,
    	// and any other value gives 15416.
    	int msgId = 15499;
    	switch (piparam.direction)
    	{
    	case 1 : msgId = 15414; break;
    	case 0	: msgId = 15415; break;
    	default : msgId = 15416;
    	}
    	LogEntry.add(msgId, piparam.message);
    }
    public void SSLServerAuthentication(FtpsSSLServerAuthenticationEvent sslserverauthenticationeventparam) 
    {
		if (Config.debug(2))
			LogEntry.add(15417, "SSL Authenticate: " +
					" Issuer: " + sslserverauthenticationeventparam.certIssuer +
					",  Subject: " + sslserverauthenticationeventparam.certSubject +
					",  Status: " + sslserverauthenticationeventparam.status +
					",  Accept? " + sslserverauthenticationeventparam.accept); 
    }
    public void SSLStatus(FtpsSSLStatusEvent sslstatuseventparam) 
    {
		if (Config.debug(2))
			LogEntry.add(418, "SSL Status: "+sslstatuseventparam.message);
	}
	/**
	 * Logged at any debug level, unlike the end-of-transfer event.
	 */
	public void startTransfer(FtpsStartTransferEvent starttransfereventparam) 
	{
    	LogEntry.add(15420, "FTP Transfer Started");
    }
    public void transfer(FtpsTransferEvent transfereventparam) {}
    
} // end class
