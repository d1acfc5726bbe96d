package CalnoRio;

// Forwards channel events to the owning client under the shared lock.
public class ClientDataServer extends DataServer {

	private final ClientBase owner;

	public ClientDataServer(ClientBase owner, ComponentBase engine, Object target) throws Exception {
		super(engine, target);
		this.owner = owner;
	}

	public void onDataIn(byte[] data, String s1, String s2, String s3, boolean[] flags) {

		synchronized (lock) {
			// Data is forwarded only while the owner's state is 1 or 2 and is dropped otherwise;
			// lines and callbacks are always forwarded.
			if (ClientBase.stateOf(owner) == 1 || ClientBase.stateOf(owner) == 2) {
				owner.fireData(data, s1, s2, s3, flags);
			}
		}

	}

	public void onLineIn(String line) {

		synchronized (lock) {
			owner.fireLine(line);
		}

	}

	public void onCallback(ComponentException error, Object o, Object o1) {

		synchronized (lock) {
			owner.fireCallback(error, o, o1);
		}

	}

}
