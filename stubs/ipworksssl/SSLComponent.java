// Replacement (stubs/) for what the IP*Works! SSL components Https, Ftps and Filemailers share: their
// one event listener, the firewall (handed on to the JDK as a java.net.Proxy), the local address to
// bind, and TLS through the JDK whose server certificate check fires the component's SSLStatus and
// SSLServerAuthentication events (the connection goes on only if the listener leaves accept true).
// L is the component's listener, A and S its SSLServerAuthentication and SSLStatus event classes.
package ipworksssl;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.EventListener;
import java.util.EventObject;
import java.util.TooManyListenersException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

abstract class SSLComponent<L extends EventListener, A extends SSLComponent.SSLServerAuthentication, S extends SSLComponent.SSLStatus> {

	/** The fields of each component's SSLServerAuthentication event. */
	static class SSLServerAuthentication extends EventObject {
		public String certIssuer, certSubject, status;
		public boolean accept;

		SSLServerAuthentication(Object source) { super(source); }
	}

	/** The field of each component's SSLStatus event. */
	static class SSLStatus extends EventObject {
		public String message;

		SSLStatus(Object source) { super(source); }
	}

	private final Function<Object, A> newAuthentication;
	private final BiConsumer<L, A> authentication;
	private final Function<Object, S> newStatus;
	private final BiConsumer<L, S> status;
	private L listener;
	private int firewallType, firewallPort;
	private String firewallHost = "", localHost = "";
	String firewallUser = "", firewallPassword = "";
	private InetAddress localAddress;

	SSLComponent(Function<Object, A> newAuthentication, BiConsumer<L, A> authentication,
			Function<Object, S> newStatus, BiConsumer<L, S> status) {
		this.newAuthentication = newAuthentication;
		this.authentication = authentication;
		this.newStatus = newStatus;
		this.status = status;
	}

	void listen(L l) throws TooManyListenersException {
		if (listener != null)
			throw new TooManyListenersException();
		listener = l;
	}

	void fire(Consumer<L> event) {
		if (listener != null)
			event.accept(listener);
	}

	/** 0 none, 1 HTTP tunnel (CONNECT), 2 SOCKS4, 3 SOCKS5. */
	public int getFirewallType() { return firewallType; }
	public void setFirewallType(int type) throws TelteTixSSLException { firewallType = type; }
	public String getFirewallHost() { return firewallHost; }
	public void setFirewallHost(String host) throws TelteTixSSLException { firewallHost = host; }
	public int getFirewallPort() { return firewallPort; }
	public void setFirewallPort(int port) throws TelteTixSSLException { firewallPort = port; }
	public String getFirewallUser() { return firewallUser; }
	public void setFirewallUser(String user) throws TelteTixSSLException { firewallUser = user; }
	public void setFirewallPassword(String password) throws TelteTixSSLException { firewallPassword = password; }
	public String getLocalHost() { return localHost; }

	/** The local address the connections are made from. */
	public void setLocalHost(String host) throws TelteTixSSLException {
		try {
			localAddress = host.isEmpty() ? null : InetAddress.getByName(host);
			localHost = host;
		} catch (UnknownHostException e) {
			throw new TelteTixSSLException(e);
		}
	}

	InetAddress localAddress() { return localAddress; }

	/** The firewall as a JDK proxy (the JDK's SOCKS client falls back from version 5 to 4 by itself). */
	Proxy proxy() {
		if (firewallType == 0)
			return Proxy.NO_PROXY;
		int port = firewallPort > 0 ? firewallPort : firewallType == 1 ? 80 : 1080;
		return new Proxy(firewallType == 1 ? Proxy.Type.HTTP : Proxy.Type.SOCKS,
			new InetSocketAddress(firewallHost, port));
	}

	/** TLS with the JDK's trust store (and host name check where the socket asks for it) deciding accept. */
	SSLContext tls() throws GeneralSecurityException {
		TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		f.init((KeyStore) null);
		X509ExtendedTrustManager jdk = (X509ExtendedTrustManager) f.getTrustManagers()[0];
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509ExtendedTrustManager() {
			public void checkServerTrusted(X509Certificate[] chain, String type, Socket socket) throws CertificateException {
				SSLSession session = ((SSLSocket) socket).getHandshakeSession();
				S s = newStatus.apply(SSLComponent.this);
				s.message = session.getProtocol() + " " + session.getCipherSuite();
				fire(l -> status.accept(l, s));
				A a = newAuthentication.apply(SSLComponent.this);
				a.certIssuer = chain[0].getIssuerX500Principal().getName();
				a.certSubject = chain[0].getSubjectX500Principal().getName();
				a.status = "OK";
				a.accept = true;
				try { jdk.checkServerTrusted(chain, type, socket); }
				catch (CertificateException e) { a.status = e.getMessage(); a.accept = false; }
				fire(l -> authentication.accept(l, a));
				if (!a.accept)
					throw new CertificateException("Server certificate rejected: " + a.status);
			}
			public void checkServerTrusted(X509Certificate[] chain, String type, SSLEngine engine) throws CertificateException { throw unused(); }
			public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException { throw unused(); }
			public void checkClientTrusted(X509Certificate[] chain, String type, Socket socket) throws CertificateException { throw unused(); }
			public void checkClientTrusted(X509Certificate[] chain, String type, SSLEngine engine) throws CertificateException { throw unused(); }
			public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException { throw unused(); }
			public X509Certificate[] getAcceptedIssuers() { return jdk.getAcceptedIssuers(); }
		} }, null);
		return context;
	}

	private static CertificateException unused() {
		return new CertificateException("only server certificates on client sockets are checked here");
	}
}
