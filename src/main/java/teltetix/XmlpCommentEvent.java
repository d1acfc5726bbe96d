package teltetix;

public class XmlpCommentEvent extends java.util.EventObject {

  public XmlpCommentEvent(Object source) {
    super(source);
  }

}
