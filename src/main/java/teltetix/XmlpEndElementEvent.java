package teltetix;

public class XmlpEndElementEvent extends java.util.EventObject {

  public String element = null;


  public XmlpEndElementEvent(Object source) {
    super(source);
  }

}
