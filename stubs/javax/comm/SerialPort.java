// Replacement (stubs/) for javax.comm.SerialPort of the Java Communications API, which this program
// imports but does not ship: an open port handed on to jSerialComm (com.fazecast:jSerialComm), whose
// data-available events reach the one SerialPortEventListener.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;
import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPort {

	public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
	public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;

	private final com.fazecast.jSerialComm.SerialPort port;
	private SerialPortEventListener listener;

	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
	}

	public InputStream getInputStream() {
		return port.getInputStream();
	}

	public OutputStream getOutputStream() {
		return port.getOutputStream();
	}

	public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
		if (listener != null)
			throw new TooManyListenersException();
		listener = l;
	}

	public void notifyOnDataAvailable(boolean enable) {
		if (!enable) {
			port.removeDataListener();
			return;
		}
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent e) {
				if (listener != null)
					listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
			}
		});
	}

	/** Parity and stop bits take jSerialComm's values, which STOPBITS_1 and PARITY_NONE are. */
	public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws IOException {
		if (!port.setComPortParameters(baud, dataBits, stopBits, parity))
			throw new IOException("Unsupported parameters for " + port.getSystemPortName());
	}

	public void close() {
		port.removeDataListener();
		port.closePort();
	}
}
