// Replacement (stubs/) for IP*Works! SSL's Transfer event data of Ftps: transfer progress (not reported here).
package ipworksssl;

public class FtpsTransferEvent extends java.util.EventObject {

	public FtpsTransferEvent(Object source) {
		super(source);
	}
}
