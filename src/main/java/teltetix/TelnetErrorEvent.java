package teltetix;

public class TelnetErrorEvent extends java.util.EventObject {

  public int errorCode = 0;
  public String description = null;


  public TelnetErrorEvent(Object source) {
    super(source);
  }

}
