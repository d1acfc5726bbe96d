package teltetix;

public class XmlpCharactersEvent extends java.util.EventObject {

  public byte[] text = null;


  public XmlpCharactersEvent(Object source) {
    super(source);
  }

}
