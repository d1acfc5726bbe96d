package CalnoRio;

/** An engine with a lock that its owner and its I/O share, and a timeout in seconds. */
public class ComponentBase extends ComponentCore {

    public Object lock = new Object();
    public int timeout;
}
