package CalnoRio;

/**
 * SnmpException is thrown when exceptional situations are encountered while processing SNMP packets.
 *
 */
public class SnmpException extends SnmpStatusException {

    /**
     * Bad Object Index
     */
    public static final int BAD_OBJECT_INDEX = 301;
    /**
     * Value exceeds maximum number of objects allowed
     */
    public static final int MAX_OBJECTS_EXCEEDED = 302;
    /**
     * The value must be an IP address in &quot;dotted&quot; format.
     */
    public static final int BAD_IP_FORMAT = 303;
    /**
     * Unsupported SNMP version
     */
    public static final int UNSUPPORTED_VERSION = 305;
    /**
     * Unknown PDU type
     */
    public static final int UNKNOWN_PDU_TYPE = 306;
    /**
     * Busy performing current operation
     */
    public static final int BUSY = 307;
    /**
     * User authentication failed (signature of incoming packet could not be verified with the
     * local user credentials)
     */
    public static final int AUTH_SIGNATURE_FAILED = 308;
    /**
     * User authentication failed (incoming packet claims to be signed but local user credentials
     * do not provide an authentication password)
     */
    public static final int AUTH_NO_PASSWORD = 309;
    /**
     * User authentication failed (incoming packet claims to be signed but it is missing the
     * signature)
     */
    public static final int AUTH_NO_SIGNATURE = 310;
    /**
     * RemoteEngineTime must be known in order to complete the requested operation. Perform a
     * discover first.
     */
    public static final int ENGINE_TIME_UNKNOWN = 311;
    /**
     * Timeout must be positive for the requested operation.
     */
    public static final int TIMEOUT_NOT_POSITIVE = 312;
    /**
     * Decryption of incoming packet failed (local user credentials are not the right ones or the
     * packet is malformed)
     */
    public static final int DECRYPTION_FAILED = 313;
    /**
     * Decryption of incoming packet failed (incoming packet is encrypted but local user
     * credentials do not provide an encryption password)
     */
    public static final int NO_PRIV_PASSWORD = 314;
    public static final int ERROR_CODE_315 = 315;
    /**
     * Security model used in incoming packed is not supported
     */
    public static final int UNSUPPORTED_SECURITY_MODEL = 316;
    /**
     * Buffer size is not big enough for the transmited packed.
     */
    public static final int BUFFER_TOO_SMALL = 317;
    public static final int ERROR_CODE_318 = 318;
    /**
     * Operation not permitted in current role.
     */
    public static final int OPERATION_NOT_PERMITTED = 319;
    /**
     * Bad packet.
     */
    public static final int BAD_PACKET = 320;
    /**
     * An authenticated message was expected, but the received message is not signed.
     */
    public static final int UNSIGNED_MESSAGE = 321;

    /**
     * Initializes a new instance of the <b>SnmpException</b>
     * class.
     *
     * @param code the exception code
     * @param text the exception message
     */
    public SnmpException(int code, String text) {
        super(code, text);
    }

    /**
     * Initializes a new instance of the <b>SnmpException</b>
     * class with default parameters.
     *
     * @param code the exception code
     */
    public SnmpException(int code) {
        super(code, null);
    }

    public String getMessage() {
        if (super.message == null)
            switch (super.code) {
                case BAD_OBJECT_INDEX: super.message = "Bad Object Index."; break;
                case MAX_OBJECTS_EXCEEDED: super.message = "Value exceeds maximum number of objects allowed."; break;
                case BAD_IP_FORMAT: super.message = "The value must be an IP address in dotted format."; break;
                case UNSUPPORTED_VERSION: super.message = "Unsupported SNMP version."; break;
                case UNKNOWN_PDU_TYPE: super.message = "Unknown PDU type."; break;
                case BUSY: super.message = "Busy performing current action."; break;
                case AUTH_SIGNATURE_FAILED: super.message = "User authentication failed (signature of incoming packet could not be verified with the local user credentials)."; break;
                case AUTH_NO_PASSWORD: super.message = "User authentication failed (incoming packet claims to be signed but local user credentials do not provide an authentication password)."; break;
                case AUTH_NO_SIGNATURE: super.message = "User authentication failed (incoming packet claims to be signed but it is missing the signature)."; break;
                case ENGINE_TIME_UNKNOWN: super.message = "RemoteEngineTime must be known in order to complete the requested operation. Perform a discover first."; break;
                case TIMEOUT_NOT_POSITIVE: super.message = "Timeout must be positive for the requested operation."; break;
                case DECRYPTION_FAILED: super.message = "Decryption of incoming packet failed (local user credentials are not the right ones or the packet is malformed)."; break;
                case NO_PRIV_PASSWORD: super.message = "Decryption of incoming packet failed (incoming packet is encrypted but local user credentials do not provide an encryption password)."; break;
                case UNSUPPORTED_SECURITY_MODEL: super.message = "Security model used in incoming packed is not supported."; break;
                case OPERATION_NOT_PERMITTED: super.message = "Operation not permited in curent role."; break;
                case BAD_PACKET: super.message = "Bad packet."; break;
                case UNSIGNED_MESSAGE: super.message = "An authenticated message was expected, but the received message is not signed."; break;
                default: super.getMessage();
            }
        return super.message;
    }
}
