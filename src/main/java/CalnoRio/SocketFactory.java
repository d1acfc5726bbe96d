package CalnoRio;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

/** What the components ask of the platform: sockets, events, temporary and random-access files. */
public interface SocketFactory {

	boolean isReuseAddressEnabled(DatagramSocket socket);
	void setSocketReceiveBufferSize(Socket socket, int size) throws SocketException;
	int getSocketReceiveBufferSize(Socket socket) throws SocketException;
	void setSocketSendBufferSize(Socket socket, int size) throws SocketException;
	int getSocketSendBufferSize(Socket socket) throws SocketException;
	DatagramSocket createDatagramSocket(InetAddress address, int port, boolean reuseAddress) throws IOException;
	void connectDatagramSocket(DatagramSocket socket, InetAddress address, int port) throws SecurityException, IllegalArgumentException;
	void setDatagramReceiveBufferSize(DatagramSocket socket, int size) throws SocketException;
	int getDatagramReceiveBufferSize(DatagramSocket socket) throws SocketException;
	void setDatagramSendBufferSize(DatagramSocket socket, int size) throws SocketException;
	int getDatagramSendBufferSize(DatagramSocket socket) throws SocketException;
	MulticastSocket createMulticastSocket(InetAddress address, int port, boolean reuseAddress) throws IOException;
	void setMulticastTimeToLive(MulticastSocket socket, int ttl) throws IOException;
	int getMulticastTimeToLive(MulticastSocket socket) throws IOException;
	void setPacketData(DatagramPacket packet, byte[] data, int offset, int length);
	void dispatchEvent(AWTEvent event);
	AWTEvent getEventPlaceholder(Object target);
	boolean isEventDispatchThread();
	void pushEventQueue(EventQueue queue, EventQueue newQueue);
	File createTempFile() throws ComponentException;
	File createTempFileIn(String directoryPath) throws ComponentException;
	String encodeUrl(String text) throws IOException;
	String replaceAllText(String text, String target, String replacement);
	File[] listRoots();
	RandomAccessFile openRandomAccessFile(String path, long position) throws IOException;
}
