// Replacement (stubs/) for IP*Works! SSL's Status event data of Https: the response's status line.
package ipworksssl;

public class HttpsStatusEvent extends java.util.EventObject {

	public String HTTPVersion;
	public int statusCode;
	public String description;

	public HttpsStatusEvent(Object source) {
		super(source);
	}
}
