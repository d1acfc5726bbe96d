package teltetix;

import CalnoRio.ComponentException;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * XML event parser. input() gathers the document's text, flush() parses it and fires the events
 * on the caller's thread; the attribute getters describe the element whose startElement is being
 * delivered. Lenient where the program's own files need it: any number of top-level elements,
 * attribute values with or without quotes. Text that is only whitespace goes to
 * ignorableWhitespace, CDATA to characters; comments, PIs and declarations are passed over.
 * Errors: 202 an entity it does not know, kept as written (parsing goes on); 201 an end tag that
 * does not close the open element, 203 the document ends inside markup or with elements open,
 * 204 invalid markup: these fire error and stop the parse with a TelteTixException.
 */
public class Xmlp {

  private final StringBuilder document = new StringBuilder();
  private final ArrayList<String> attrNames = new ArrayList<String>();
  private final ArrayList<String> attrValues = new ArrayList<String>();

  private transient XmlpEventListener listener = null;


  public int getAttrCount() {
    return attrNames.size();
  }

  public String getAttrName(int attrIndex) throws TelteTixException {
    return attr(attrNames, attrIndex);
  }

  public String getAttrValue(int attrIndex) throws TelteTixException {
    return attr(attrValues, attrIndex);
  }

  private static String attr(ArrayList<String> list, int attrIndex) throws TelteTixException {
    if (attrIndex < 1 || attrIndex > list.size())
      throw new TelteTixException(new ComponentException(101, "Invalid attribute index: " + attrIndex));
    return list.get(attrIndex - 1);
  }

  public void input(String text) throws TelteTixException {
    document.append(text);
  }

  public void flush() throws TelteTixException {
    String s = document.toString();
    document.setLength(0);
    LinkedList<String> open = new LinkedList<String>();
    int p = 0;
    while (p < s.length()) {
      int lt = s.indexOf('<', p);
      if (lt < 0) lt = s.length();
      if (lt > p) fireText(decode(s.substring(p, lt)));
      if (lt == s.length()) break;
      if (s.startsWith("<!--", lt)) p = end(s, lt + 4, "-->") + 3;
      else if (s.startsWith("<![CDATA[", lt)) {
        p = end(s, lt + 9, "]]>");
        fireText(s.substring(lt + 9, p));
        p += 3;
      }
      else if (s.startsWith("<?", lt)) p = end(s, lt + 2, "?>") + 2;
      else if (s.startsWith("<!", lt)) p = end(s, lt + 2, ">") + 1;
      else if (s.startsWith("</", lt)) {
        p = end(s, lt + 2, ">");
        String element = s.substring(lt + 2, p++).trim();
        if (!element.equals(open.peekLast())) fail(201, "Unbalanced end tag: </" + element + ">");
        open.removeLast();
        fireEndElement(element);
      }
      else p = startTag(s, lt + 1, open);
    }
    if (!open.isEmpty()) fail(203, "Element not closed at end of document: <" + open.getLast() + ">");
  }

  /** Reads a start tag from its name on, fires startElement (and endElement if empty); returns the offset after it. */
  private int startTag(String s, int p, LinkedList<String> open) throws TelteTixException {
    int q = name(s, p, "/>");
    String element = s.substring(p, q);
    if (element.isEmpty()) fail(204, "Invalid markup at offset " + (p - 1));
    attrNames.clear();
    attrValues.clear();
    for (p = white(s, q); !s.startsWith(">", p) && !s.startsWith("/>", p); p = white(s, p)) {
      if (p >= s.length()) fail(203, "Element not closed at end of document: <" + element);
      q = name(s, p, "=/>");
      if (q == p) fail(204, "Invalid attribute in <" + element + ">");
      attrNames.add(s.substring(p, q));
      String value = "";
      p = white(s, q);
      if (s.startsWith("=", p)) {
        p = white(s, p + 1);
        if (s.startsWith("\"", p) || s.startsWith("'", p)) {
          q = end(s, p + 1, s.substring(p, p + 1));
          value = s.substring(p + 1, q++);
        }
        else value = s.substring(p, q = name(s, p, ">"));
        p = q;
      }
      attrValues.add(decode(value));
    }
    open.add(element);
    fireStartElement(element);
    if (s.startsWith("/>", p)) {
      open.removeLast();
      fireEndElement(element);
      p++;
    }
    return p + 1;
  }

  /** The end of a name: the first whitespace or stop character from p on. */
  private static int name(String s, int p, String stops) {
    while (p < s.length() && !Character.isWhitespace(s.charAt(p)) && stops.indexOf(s.charAt(p)) < 0) p++;
    return p;
  }

  private static int white(String s, int p) {
    while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
    return p;
  }

  private int end(String s, int p, String terminator) throws TelteTixException {
    int e = s.indexOf(terminator, p);
    if (e < 0) fail(203, "Markup not closed at end of document: " + terminator + " expected");
    return e;
  }

  private void fail(int code, String description) throws TelteTixException {
    fireError(code, description);
    throw new TelteTixException(new ComponentException(code, description));
  }

  private String decode(String text) {
    StringBuilder sb = new StringBuilder();
    int p = 0;
    for (int a; (a = text.indexOf('&', p)) >= 0; ) {
      int e = text.indexOf(';', a);
      String value = e < 0 ? null : entity(text.substring(a + 1, e));
      if (value == null) {
        fireError(202, "Unknown entity kept as written: " + text.substring(a, e < 0 ? a + 1 : e + 1));
        e = a;
        value = "&";
      }
      sb.append(text, p, a).append(value);
      p = e + 1;
    }
    return sb.append(text, p, text.length()).toString();
  }

  private static String entity(String name) {
    switch (name) {
      case "lt": return "<";
      case "gt": return ">";
      case "amp": return "&";
      case "quot": return "\"";
      case "apos": return "'";
    }
    try {
      if (name.startsWith("#x")) return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
      if (name.startsWith("#")) return new String(Character.toChars(Integer.parseInt(name.substring(1))));
    } catch(IllegalArgumentException _e) {
    }
    return null;
  }

  private void fireText(String text) {
    if (text.isBlank()) fireIgnorableWhitespace(text.getBytes());
    else fireCharacters(text.getBytes());
  }

  private void fireCharacters(byte[] text) {
    if (listener != null) {
      XmlpCharactersEvent e = new XmlpCharactersEvent(this);
      e.text = text;
  try {
    listener.characters(e);
  }
  catch(Throwable t) { }
    }

  }
  private void fireEndElement(String element) {
    if (listener != null) {
      XmlpEndElementEvent e = new XmlpEndElementEvent(this);
      e.element = element;
  try {
    listener.endElement(e);
  }
  catch(Throwable t) { }
    }

  }
  private void fireError(int errorCode, String description) {
    if (listener != null) {
      XmlpErrorEvent e = new XmlpErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
  try {
    listener.error(e);
  }
  catch(Throwable t) { }
    }

  }
  private void fireIgnorableWhitespace(byte[] text) {
    if (listener != null) {
      XmlpIgnorableWhitespaceEvent e = new XmlpIgnorableWhitespaceEvent(this);
      e.text = text;
  try {
    listener.ignorableWhitespace(e);
  }
  catch(Throwable t) { }
    }

  }
  private void fireStartElement(String element) {
    if (listener != null) {
      XmlpStartElementEvent e = new XmlpStartElementEvent(this);
      e.element = element;
  try {
    listener.startElement(e);
  }
  catch(Throwable t) { }
    }

  }
  public synchronized void addXmlpEventListener(XmlpEventListener l)
      throws java.util.TooManyListenersException {
    listener = l;

  }

}
