package CalnoRio;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * A UDP engine: while active, a DatagramSocket bound to LocalHost/LocalPort. Packets go to
 * RemoteHost/RemotePort; doEvents() hands each received datagram to notifyPacket while
 * holding lock. Timeout is in seconds; 0 makes operations asynchronous.
 */
public class UdpComponent extends SnmpConstants {

    public int maxMessageSize = 65507;
    public boolean acceptData = true;
    private String localHost = "";
    private int localPort;
    private DatagramSocket socket;
    private long deadline;
    private ComponentException error;

    public UdpComponent(Object parent, Object owner) {
    }

    public void connect(boolean active) throws ComponentException {
        if (active == isConnected()) return;
        if (!active) {
            socket.close();
            socket = null;
            return;
        }
        try {
            socket = new DatagramSocket(localHost.length() == 0 ? new InetSocketAddress(localPort)
                : new InetSocketAddress(localHost, localPort));
        } catch (IOException e) {
            throw new ComponentException(e);
        }
    }

    public boolean isConnected() {
        return socket != null;
    }

    public boolean isActive() {
        return isConnected();
    }

    public void setLocalHost(String host) throws ComponentException {
        localHost = Encoding.normalize(host);
    }

    /** LocalHost when set, else this machine's address. */
    public String getLocalHost() {
        if (localHost.length() > 0) return localHost;
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            return "127.0.0.1";
        }
    }

    public void setLocalPort(int port) throws ComponentException {
        localPort = port;
    }

    /** The bound port while active (LocalPort 0 binds any free port). */
    public int getLocalPort() {
        return socket != null ? socket.getLocalPort() : localPort;
    }

    public void changeLocalPort(int port) throws ComponentException {
        setLocalPort(port);
    }

    public void setAddress(String host) throws ComponentException {
        remoteHost = Encoding.normalize(host);
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemotePort(int port) throws ComponentException {
        remotePort = port;
    }

    public void setTimeout(int seconds) throws ComponentException {
        timeout = seconds;
        blockingMode = seconds > 0 ? 1 : 0;
    }

    public int getTimeout() {
        return timeout;
    }

    /** When false, doEvents() drops what it receives. */
    public void setAcceptData(boolean accept) throws ComponentException {
        acceptData = accept;
    }

    /** This build has one edition: nothing changes with it. */
    public void setEditionMode(boolean edition) {
    }

    public String config(String setting) throws ComponentException {
        return handleProperty(new SnmpRequest(setting));
    }

    public String handleProperty(SnmpRequest request) throws ComponentException {
        throw new ComponentException("Unknown configuration setting: " + request.name + ".");
    }

    public void sendPacket(byte[] packet) throws ComponentException {
        try {
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(remoteHost), remotePort));
        } catch (IOException e) {
            throw new ComponentException(e);
        }
    }

    /** Starts an operation: it times out Timeout seconds from now. */
    public void prepareOperation() {
        deadline = System.currentTimeMillis() + 1000L * timeout;
        error = null;
    }

    /** Records an error for doEvents() to throw. */
    public void reportError(ComponentException e) {
        error = e;
    }

    public void signalError(ComponentException e) {
        reportError(e);
    }

    /**
     * Hands on one datagram. An operation waiting for its response (its caller holds lock)
     * waits up to its deadline, then fails with "Timeout."; any other caller takes only what
     * has arrived. Then throws the error recorded by reportError, if any.
     */
    public void doEvents() throws ComponentException {
        if (socket == null) return;
        boolean waiting = Thread.holdsLock(lock);
        try {
            long wait = waiting ? deadline - System.currentTimeMillis() : 1;
            if (wait <= 0) throw new SocketTimeoutException();
            socket.setSoTimeout((int) wait);
            DatagramPacket packet = new DatagramPacket(new byte[bufferSize], bufferSize);
            socket.receive(packet);
            if (acceptData) synchronized (lock) {
                notifyPacket(Encoding.copyRange(packet.getData(), 0, packet.getLength()),
                    packet.getAddress().getHostAddress(), packet.getPort());
            }
        } catch (SocketTimeoutException e) {
            if (waiting) throw new ComponentException("Timeout.");
        } catch (IOException e) {
            throw new ComponentException(e);
        }
        if (error != null) {
            ComponentException e = error;
            error = null;
            throw e;
        }
    }

    /** A datagram has arrived from host:port. */
    public void notifyPacket(byte[] packet, String host, int port) {
    }
}
