// Replacement (stubs/) for IP*Works! SSL's StartTransfer event data of Https: start of a body: direction 0 sent, 1 received.
package ipworksssl;

public class HttpsStartTransferEvent extends java.util.EventObject {

	public int direction;

	public HttpsStartTransferEvent(Object source) {
		super(source);
	}
}
