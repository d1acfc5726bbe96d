// Replacement (stubs/) for IP*Works! SSL's Redirect event data of Https: a redirect from the server; it is followed only if the listener sets accept.
package ipworksssl;

public class HttpsRedirectEvent extends java.util.EventObject {

	public String location;
	public boolean accept;

	public HttpsRedirectEvent(Object source) {
		super(source);
	}
}
