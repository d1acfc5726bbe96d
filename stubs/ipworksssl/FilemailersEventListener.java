// Replacement (stubs/) for IP*Works! SSL's listener of the Filemailers component: one method per event.
package ipworksssl;

public interface FilemailersEventListener extends java.util.EventListener {
	void connectionStatus(FilemailersConnectionStatusEvent e);
	void endTransfer(FilemailersEndTransferEvent e);
	void error(FilemailersErrorEvent e);
	void PITrail(FilemailersPITrailEvent e);
	void SSLServerAuthentication(FilemailersSSLServerAuthenticationEvent e);
	void SSLStatus(FilemailersSSLStatusEvent e);
	void startTransfer(FilemailersStartTransferEvent e);
	void transfer(FilemailersTransferEvent e);
}
