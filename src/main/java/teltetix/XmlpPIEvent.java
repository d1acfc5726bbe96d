package teltetix;

public class XmlpPIEvent extends java.util.EventObject {

  public XmlpPIEvent(Object source) {
    super(source);
  }

}
