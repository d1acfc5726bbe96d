package teltetix;

public class TelnetDoDoEvent extends java.util.EventObject {

  public int optionCode = 0;


  public TelnetDoDoEvent(Object source) {
    super(source);
  }

}
