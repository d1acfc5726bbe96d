// Replacement (stubs/) for IP*Works! SSL's SSLStatus event data of Ftps: TLS progress text.
package ipworksssl;

public class FtpsSSLStatusEvent extends SSLComponent.SSLStatus {

	public FtpsSSLStatusEvent(Object source) {
		super(source);
	}
}
