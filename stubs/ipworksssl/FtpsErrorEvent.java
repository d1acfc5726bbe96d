// Replacement (stubs/) for IP*Works! SSL's Error event data of Ftps: error: an error code and its text.
package ipworksssl;

public class FtpsErrorEvent extends java.util.EventObject {

	public int errorCode;
	public String description;

	public FtpsErrorEvent(Object source) {
		super(source);
	}
}
