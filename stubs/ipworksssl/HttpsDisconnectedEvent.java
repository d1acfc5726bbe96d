// Replacement (stubs/) for IP*Works! SSL's Disconnected event data of Https: connection closed: status code and text.
package ipworksssl;

public class HttpsDisconnectedEvent extends java.util.EventObject {

	public int statusCode;
	public String description;

	public HttpsDisconnectedEvent(Object source) {
		super(source);
	}
}
