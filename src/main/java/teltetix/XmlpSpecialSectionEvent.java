package teltetix;

public class XmlpSpecialSectionEvent extends java.util.EventObject {

  public XmlpSpecialSectionEvent(Object source) {
    super(source);
  }

}
