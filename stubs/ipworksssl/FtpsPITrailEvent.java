// Replacement (stubs/) for IP*Works! SSL's PITrail event data of Ftps: protocol trail: a line sent (direction 0), received (1) or information (2).
package ipworksssl;

public class FtpsPITrailEvent extends java.util.EventObject {

	public int direction;
	public String message;

	public FtpsPITrailEvent(Object source) {
		super(source);
	}
}
