// Replacement (stubs/) for javax.comm.SerialPortEventListener of the Java Communications API, which this
// program imports but does not ship.
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent ev);
}
