/*
 * Holds one node of an in-memory XML tree: tag name, optional attribute map, accumulated text,
 * children in insertion order and a parent link. Builders call setAttrCount before putAttribute
 * and attach children with putSubObject. Readers look things up by name, and dump logs the subtree
 * as indented tags.
 */
package hds.hitrack.dfmon;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

final class XmlElement
{
	private static final int logCodeBase = 49000;
	String tagName;
	private HashMap<String,String> attributes;
	String text;
	private List<XmlElement> children;
	XmlElement parent;

	XmlElement(String name)
	{ tagName = name; attributes = null; children = null; text = ""; parent = null; }

	/**
	 * Each call appends, decoding with the platform default charset, so repeated chunks join in
	 * order.
	 */
	void addText(byte[] s) { text += new String(s); }

	void dump(String title)
	{ LogEntry.add(logCodeBase+101,"Dumping XML file"); dump(this,0); LogEntry.add(logCodeBase+102,"Dump Complete"); }

	/**
	 * Recurses depth first with two spaces per level. A node without text or children logs only a
	 * self-closing tag. Attribute order follows the HashMap.
	 */
	static void dump(XmlElement obj,int indent)
	{
		boolean isSimple = false;
		StringBuilder sb = new StringBuilder(80);
		for(int i=0;i<indent;++i) sb.append(' ');
		sb.append('<'); sb.append(obj.tagName);
		if (obj.attributes!=null) for(String key:obj.attributes.keySet())
		{ sb.append(' '); sb.append(key); sb.append('='); sb.append(obj.attributes.get(key)); }
		if (obj.text.length()<1&&obj.children==null) { isSimple = true; sb.append('/'); }
		sb.append('>'); LogEntry.add(logCodeBase+103,sb.toString());
		if (isSimple) return;
		LogEntry.add(logCodeBase+104,obj.text);
		if (obj.children!=null) for(XmlElement cobj:obj.children) dump(cobj,indent+2);
		sb.setLength(0);
		for(int i=0;i<indent;++i) sb.append(' ');
		sb.append("</");
		sb.append(obj.tagName);
		sb.append('>');
		LogEntry.add(logCodeBase+105,sb.toString());
	}

	/**
	 * A missing map and a missing name both give "", like an empty value.
	 */
	String getAttr(String name)
	{
		if (attributes == null) return "";
		String str = (String)attributes.get(name);
		if (str == null) return "";
		return str;
	}
	XmlElement[] getSubAll(String name)
	{
		List<XmlElement> list = new LinkedList<>();
		if (children==null) return new XmlElement[0];
		for(XmlElement o:children) if (o.tagName.equals(name)) list.add(o);
		return list.toArray(new XmlElement[list.size()]);
	}
	XmlElement getSubFirst(String name)
	{ if (children==null) return null; for(XmlElement o:children) if (o.tagName.equals(name)) return o; return null; }
	/**
	 * Keeps distinct names in first-seen order in an array sized for every child, so children a,
	 * b, a give [a, b, null].
	 */
	String[] getSubHeads()
	{
		if (children==null) return new String[0];
		String[] list = new String[children.size()];
		int count = 0;
		for(XmlElement o:children)
		{
			boolean flag = true;
			for(int i=0;flag&&i<count;++i) if (o.tagName.equals(list[i])) flag = false;
			if (flag) list[count++] = o.tagName;
		}
		return list;
	}

	/**
	 * Needs a prior setAttrCount with a positive count, or attributes is null.
	 */
	void putAttribute(String key,String val) { attributes.put(key,val); }
	void putSubObject(XmlElement obj)
	{
		if (children==null) children = new LinkedList<>();
		children.add(obj);
	}
	/**
	 * Below one, attributes stays null, which getAttr reads as empty.
	 */
	void setAttrCount(int count)
	{ if (count < 1) return; attributes = new HashMap<>(count); }
}
