// Replacement (stubs/) for IP*Works! SSL's Connected event data of Https: connection made: status code and text.
package ipworksssl;

public class HttpsConnectedEvent extends java.util.EventObject {

	public int statusCode;
	public String description;

	public HttpsConnectedEvent(Object source) {
		super(source);
	}
}
