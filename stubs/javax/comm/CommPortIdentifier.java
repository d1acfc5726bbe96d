// Replacement (stubs/) for javax.comm.CommPortIdentifier of the Java Communications API, which this
// program imports but does not ship: the serial ports that jSerialComm (com.fazecast:jSerialComm) finds,
// after the device paths named in the system property javax.comm.ports (comma-separated), so that a
// pseudo-terminal (socat) can stand in for the modem line.
package javax.comm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<>();
		for (String path : System.getProperty("javax.comm.ports", "").split(","))
			if (!path.isBlank())
				ports.add(new CommPortIdentifier(path.trim()));
		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts())
			ports.add(new CommPortIdentifier(port.getSystemPortName()));
		return ports.elements();
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public String getName() {
		return name;
	}

	/** Opens the port; owner and timeout are not used (jSerialComm opens at once or fails). */
	public SerialPort open(String owner, int timeout) throws IOException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		if (!port.openPort())
			throw new IOException("Cannot open " + name + ": error " + port.getLastErrorCode());
		return new SerialPort(port);
	}
}
