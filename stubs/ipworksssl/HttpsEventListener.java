// Replacement (stubs/) for IP*Works! SSL's listener of the Https component: one method per event.
package ipworksssl;

public interface HttpsEventListener extends java.util.EventListener {
	void connected(HttpsConnectedEvent e);
	void connectionStatus(HttpsConnectionStatusEvent e);
	void disconnected(HttpsDisconnectedEvent e);
	void endTransfer(HttpsEndTransferEvent e);
	void error(HttpsErrorEvent e);
	void header(HttpsHeaderEvent e);
	void redirect(HttpsRedirectEvent e);
	void setCookie(HttpsSetCookieEvent e);
	void SSLServerAuthentication(HttpsSSLServerAuthenticationEvent e);
	void SSLStatus(HttpsSSLStatusEvent e);
	void startTransfer(HttpsStartTransferEvent e);
	void status(HttpsStatusEvent e);
	void transfer(HttpsTransferEvent e);
}
