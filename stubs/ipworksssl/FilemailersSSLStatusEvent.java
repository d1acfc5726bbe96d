// Replacement (stubs/) for IP*Works! SSL's SSLStatus event data of Filemailers: TLS progress text.
package ipworksssl;

public class FilemailersSSLStatusEvent extends SSLComponent.SSLStatus {

	public FilemailersSSLStatusEvent(Object source) {
		super(source);
	}
}
