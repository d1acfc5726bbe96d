// Replacement (stubs/) for IP*Works! SSL's SSLServerAuthentication event data of Https: server certificate check: its issuer, subject and check status; the connection goes on only if accept is left true.
package ipworksssl;

public class HttpsSSLServerAuthenticationEvent extends SSLComponent.SSLServerAuthentication {

	public HttpsSSLServerAuthenticationEvent(Object source) {
		super(source);
	}
}
