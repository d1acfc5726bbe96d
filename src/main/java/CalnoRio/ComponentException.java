package CalnoRio;

/**
 * Base of the exceptions the components' engines throw: an error code and a message.
 * Where no message is given, getMessage() makes one from the code.
 */
public class ComponentException extends Exception {

    public int code;
    public String message;

    public ComponentException(int code) {
        this(code, null);
    }

    public ComponentException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ComponentException(String message) {
        this(0, message);
    }

    public ComponentException(Throwable cause) {
        this(0, String.valueOf(cause.getMessage() != null ? cause.getMessage() : cause));
        initCause(cause);
    }

    public String getMessage() {
        if (message == null) message = "Error " + code + ".";
        return message;
    }
}
