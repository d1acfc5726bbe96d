// Replacement (stubs/) for IP*Works! SSL's Header event data of Https: one response header.
package ipworksssl;

public class HttpsHeaderEvent extends java.util.EventObject {

	public String field;
	public String value;

	public HttpsHeaderEvent(Object source) {
		super(source);
	}
}
