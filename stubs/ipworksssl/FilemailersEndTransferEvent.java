// Replacement (stubs/) for IP*Works! SSL's EndTransfer event data of Filemailers: end of the message data.
package ipworksssl;

public class FilemailersEndTransferEvent extends java.util.EventObject {

	public FilemailersEndTransferEvent(Object source) {
		super(source);
	}
}
