// Replacement (stubs/) for IP*Works! SSL's SSLServerAuthentication event data of Filemailers: server certificate check: its issuer, subject and check status; the connection goes on only if accept is left true.
package ipworksssl;

public class FilemailersSSLServerAuthenticationEvent extends SSLComponent.SSLServerAuthentication {

	public FilemailersSSLServerAuthenticationEvent(Object source) {
		super(source);
	}
}
