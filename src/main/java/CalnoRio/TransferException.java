package CalnoRio;

/** A file could not be opened, read or written during a transfer (codes 303-305). */
public class TransferException extends ComponentException {

    public TransferException(int code, String message) {
        super(code, message);
    }
}
