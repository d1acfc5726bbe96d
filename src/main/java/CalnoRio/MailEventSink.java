package CalnoRio;

/** Htmlmailer's event sink (as SnmpEventListener is Snmpmgr's): the engine fires its events through it. */
public interface MailEventSink {

	void fireConnectionStatus(String connectionEvent, int statusCode, String description);

	void fireEndTransfer();

	void fireError(int errorCode, String description);

	/**
	 * direction 0 is a line sent and 1 is a line received.
	 */
	void firePITrail(int direction, String message);

	void fireStartTransfer();

	void fireTransfer(long bytesTransferred);
}
