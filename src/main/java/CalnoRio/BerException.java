package CalnoRio;

/** BER data truncated, or an element index past the end of a sequence. */
public class BerException extends ComponentException {

    public BerException() {
        super(447, "Data truncated.");
    }
}
