// Replacement (stubs/) for IP*Works! SSL's Https component, which this program imports but does not
// ship: the members its HTTPS call home (HttpsClient) and the HiC2nas log fetch (DeviceSW_HiC2nas)
// call, handed on to the JDK's HttpsURLConnection. LocalHost is bound in the SSL socket factory the JDK
// asks for each new connection. The firewall, or the HTTP proxy when ProxyServer is set, becomes the
// connection's java.net.Proxy; its user and password answer the proxy's authentication request (the
// JDK leaves Basic out of HTTPS tunnels unless jdk.http.auth.tunneling.disabledSchemes allows it);
// ProxyAuthorization is sent as is on plain HTTP; ProxySSL is kept (the JDK tunnels HTTPS always).
package ipworksssl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.TooManyListenersException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class Https extends SSLComponent<HttpsEventListener, HttpsSSLServerAuthenticationEvent, HttpsSSLStatusEvent> {

	private static final Pattern EXPIRES = Pattern.compile("(?i);\\s*expires=([^;]*)");

	private String urlScheme = "https", urlServer = "", urlPath = "", user = "", password = "";
	private int urlPort, proxySSL, proxyPort = 80;
	private String proxyServer = "", proxyUser = "", proxyPassword = "", proxyAuthorization = "";
	private String attachedFile = "", localFile = "";
	private byte[] transferredData = new byte[0];
	private SSLSocketFactory sockets;
	private HttpURLConnection connection;

	public Https() {
		super(HttpsSSLServerAuthenticationEvent::new, HttpsEventListener::SSLServerAuthentication,
			HttpsSSLStatusEvent::new, HttpsEventListener::SSLStatus);
	}

	public void addHttpsEventListener(HttpsEventListener l) throws TooManyListenersException { listen(l); }

	public void setURLScheme(String scheme) throws TelteTixSSLException { urlScheme = scheme; }
	public void setURLServer(String server) throws TelteTixSSLException { urlServer = server; }
	/** 0 (the default): the scheme's own port. */
	public void setURLPort(int port) throws TelteTixSSLException { urlPort = port; }
	public void setURLPath(String path) throws TelteTixSSLException { urlPath = path; }

	/** scheme://server[:port]/path from the URL parts. */
	public String getURL() {
		return urlScheme + "://" + urlServer + (urlPort > 0 ? ":" + urlPort : "")
			+ (urlPath.startsWith("/") ? "" : "/") + urlPath;
	}

	/** User and password are sent as Basic authorization when User is set. */
	public void setUser(String user) throws TelteTixSSLException { this.user = user; }
	public void setPassword(String password) throws TelteTixSSLException { this.password = password; }

	/** 0 automatic, 1 always, 2 never, 3 tunnel. */
	public int getProxySSL() { return proxySSL; }
	public void setProxySSL(int mode) throws TelteTixSSLException { proxySSL = mode; }
	public String getProxyServer() { return proxyServer; }
	public void setProxyServer(String server) throws TelteTixSSLException { proxyServer = server; }
	public int getProxyPort() { return proxyPort; }
	public void setProxyPort(int port) throws TelteTixSSLException { proxyPort = port; }
	public String getProxyUser() { return proxyUser; }
	public void setProxyUser(String user) throws TelteTixSSLException { proxyUser = user; }
	public void setProxyPassword(String password) throws TelteTixSSLException { proxyPassword = password; }
	public String getProxyAuthorization() { return proxyAuthorization; }
	public void setProxyAuthorization(String authorization) throws TelteTixSSLException { proxyAuthorization = authorization; }

	/** The file put sends. */
	public void setAttachedFile(String file) throws TelteTixSSLException { attachedFile = file; }

	/** Where a received body goes; when null or empty it is kept as TransferredData. */
	public void setLocalFile(String file) throws TelteTixSSLException { localFile = file == null ? "" : file; }

	public byte[] getTransferredData() { return transferredData; }

	/** false closes the connection; connections are made by get and put. */
	public void setConnected(boolean connected) throws TelteTixSSLException {
		if (connected)
			throw new TelteTixSSLException("Connections are made by get and put");
		if (connection == null)
			return;
		connection.disconnect();
		connection = null;
		HttpsDisconnectedEvent e = new HttpsDisconnectedEvent(this);
		e.description = "OK";
		fire(l -> l.disconnected(e));
	}

	public void get(String url) throws TelteTixSSLException { transferredData = request("GET", url); }

	/** Sends AttachedFile; a status other than 2xx throws. */
	public void put(String url) throws TelteTixSSLException { transferredData = request("PUT", url); }

	private byte[] request(String method, String url) throws TelteTixSSLException {
		try {
			while (true) {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxyServer.isEmpty()
					? proxy() : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort)));
				if (c instanceof HttpsURLConnection)
					((HttpsURLConnection) c).setSSLSocketFactory(sockets());
				c.setAuthenticator(new ProxyCredentials());
				c.setInstanceFollowRedirects(false);
				c.setRequestMethod(method);
				if (!user.isEmpty())
					c.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes()));
				if (!proxyAuthorization.isEmpty())
					c.setRequestProperty("Proxy-Authorization", proxyAuthorization);
				File body = method.equals("PUT") ? new File(attachedFile) : null;
				if (body != null) {
					c.setDoOutput(true);
					c.setFixedLengthStreamingMode(body.length());
				}
				c.connect();
				if (connection == null)
					connected();
				connection = c;
				if (body != null)
					try (InputStream in = new FileInputStream(body); OutputStream out = c.getOutputStream()) {
						copy(in, out, 0);
					}
				int code = c.getResponseCode();
				status(c, code);
				String location = c.getHeaderField("Location");
				if (code / 100 == 3 && location != null && redirect(location)) {
					url = new URL(new URL(url), location).toString();
					continue;
				}
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
				try (OutputStream out = localFile.isEmpty() || code / 100 != 2 ? data : new FileOutputStream(localFile)) {
					if (in != null)
						copy(in, out, 1);
				}
				if (code / 100 != 2)
					throw new TelteTixSSLException("HTTP protocol error. " + code + " " + c.getResponseMessage());
				return data.toByteArray();
			}
		} catch (IOException | GeneralSecurityException e) {
			throw new TelteTixSSLException(e);
		}
	}

	private SSLSocketFactory sockets() throws GeneralSecurityException {
		if (sockets == null)
			sockets = new LocalSockets(tls().getSocketFactory());
		return sockets;
	}

	private void connected() {
		HttpsConnectionStatusEvent s = new HttpsConnectionStatusEvent(this);
		s.connectionEvent = "Remote host connection complete";
		s.description = "OK";
		fire(l -> l.connectionStatus(s));
		HttpsConnectedEvent e = new HttpsConnectedEvent(this);
		e.description = "OK";
		fire(l -> l.connected(e));
	}

	/** Fires Status, then Header (and SetCookie) for each response header. */
	private void status(HttpURLConnection c, int code) throws IOException {
		String line = c.getHeaderField(0);
		HttpsStatusEvent s = new HttpsStatusEvent(this);
		s.HTTPVersion = line.substring(line.indexOf('/') + 1, line.indexOf(' '));
		s.statusCode = code;
		s.description = c.getResponseMessage();
		fire(l -> l.status(s));
		for (int i = 1; c.getHeaderFieldKey(i) != null; ++i) {
			HttpsHeaderEvent h = new HttpsHeaderEvent(this);
			h.field = c.getHeaderFieldKey(i);
			h.value = c.getHeaderField(i);
			fire(l -> l.header(h));
			if (h.field.equalsIgnoreCase("Set-Cookie"))
				setCookie(h.value);
		}
	}

	private void setCookie(String header) {
		HttpCookie cookie = HttpCookie.parse(header).get(0);
		HttpsSetCookieEvent e = new HttpsSetCookieEvent(this);
		e.name = cookie.getName();
		e.value = cookie.getValue();
		e.domain = Objects.toString(cookie.getDomain(), "");
		e.path = Objects.toString(cookie.getPath(), "");
		e.secure = cookie.getSecure();
		Matcher m = EXPIRES.matcher(header);
		e.expires = m.find() ? m.group(1) : "";
		fire(l -> l.setCookie(e));
	}

	/** A redirect is followed only if the listener sets accept. */
	private boolean redirect(String location) {
		HttpsRedirectEvent e = new HttpsRedirectEvent(this);
		e.location = location;
		fire(l -> l.redirect(e));
		return e.accept;
	}

	/** Copies a body, firing StartTransfer, Transfer for each piece and EndTransfer (direction 0 sent, 1 received). */
	private void copy(InputStream in, OutputStream out, int direction) throws IOException {
		HttpsStartTransferEvent start = new HttpsStartTransferEvent(this);
		start.direction = direction;
		fire(l -> l.startTransfer(start));
		byte[] b = new byte[8192];
		long total = 0;
		for (int n; (n = in.read(b)) > 0; ) {
			out.write(b, 0, n);
			HttpsTransferEvent t = new HttpsTransferEvent(this);
			t.direction = direction;
			t.bytesTransferred = total += n;
			t.text = Arrays.copyOf(b, n);
			fire(l -> l.transfer(t));
		}
		HttpsEndTransferEvent end = new HttpsEndTransferEvent(this);
		end.direction = direction;
		fire(l -> l.endTransfer(end));
	}

	/** The proxy's (or else the firewall's) user and password, for the proxy only. */
	private final class ProxyCredentials extends Authenticator {
		protected PasswordAuthentication getPasswordAuthentication() {
			String u = proxyServer.isEmpty() ? firewallUser : proxyUser;
			String p = proxyServer.isEmpty() ? firewallPassword : proxyPassword;
			return getRequestorType() == RequestorType.PROXY && !u.isEmpty()
				? new PasswordAuthentication(u, p.toCharArray()) : null;
		}
	}

	/** The JDK asks for an unconnected socket for each new connection: it is bound to LocalHost here. */
	private final class LocalSockets extends SSLSocketFactory {
		private final SSLSocketFactory tls;

		LocalSockets(SSLSocketFactory tls) { this.tls = tls; }

		public Socket createSocket() throws IOException {
			Socket s = tls.createSocket();
			if (localAddress() != null)
				s.bind(new InetSocketAddress(localAddress(), 0));
			return s;
		}

		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return tls.createSocket(s, host, port, autoClose);
		}

		public Socket createSocket(String host, int port) throws IOException {
			return tls.createSocket(host, port, localAddress(), 0);
		}

		public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
			return tls.createSocket(host, port, local, localPort);
		}

		public Socket createSocket(InetAddress host, int port) throws IOException {
			return tls.createSocket(host, port, localAddress(), 0);
		}

		public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
			return tls.createSocket(host, port, local, localPort);
		}

		public String[] getDefaultCipherSuites() { return tls.getDefaultCipherSuites(); }
		public String[] getSupportedCipherSuites() { return tls.getSupportedCipherSuites(); }
	}
}
