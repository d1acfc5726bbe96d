// Replacement (stubs/) for javax.comm.SerialPortEvent of the Java Communications API, which this program
// imports but does not ship: the event type, with the API's constants.
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {

	public static final int DATA_AVAILABLE = 1, OUTPUT_BUFFER_EMPTY = 2, CTS = 3, DSR = 4, RI = 5, CD = 6,
		OE = 7, PE = 8, FE = 9, BI = 10;

	private final int eventType;

	/**
	 * javax.comm's constructor also takes the old and new values, which this stub does not keep;
	 * it keeps only the event type.
	 */
	public SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
