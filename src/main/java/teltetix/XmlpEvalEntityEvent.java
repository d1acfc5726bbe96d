package teltetix;

public class XmlpEvalEntityEvent extends java.util.EventObject {

  public XmlpEvalEntityEvent(Object source) {
    super(source);
  }

}
