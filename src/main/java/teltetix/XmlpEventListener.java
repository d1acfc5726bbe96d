package teltetix;

public interface XmlpEventListener extends java.util.EventListener {

  public void characters(XmlpCharactersEvent e);
  public void comment(XmlpCommentEvent e);
  public void endElement(XmlpEndElementEvent e);
  public void endPrefixMapping(XmlpEndPrefixMappingEvent e);
  public void error(XmlpErrorEvent e);
  public void evalEntity(XmlpEvalEntityEvent e);
  public void ignorableWhitespace(XmlpIgnorableWhitespaceEvent e);
  public void meta(XmlpMetaEvent e);
  public void PI(XmlpPIEvent e);
  public void specialSection(XmlpSpecialSectionEvent e);
  public void startElement(XmlpStartElementEvent e);
  public void startPrefixMapping(XmlpStartPrefixMappingEvent e);

}
