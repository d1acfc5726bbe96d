package CalnoRio;

/**
 * Receiver of one connection's events, under the lock of the engine it belongs to:
 * data in (with its flags), a whole line in, and a call finished (with its error or null).
 */
public class DataChannel {

	public final Object lock;

	/** target: what the events are about (the subclass keeps what it needs). */
	public DataChannel(ComponentBase engine, Object target) throws Exception {
		lock = engine.lock;
	}

	public void onDataIn(byte[] data, String s1, String s2, String s3, boolean[] flags) {
	}

	public void onLineIn(String line) {
	}

	public void onCallback(ComponentException error, Object o, Object o1) {
	}
}
