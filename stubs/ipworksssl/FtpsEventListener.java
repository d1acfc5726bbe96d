// Replacement (stubs/) for IP*Works! SSL's listener of the Ftps component: one method per event.
package ipworksssl;

public interface FtpsEventListener extends java.util.EventListener {
	void connectionStatus(FtpsConnectionStatusEvent e);
	void dirList(FtpsDirListEvent e);
	void endTransfer(FtpsEndTransferEvent e);
	void error(FtpsErrorEvent e);
	void PITrail(FtpsPITrailEvent e);
	void SSLServerAuthentication(FtpsSSLServerAuthenticationEvent e);
	void SSLStatus(FtpsSSLStatusEvent e);
	void startTransfer(FtpsStartTransferEvent e);
	void transfer(FtpsTransferEvent e);
}
