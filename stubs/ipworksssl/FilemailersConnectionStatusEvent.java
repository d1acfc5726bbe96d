// Replacement (stubs/) for IP*Works! SSL's ConnectionStatus event data of Filemailers: connection status: a connection step, its status code and text.
package ipworksssl;

public class FilemailersConnectionStatusEvent extends java.util.EventObject {

	public String connectionEvent;
	public int statusCode;
	public String description;

	public FilemailersConnectionStatusEvent(Object source) {
		super(source);
	}
}
