package teltetix;

public class XmlpStartPrefixMappingEvent extends java.util.EventObject {

  public XmlpStartPrefixMappingEvent(Object source) {
    super(source);
  }

}
