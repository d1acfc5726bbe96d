// Replacement (stubs/) for IP*Works! SSL's EndTransfer event data of Https: end of a body: direction 0 sent, 1 received.
package ipworksssl;

public class HttpsEndTransferEvent extends java.util.EventObject {

	public int direction;

	public HttpsEndTransferEvent(Object source) {
		super(source);
	}
}
