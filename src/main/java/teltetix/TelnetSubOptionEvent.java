package teltetix;

public class TelnetSubOptionEvent extends java.util.EventObject {

  public TelnetSubOptionEvent(Object source) {
    super(source);
  }

}
