package CalnoRio;

/** A ComponentException raised by the SNMP engine. */
public class SnmpBaseException extends ComponentException {

    public SnmpBaseException(int code, String message) {
        super(code, message);
    }
}
