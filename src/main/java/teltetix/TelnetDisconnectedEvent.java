package teltetix;

public class TelnetDisconnectedEvent extends java.util.EventObject {

  public TelnetDisconnectedEvent(Object source) {
    super(source);
  }

}
