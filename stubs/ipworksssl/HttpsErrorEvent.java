// Replacement (stubs/) for IP*Works! SSL's Error event data of Https: error: an error code and its text.
package ipworksssl;

public class HttpsErrorEvent extends java.util.EventObject {

	public int errorCode;
	public String description;

	public HttpsErrorEvent(Object source) {
		super(source);
	}
}
