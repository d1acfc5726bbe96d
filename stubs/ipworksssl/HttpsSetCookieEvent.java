// Replacement (stubs/) for IP*Works! SSL's SetCookie event data of Https: one cookie the server sets.
package ipworksssl;

public class HttpsSetCookieEvent extends java.util.EventObject {

	public String name;
	public String value;
	public String expires;
	public String domain;
	public String path;
	public boolean secure;

	public HttpsSetCookieEvent(Object source) {
		super(source);
	}
}
