package teltetix;

public class TelnetCommandEvent extends java.util.EventObject {

  public int command = 0;


  public TelnetCommandEvent(Object source) {
    super(source);
  }

}
