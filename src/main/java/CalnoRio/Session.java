package CalnoRio;

public interface Session {

	void handle(Object objs) throws ComponentException;

	Object getResult() throws ComponentException;

	String getName();

	int getStatus();

}
