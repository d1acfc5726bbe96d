// Replacement (stubs/) for IP*Works! SSL's EndTransfer event data of Ftps: end of a file transfer.
package ipworksssl;

public class FtpsEndTransferEvent extends java.util.EventObject {

	public FtpsEndTransferEvent(Object source) {
		super(source);
	}
}
