package teltetix;

public class XmlpEndPrefixMappingEvent extends java.util.EventObject {

  public XmlpEndPrefixMappingEvent(Object source) {
    super(source);
  }

}
