// Replacement (stubs/) for IP*Works! SSL's ConnectionStatus event data of Ftps: connection status: a connection step, its status code and text.
package ipworksssl;

public class FtpsConnectionStatusEvent extends java.util.EventObject {

	public String connectionEvent;
	public int statusCode;
	public String description;

	public FtpsConnectionStatusEvent(Object source) {
		super(source);
	}
}
