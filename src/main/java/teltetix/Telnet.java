package teltetix;

import CalnoRio.ComponentException;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TelnetNotificationHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Telnet client. connect() opens the session on port 23 (or the port of a "host:port"), the
 * protocol itself is Apache commons-net's TelnetClient; received data arrive as dataIn from a
 * reader thread, end of stream as disconnected, the server's option negotiation as
 * doDo/dont/will/wont/command.
 */
public class Telnet implements TelnetNotificationHandler {

  private String remoteHost = "";
  private transient TelnetClient client = null;

  private transient TelnetEventListener listener = null;


  public void setRemoteHost(String remoteHost) throws TelteTixException {
    this.remoteHost = remoteHost;
  }

  public void connect(String host) throws TelteTixException {
    setRemoteHost(host);
    int i = remoteHost.indexOf(':');
    client = new TelnetClient();
    client.registerNotifHandler(this);
    try {
      client.connect(i < 0 ? remoteHost : remoteHost.substring(0, i), i < 0 ? 23 : Integer.parseInt(remoteHost.substring(i + 1)));
    } catch(IOException | NumberFormatException _e) {
      throw new TelteTixException(new ComponentException(_e));
    }
    fireConnectionStatus("Remote host connected", 0, "OK");
    fireConnected();
    final InputStream in = client.getInputStream();
    Thread reader = new Thread(() -> {
      byte[] buffer = new byte[1024];
      try {
        for (int n; (n = in.read(buffer)) >= 0; ) if (n > 0) fireDataIn(Arrays.copyOf(buffer, n));
      } catch(IOException _e) {
        fireError(0, String.valueOf(_e.getMessage()));
      }
      fireDisconnected();
    }, "Telnet " + remoteHost);
    reader.setDaemon(true);
    reader.start();
  }

  public void disconnect() throws TelteTixException {
    try {
      if (client != null) client.disconnect();
    } catch(IOException _e) {
      throw new TelteTixException(new ComponentException(_e));
    }
  }

  public void send(byte[] text) throws TelteTixException {
    if (client == null || !client.isConnected())
      throw new TelteTixException(new ComponentException(107, "Not connected."));
    try {
      client.getOutputStream().write(text);
      client.getOutputStream().flush();
    } catch(IOException _e) {
      throw new TelteTixException(new ComponentException(_e));
    }
  }

  /** commons-net's report of a DO, DONT, WILL, WONT or other command received from the server. */
  public void receivedNegotiation(int negotiationCode, int optionCode) {
    if (listener == null) return;
    try {
      switch (negotiationCode) {
        case RECEIVED_DO: { TelnetDoDoEvent e = new TelnetDoDoEvent(this); e.optionCode = optionCode; listener.doDo(e); break; }
        case RECEIVED_DONT: { TelnetDontEvent e = new TelnetDontEvent(this); e.optionCode = optionCode; listener.dont(e); break; }
        case RECEIVED_WILL: { TelnetWillEvent e = new TelnetWillEvent(this); e.optionCode = optionCode; listener.will(e); break; }
        case RECEIVED_WONT: { TelnetWontEvent e = new TelnetWontEvent(this); e.optionCode = optionCode; listener.wont(e); break; }
        default: { TelnetCommandEvent e = new TelnetCommandEvent(this); e.command = optionCode; listener.command(e); }
      }
    }
    catch(Throwable t) { }
  }

  private void fireConnected() {
    if (listener != null) {
      TelnetConnectedEvent e = new TelnetConnectedEvent(this);
  try {
    listener.connected(e);
  }
  catch(Throwable t) { }
    }

  }
  private void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (listener != null) {
      TelnetConnectionStatusEvent e = new TelnetConnectionStatusEvent(this);
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;
  try {
    listener.connectionStatus(e);
  }
  catch(Throwable t) { }
    }

  }
  private void fireDataIn(byte[] text) {
    if (listener != null) {
      TelnetDataInEvent e = new TelnetDataInEvent(this);
      e.text = text;
  try {
    listener.dataIn(e);
  }
  catch(Throwable t) { }
    }

  }
  private void fireDisconnected() {
    if (listener != null) {
      TelnetDisconnectedEvent e = new TelnetDisconnectedEvent(this);
  try {
    listener.disconnected(e);
  }
  catch(Throwable t) { }
    }

  }
  private void fireError(int errorCode, String description) {
    if (listener != null) {
      TelnetErrorEvent e = new TelnetErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
  try {
    listener.error(e);
  }
  catch(Throwable t) { }
    }

  }
  public synchronized void addTelnetEventListener(TelnetEventListener l)
      throws java.util.TooManyListenersException {
    listener = l;

  }

}
