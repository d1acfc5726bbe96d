// Replacement (stubs/) for IP*Works! SSL's DirList event data of Ftps: directory listing line (no listing is made here).
package ipworksssl;

public class FtpsDirListEvent extends java.util.EventObject {

	public FtpsDirListEvent(Object source) {
		super(source);
	}
}
