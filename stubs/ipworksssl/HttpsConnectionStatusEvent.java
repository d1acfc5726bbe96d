// Replacement (stubs/) for IP*Works! SSL's ConnectionStatus event data of Https: connection status: a connection step, its status code and text.
package ipworksssl;

public class HttpsConnectionStatusEvent extends java.util.EventObject {

	public String connectionEvent;
	public int statusCode;
	public String description;

	public HttpsConnectionStatusEvent(Object source) {
		super(source);
	}
}
