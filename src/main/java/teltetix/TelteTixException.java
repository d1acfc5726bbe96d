package teltetix;

import CalnoRio.ComponentException;

/** The exception the teltetix components throw: the engine's error code and message. */
public class TelteTixException extends Exception {

    private final int code;

    public TelteTixException(ComponentException e) {
        super(e.getMessage(), e);
        code = e.code;
    }

    public int getCode() {
        return code;
    }
}
