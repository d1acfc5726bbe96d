// Replacement (stubs/) for the exception of IP*Works! SSL (package ipworksssl), which this program
// imports but does not ship: what Https, Ftps and Filemailers throw when an action or a setting fails.
package ipworksssl;

public class TelteTixSSLException extends Exception {

	public TelteTixSSLException(String message) {
		super(message);
	}

	public TelteTixSSLException(Throwable cause) {
		super(cause);
	}
}
