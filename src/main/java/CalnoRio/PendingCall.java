package CalnoRio;

public class PendingCall {

	// A call recorded for later delivery to the owner; dispatch() forwards it
	// according to state (2..7) and state 0 means nothing is pending.
	private ClientBase owner;
	private int state;
	private ComponentException error;
	private String name;
	private Object firstArg;
	private Object secondArg;
	private byte[] data;
	private String text1;
	private String text2;
	private String text3;
	private boolean[] flags;

	public PendingCall(ClientBase client) {
		owner = client;
	}

	public void scheduleFail(ComponentException e) {

		state = 4;
		error = e;

	}

	public void scheduleFileOp(String name, ComponentException e) {

		state = 7;
		this.name = name;
		error = e;

	}

	public void scheduleClose(ComponentException e) {

		state = 5;
		error = e;

	}

	public void scheduleData(byte[] data, String s1, String s2,
			String s3, boolean[] flags) {

		state = 3;
		this.data = data;
		text1 = s1;
		text2 = s2;
		text3 = s3;
		this.flags = flags;

	}

	public void scheduleLine(String line) {

		state = 2;
		text3 = line;

	}

	public void scheduleCallback(ComponentException e, Object arg1,
			Object arg2) {

		state = 6;
		error = e;
		firstArg = arg1;
		secondArg = arg2;

	}

	public void dispatch() {

		switch (state) {
		case 2:
			owner.fireLine(text3);
			break;
		case 3:
			owner.fireData(data, text1, text2, text3, flags);
			break;
		case 4:
			owner.fireFailure(error);
			break;
		case 5:
			owner.fireClose(error);
			break;
		case 6:
			owner.fireCallback(error, firstArg, secondArg);
			break;
		case 7:
			owner.fireFileOp(name, error);
			break;
		}
		state = 0;

	}

	public boolean isIdle() {
		return state == 0;
	}

}
