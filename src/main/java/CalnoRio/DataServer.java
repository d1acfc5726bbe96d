package CalnoRio;

/** Receiver of the events of the connections a listening engine accepts: as DataChannel. */
public class DataServer extends DataChannel {

	public DataServer(ComponentBase engine, Object target) throws Exception {
		super(engine, target);
	}
}
