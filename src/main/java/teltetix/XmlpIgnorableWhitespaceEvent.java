package teltetix;

public class XmlpIgnorableWhitespaceEvent extends java.util.EventObject {

  public byte[] text = null;


  public XmlpIgnorableWhitespaceEvent(Object source) {
    super(source);
  }

}
