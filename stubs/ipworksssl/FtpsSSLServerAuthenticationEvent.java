// Replacement (stubs/) for IP*Works! SSL's SSLServerAuthentication event data of Ftps: server certificate check: its issuer, subject and check status; the connection goes on only if accept is left true.
package ipworksssl;

public class FtpsSSLServerAuthenticationEvent extends SSLComponent.SSLServerAuthentication {

	public FtpsSSLServerAuthenticationEvent(Object source) {
		super(source);
	}
}
