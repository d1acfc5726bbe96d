package CalnoRio;

/** A UDP endpoint's receive buffer. */
public class UdpPort extends RemoteEndpoint {

    /** Size of the receive buffer in bytes: a longer datagram is cut to it. */
    public int bufferSize = 65535;
}
