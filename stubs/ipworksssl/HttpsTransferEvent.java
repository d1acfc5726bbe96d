// Replacement (stubs/) for IP*Works! SSL's Transfer event data of Https: a piece of a body: direction, bytes so far and the piece.
package ipworksssl;

public class HttpsTransferEvent extends java.util.EventObject {

	public int direction;
	public long bytesTransferred;
	public byte[] text;

	public HttpsTransferEvent(Object source) {
		super(source);
	}
}
