package teltetix;

public class XmlpErrorEvent extends java.util.EventObject {

  public int errorCode = 0;
  public String description = null;


  public XmlpErrorEvent(Object source) {
    super(source);
  }

}
