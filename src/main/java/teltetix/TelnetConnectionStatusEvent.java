package teltetix;

public class TelnetConnectionStatusEvent extends java.util.EventObject {

  public String connectionEvent = null;
  public int statusCode = 0;
  public String description = null;


  public TelnetConnectionStatusEvent(Object source) {
    super(source);
  }

}
