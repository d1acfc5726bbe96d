package teltetix;

public class TelnetDataInEvent extends java.util.EventObject {

  public byte[] text = null;


  public TelnetDataInEvent(Object source) {
    super(source);
  }

}
