// Replacement (stubs/) for IP*Works! SSL's Transfer event data of Filemailers: transfer progress (not reported here).
package ipworksssl;

public class FilemailersTransferEvent extends java.util.EventObject {

	public FilemailersTransferEvent(Object source) {
		super(source);
	}
}
