package CalnoRio;

/** The connection was lost or could not be made. */
public class ConnectionException extends ComponentException {

    public ConnectionException(int code) {
        super(code, code == 32000 ? "Not connected." : null);
    }
}
