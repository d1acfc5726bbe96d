package CalnoRio;

/** A ComponentException raised by the SNMP engine. */
public class SnmpStatusException extends ComponentException {

    public SnmpStatusException(int code, String message) {
        super(code, message);
    }
}
