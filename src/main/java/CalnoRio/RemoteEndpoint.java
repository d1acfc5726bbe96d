package CalnoRio;

/** An engine's remote party: the host and port its packets go to. */
public class RemoteEndpoint extends ComponentBase {

    public String remoteHost = "";
    public int remotePort;
}
