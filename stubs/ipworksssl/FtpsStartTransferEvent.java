// Replacement (stubs/) for IP*Works! SSL's StartTransfer event data of Ftps: start of a file transfer.
package ipworksssl;

public class FtpsStartTransferEvent extends java.util.EventObject {

	public FtpsStartTransferEvent(Object source) {
		super(source);
	}
}
