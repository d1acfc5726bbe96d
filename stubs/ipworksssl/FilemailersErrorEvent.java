// Replacement (stubs/) for IP*Works! SSL's Error event data of Filemailers: error: an error code and its text.
package ipworksssl;

public class FilemailersErrorEvent extends java.util.EventObject {

	public int errorCode;
	public String description;

	public FilemailersErrorEvent(Object source) {
		super(source);
	}
}
