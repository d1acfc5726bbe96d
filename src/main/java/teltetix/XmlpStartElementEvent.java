package teltetix;

public class XmlpStartElementEvent extends java.util.EventObject {

  public String element = null;


  public XmlpStartElementEvent(Object source) {
    super(source);
  }

}
