// Replacement (stubs/) for IP*Works! SSL's SSLStatus event data of Https: TLS progress text.
package ipworksssl;

public class HttpsSSLStatusEvent extends SSLComponent.SSLStatus {

	public HttpsSSLStatusEvent(Object source) {
		super(source);
	}
}
