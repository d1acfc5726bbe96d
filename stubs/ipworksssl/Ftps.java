// Replacement (stubs/) for IP*Works! SSL's Ftps component, which this program imports but does not
// ship: the members its FTP(S) call home (FTPclient) calls, handed on to Apache commons-net's FTPClient
// and FTPSClient (the firewall as the sockets' java.net.Proxy, the protocol trail from its command
// listener, TLS through SSLComponent).
package ipworksssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.TooManyListenersException;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class Ftps extends SSLComponent<FtpsEventListener, FtpsSSLServerAuthenticationEvent, FtpsSSLStatusEvent> {

	private String remoteHost = "", user = "", password = "", account = "", localFile = "", remoteFile = "";
	private int remotePort = 21, transferMode, sslStartMode, portStart, portEnd;
	private boolean passive;
	private FTPClient ftp;

	public Ftps() {
		super(FtpsSSLServerAuthenticationEvent::new, FtpsEventListener::SSLServerAuthentication,
			FtpsSSLStatusEvent::new, FtpsEventListener::SSLStatus);
	}

	public void addFtpsEventListener(FtpsEventListener l) throws TooManyListenersException { listen(l); }

	/** "PortRange=a-b" sets the local ports for active mode data connections; "PortRange" reads them. */
	public String config(String setting) throws TelteTixSSLException {
		String[] nameValue = setting.split("=", 2);
		if (!nameValue[0].trim().equalsIgnoreCase("PortRange"))
			throw new TelteTixSSLException("Unknown configuration setting: " + nameValue[0]);
		if (nameValue.length > 1) {
			String[] range = nameValue[1].split("-");
			portStart = Integer.parseInt(range[0].trim());
			portEnd = Integer.parseInt(range[1].trim());
		}
		return portStart + "-" + portEnd;
	}

	public void setRemoteHost(String host) throws TelteTixSSLException { remoteHost = host; }
	public void setRemotePort(int port) throws TelteTixSSLException { remotePort = port; }
	public void setUser(String user) throws TelteTixSSLException { this.user = user; }
	public void setPassword(String password) throws TelteTixSSLException { this.password = password; }
	/** Sent with ACCT when the server asks for it at logon. */
	public void setAccount(String account) throws TelteTixSSLException { this.account = account; }
	public void setPassive(boolean passive) throws TelteTixSSLException { this.passive = passive; }
	/** 0 TLS as the port implies (990 implicit, else AUTH TLS), 1 implicit, 2 explicit, 3 no TLS. */
	public void setSSLStartMode(int mode) throws TelteTixSSLException { sslStartMode = mode; }
	/** 0 the server's default, 1 ASCII, 2 binary. */
	public void setTransferMode(int mode) throws TelteTixSSLException { transferMode = mode; }
	public void setLocalFile(String file) throws TelteTixSSLException { localFile = file; }
	public void setRemoteFile(String file) throws TelteTixSSLException { remoteFile = file; }

	/** Connects (from LocalHost), negotiates TLS as SSLStartMode says and logs in; on failure it closes. */
	public void logon() throws TelteTixSSLException {
		TelteTixSSLException failure;
		try {
			boolean implicit = sslStartMode == 1 || sslStartMode == 0 && remotePort == 990;
			if (sslStartMode == 3)
				ftp = new FTPClient();
			else {
				FTPSClient ftps = new FTPSClient(implicit, tls());
				ftps.setEndpointCheckingEnabled(true);
				ftp = ftps;
			}
			ftp.addProtocolCommandListener(new ProtocolCommandListener() {
				public void protocolCommandSent(ProtocolCommandEvent e) {
					piTrail(0, e.getCommand().equals("PASS") ? "PASS *****" : e.getMessage());
				}
				public void protocolReplyReceived(ProtocolCommandEvent e) { piTrail(1, e.getMessage()); }
			});
			ftp.setProxy(proxy());
			ftp.connect(remoteHost, remotePort, localAddress(), 0);
			FtpsConnectionStatusEvent s = new FtpsConnectionStatusEvent(this);
			s.connectionEvent = "Remote host connection complete";
			s.statusCode = ftp.getReplyCode();
			s.description = ftp.getReplyString().trim();
			fire(l -> l.connectionStatus(s));
			if (FTPReply.isPositiveCompletion(ftp.getReplyCode())
					&& (account.isEmpty() ? ftp.login(user, password) : ftp.login(user, password, account))) {
				if (ftp instanceof FTPSClient) {
					((FTPSClient) ftp).execPBSZ(0);
					((FTPSClient) ftp).execPROT("P");
				}
				if (portStart > 0)
					ftp.setActivePortRange(portStart, portEnd);
				if (passive)
					ftp.enterLocalPassiveMode();
				else
					ftp.enterLocalActiveMode();
				return;
			}
			failure = new TelteTixSSLException(ftp.getReplyString().trim());
		} catch (IOException | GeneralSecurityException e) {
			failure = new TelteTixSSLException(e);
		}
		try {
			if (ftp != null)
				ftp.disconnect();
		} catch (IOException e) {
			failure.addSuppressed(e);
		}
		throw failure;
	}

	/** Logs out and closes the connection, if there is one. */
	public void logoff() throws TelteTixSSLException {
		if (ftp == null || !ftp.isConnected())
			return;
		try {
			try {
				ftp.logout();
			} finally {
				ftp.disconnect();
			}
		} catch (IOException e) {
			throw new TelteTixSSLException(e);
		}
	}

	/** Appends LocalFile to RemoteFile (APPE). */
	public void append() throws TelteTixSSLException {
		try (InputStream in = new FileInputStream(localFile)) {
			if (transferMode > 0)
				ftp.setFileType(transferMode == 1 ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
			fire(l -> l.startTransfer(new FtpsStartTransferEvent(this)));
			if (!ftp.appendFile(remoteFile, in))
				throw new TelteTixSSLException(ftp.getReplyString().trim());
			fire(l -> l.endTransfer(new FtpsEndTransferEvent(this)));
		} catch (IOException e) {
			throw new TelteTixSSLException(e);
		}
	}

	private void piTrail(int direction, String message) {
		FtpsPITrailEvent e = new FtpsPITrailEvent(this);
		e.direction = direction;
		e.message = message.trim();
		fire(l -> l.PITrail(e));
	}
}
