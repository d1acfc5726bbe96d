package CalnoRio;

// Forwards channel events to the owning client under the shared lock.
public class AbClosure2 extends DataChannel {

	private final ClientBase owner;

	public AbClosure2(ClientBase value, ComponentBase o, Object value2) throws Exception {
		super(o, value2);
		this.owner = value;
	}

	public void onDataIn(byte[] o, String s1, String s2, String s3, boolean[] flag) {

		synchronized (lock) {
			if (ClientBase.stateOf(owner) == 1 || ClientBase.stateOf(owner) == 2) {
				owner.fireData(o, s1, s2, s3, flag);
			}
		}

	}

	public void onLineIn(String s1) {

		synchronized (lock) {
			owner.fireLine(s1);
		}

	}

	public void onCallback(ComponentException error, Object o, Object o1) {

		synchronized (lock) {
			owner.fireCallback(error, o, o1);
		}

	}

}
