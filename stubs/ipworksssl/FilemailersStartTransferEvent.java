// Replacement (stubs/) for IP*Works! SSL's StartTransfer event data of Filemailers: start of the message data.
package ipworksssl;

public class FilemailersStartTransferEvent extends java.util.EventObject {

	public FilemailersStartTransferEvent(Object source) {
		super(source);
	}
}
