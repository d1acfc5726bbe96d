package teltetix;

public class TelnetConnectedEvent extends java.util.EventObject {

  public TelnetConnectedEvent(Object source) {
    super(source);
  }

}
