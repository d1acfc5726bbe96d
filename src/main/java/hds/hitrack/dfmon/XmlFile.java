/*
 * Reads an XML file into an XmlElement tree by acting as a streaming parser's event listener. The
 * constructor parses at once. startElement builds a node with its attributes and makes the first
 * one the root, attaching later ones to current. endElement moves current back to the parent, and
 * characters appends text to current. isSuccesful reports whether no exception reached parseFile,
 * and getTopLevel returns the root, or null if no element started.
 */
package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Xmlp;
import teltetix.XmlpCharactersEvent;
import teltetix.XmlpCommentEvent;
import teltetix.XmlpEndElementEvent;
import teltetix.XmlpEndPrefixMappingEvent;
import teltetix.XmlpErrorEvent;
import teltetix.XmlpEvalEntityEvent;
import teltetix.XmlpEventListener;
import teltetix.XmlpIgnorableWhitespaceEvent;
import teltetix.XmlpMetaEvent;
import teltetix.XmlpPIEvent;
import teltetix.XmlpSpecialSectionEvent;
import teltetix.XmlpStartElementEvent;
import teltetix.XmlpStartPrefixMappingEvent;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.TooManyListenersException;

final class XmlFile implements XmlpEventListener
{
	private static final int logCodeBase = 90000;

	private boolean successful;
	private Xmlp parser;
	/**
	 * current is the innermost open element while parsing; topLevel is set by the first start tag.
	 */
	private XmlElement topLevel, current;

	@SuppressWarnings("unused")
	private XmlFile() {}
	XmlFile(String fileName)
	{ topLevel = null; current = null; successful = parseFile(fileName); }

	/**
	 * Feeds lines without their terminators, then flushes. InterruptedIOException and
	 * FileNotFoundException are subclasses of IOException, so they are caught first. Interruption
	 * becomes MonitorThreadTerminateException; other failures are logged and give false.
	 */
	private boolean parseFile(String fileName)
	{
		FileReader fin = null;
		BufferedReader reader = null;
		String line = null;
		try
		{
			parser = new Xmlp();
			parser.addXmlpEventListener(this);
			fin = new FileReader(fileName);
			reader = new BufferedReader(fin);
			while((line=reader.readLine())!=null) parser.input(line);
			parser.flush();
			fin.close();
			return true;
		}
		catch(InterruptedIOException e)
		{
			throw new MonitorThreadTerminateException(true);
		}
		catch(TooManyListenersException e)
		{ LogEntry.add(90601,"TOO MANY XMLP LISTENERS"); }
		catch(FileNotFoundException e)
		{ LogEntry.add(90604,"FILE ["+fileName+"] NOT FOUND"); }
		catch(TelteTixException e)
		{ LogEntry.add(90605,"FILE ["+fileName+"] TelteTix Exception: "+e); }
		catch(IOException e)
		{ LogEntry.add(90606,"IO EXCEPTION: "+e); }
		return false;
	}

	XmlElement getTopLevel() {return topLevel;}
	boolean isSuccesful() {return successful;}

	public void characters(XmlpCharactersEvent event)
	{
		// Text before the first start tag is dropped, as current is still null.
		if (current != null) current.addText(event.text);
	}
	public void comment(XmlpCommentEvent event) {}
	public void endPrefixMapping(XmlpEndPrefixMappingEvent event) {}
	public void error(XmlpErrorEvent event)
	{
		// Code 202 is ignored; other errors are logged with code and description.
		if (event.errorCode == 202) return;
		LogEntry.add(90602,"XML PARSER ERROR: ["+event.errorCode+"] "+event.description);
	}
	public void evalEntity(XmlpEvalEntityEvent event) {}
	public void ignorableWhitespace(XmlpIgnorableWhitespaceEvent event) {}
	public void meta(XmlpMetaEvent event) {}
	public void PI(XmlpPIEvent event) {}
	public void specialSection(XmlpSpecialSectionEvent event) {}
	public void startPrefixMapping(XmlpStartPrefixMappingEvent event) {}
	public void endElement(XmlpEndElementEvent event)
	{
		// After the root closes, current returns to null, the root's parent.
		current = current.parent;
	}
	public void startElement(XmlpStartElementEvent event)
	{
		try
		{
			XmlElement newObj = new XmlElement(event.element);
			// setAttrCount must run before the loop so putAttribute has a map; names and values
			// are requested with indices 1 to attrCount.
			int attrCount = parser.getAttrCount();
			newObj.setAttrCount(attrCount);
			for(int i=0;i<attrCount;++i)
				newObj.putAttribute(parser.getAttrName(i+1),parser.getAttrValue(i+1));
			// The root keeps a null parent; later elements become children of the open element.
			if (topLevel == null) topLevel = newObj;
			else current.putSubObject(newObj);
			newObj.parent = current;
			current = newObj;
		}
		catch(TelteTixException e)
		{
			// The element is skipped and current is left unchanged.
			LogEntry.add(90607,"TELTETIX EXCEPTION: "+e);
		}
	}
}
