package teltetix;

public class XmlpMetaEvent extends java.util.EventObject {

  public XmlpMetaEvent(Object source) {
    super(source);
  }

}
