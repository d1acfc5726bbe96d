package CalnoRio;

/** The SNMP engine's operating mode, and the security provider level all engines share. */
public class SnmpConstants extends UdpPort {

    /** The runtime's level: above 3 the JCE gives HMAC and DES (CryptoSecurityProtocol). */
    public static int javaVersion = Runtime.version().feature();
    public static int defaultProvider = javaVersion;

    /** Non-zero when an operation waits for its response (Timeout above 0). */
    public int blockingMode;
    /** When set, received packets are left to it instead of being processed here. */
    public Object delegate;
}
