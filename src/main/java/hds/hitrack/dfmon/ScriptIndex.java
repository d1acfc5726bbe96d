/*
 * Keeps an append-only index file of script runs and reads it back as a list of ScriptIndex
 * objects. addIndex appends one entry element per run. read feeds the file line by line to an Xmlp
 * parser whose listener calls startElement, loadText and endElement2. Those three share the static
 * depth, textBuffers, parser and current to rebuild each entry. Both addIndex and read call
 * initPaths first and lock on the resulting indexPath, so an append and a read in this process do
 * not overlap, and fetch then exposes an entry's values by FIELD_ constant.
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
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TooManyListenersException;

/**
 * An Index of Scriptout entries.
 */
final class ScriptIndex
{
    private static final int logIdBase = 33000;
    /**
     * One text buffer per element nesting depth, allocated in startElement; the ten slots cover
     * depths 0 to 9.
     */
    private static StringBuffer textBuffers[] = null;
    private static String indexPath = null;
    /**
     * List filled by the current read call; endElement2 appends each completed entry to it and
     * read returns it.
     */
    private static LinkedList entries;
    /**
     * Entry being built between an entry start tag and its end tag.
     */
    private static ScriptIndex current;
    /**
     * Held statically so startElement can ask it for the attributes of the element just started.
     */
    private static Xmlp parser;
    /**
     * Nesting level of the element being parsed; startElement raises it and endElement2 lowers it,
     * so an entry sits at 1 and its children at 2.
     */
    private static int depth;
    /**
     * Milliseconds added to the creation time to form the expires attribute written by addIndex
     * and parsed back in startElement.
     */
    private static long expiryOffset = -838967296L;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");



    /**
     * Appends one entry for a script run on the device. FileWriter is opened in append mode, so
     * the file becomes a sequence of entry elements with no enclosing root, which read handles by
     * feeding lines to Xmlp.
     */
    public static void addIndex(Device device, Script script)
    {
        Date now = new Date();
        DevicePort port = device.getPort(1);

        initPaths();

        // Locks on the same String object read uses, since initPaths assigns indexPath only once.
        synchronized(indexPath)
        {
            File file = new File(indexPath);

            try
            {
                PrintWriter out;

                out = new PrintWriter(new FileWriter(indexPath, true));
                // expires is the creation time in epoch milliseconds plus expiryOffset, written as
                // a plain number that startElement reads back with Long.parseLong.
                out.println("<entry date=\"" + dateFormat.format(now) +
                    "\" time=\"" + timeFormat.format(now) +
                    "\" expires=\"" + (now.getTime() + expiryOffset) + "\">");
                // Script field 1 is written bare inside entry rather than in a child element; on
                // reading, that text lands in the entry-level buffer and endElement2 stores it as
                // reference.
                out.println("  " + script.getField(1));
                out.println("  <name>" + device.getField(0) + "</name>");
                out.println("  <location>" + device.getField(1) + "</location>");
                out.println("  <serial>" + device.getField(2) + "</serial>");
                // The name of device port 1 is what fills the ipaddress element.
                out.println("  <ipaddress>" + port.getName() + "</ipaddress>");
                out.println("  <scriptName>" + script.getField(2) + "</scriptName>");
                out.println("  <runReason>" +
                    script.getField(3) + "</runReason>");
                out.println("  <result>" + script.getField(4) + "</result>");
                out.println("</entry>\n");
                out.close();
            }
            catch (InterruptedIOException uhoh)
            {
                // InterruptedIOException is a subclass of IOException, so it must be caught first;
                // it ends the monitor thread instead of being logged.
                throw new MonitorThreadTerminateException(true);
            }
            catch (IOException noFile)
            {
                // Any other write failure is logged and the entry is dropped; the caller sees no
                // error.
                LogEntry.add(33601, "IO ERROR ADDING ENTRY TO SCRIPTOUT INDEX - " + noFile);
            }
        }
    }





    /**
     * Lazily sets up the shared buffers and the index path. Each config key is read separately, so
     * if scriptIndex fails after scriptDirectory succeeds, the configured directory is joined with
     * the default file name; with both defaults on a Unix system the path is
     * scripts/scriptOut.index.
     */
    private static void initPaths()
    {
        if (textBuffers == null)
        {
            textBuffers = new StringBuffer[10];
        }
        if (indexPath == null)
        {
            String dir = "scripts";
            String file = "scriptOut.index";

            try
            {
                dir = Config.getPString("scriptDirectory");
                file = Config.getPString("scriptIndex");
            }
            catch (DF_Exception uhoh)
            {
                LogEntry.add(33602, "FAILED TO CONFIGURE - " + uhoh.getMessage());
            }
            indexPath = dir + File.separatorChar + file;
        }
    }




    public static void deleteOldEntries()
    {
    }



    /*
     * Stores the text collected for a closing element into the current entry.
     */

    private static void endElement2(String element)
    {
        // Text is taken from this element's own depth slot, so text inside children never mixes
        // in; for entry it is whatever sat directly inside entry outside its children.
        String text = textBuffers[depth].toString().trim();

        if (element.equals("entry"))
        {
            current.reference = text;
            // An entry joins the list only when its end tag arrives, so a file cut off mid-entry
            // leaves that entry out.
            entries.addLast(current);
        }
        else if (element.equals("ipaddress"))
        {
            current.ipAddress = text;
        }
        else if (element.equals("location"))
        {
            current.location = text;
        }
        else if (element.equals("model"))
        {
            current.model = text;
        }
        else if (element.equals("name"))
        {
            current.name = text;
        }
        else if (element.equals("result"))
        {
            current.result = text;
        }
        else if (element.equals("runReason"))
        {
            current.runReason = text;
        }
        else if (element.equals("scriptName"))
        {
            current.scriptName = text;
        }
        else if (element.equals("serial"))
        {
            current.serial = text;
        }
        else
        {
            LogEntry.add(33503, "Unknown END element: " + element);
        }
        // Depth drops for every end tag, known or not, matching the rise in startElement, and the
        // clamp stops it going negative on a stray end tag. Example: closing name at depth 2
        // returns to 1, and closing entry returns to 0.
        if (--depth < 0) depth = 0;
    }



    /**
     * Maps a FIELD_ constant to this entry's value. FIELD_POSITION gives the number set by
     * setNumber as text, and FIELD_TIMESTAMP joins date and time with one space; any other index,
     * such as 9, returns BAD INDEX (9).
     */
    public String fetch(int index)
    {
        switch (index)
        {
            case FIELD_POSITION: return String.valueOf(number);
            case FIELD_REFERENCE: return reference;
            case FIELD_NAME: return name;
            case FIELD_LOCATION: return location;
            case FIELD_MODEL: return model;
            case FIELD_SERIAL: return serial;
            case FIELD_IPADDRESS: return ipAddress;
            case FIELD_TIMESTAMP: return date + " " + time;
            case FIELD_SCRIPTTYPE: return scriptName;
            case FIELD_RUNREASON: return runReason;
            case FIELD_RESULT: return result;
        }
        return "BAD INDEX (" + index + ')';
    }




    /**
     * Appends character data to the buffer of the element currently open, so text arriving after a
     * child closes goes to its parent's slot.
     */
    public static void loadText(String extra)
    {
        textBuffers[depth].append(extra);
    }




    /**
     * Read and return a linked list of ScriptIndex objects.
     * Open the scriptout index file and read all of the Index entries
     * from the file into the result Linked List.
     */
    public static LinkedList read()
    {
        BufferedReader in = null;
        String line = null;

        initPaths();
        // A fresh list on each call; if the file does not exist the FileNotFoundException is
        // swallowed and this empty list is returned.
        ScriptIndex.entries = new LinkedList();
        synchronized(indexPath)
        {
            try
            {
                parser = new Xmlp();
                // The listener forwards only character data, start tags and end tags to the static
                // handlers; every other Xmlp event is ignored.
                parser.addXmlpEventListener(new XmlpEventListener()
                {
                    public void characters(XmlpCharactersEvent ev)
                    {
                        loadText(new String(ev.text));
                    }
                    public void comment(XmlpCommentEvent ev) {}
                    public void endElement(XmlpEndElementEvent ev)
                    {
                        endElement2(ev.element);
                    }
                    public void endPrefixMapping(XmlpEndPrefixMappingEvent ev) {}
                    public void error(XmlpErrorEvent ev) {}
                    public void evalEntity(XmlpEvalEntityEvent ev) {}
                    public void ignorableWhitespace(XmlpIgnorableWhitespaceEvent ev) {}
                    public void meta(XmlpMetaEvent ev) {}
                    public void PI(XmlpPIEvent ev) {}
                    public void startElement(XmlpStartElementEvent ev)
                    {
                        ScriptIndex.startElement(ev.element);
                    }
                    public void specialSection(XmlpSpecialSectionEvent ev) {}
                    public void startPrefixMapping(XmlpStartPrefixMappingEvent ev) {}
                });
                in = new BufferedReader(new FileReader(indexPath));
                // The file reaches the parser one line at a time, and flush is called once all
                // lines are in.
                while ((line = in.readLine()) != null)
                {
                    parser.input(line);
                }
                parser.flush();
            }
            catch (FileNotFoundException noFile) {}
            catch (TelteTixException ipx)
            {
                // Parse and listener errors are logged; entries completed before the error stay in
                // the returned list.
                LogEntry.add(33600, "TELTETIX ERROR: " + ipx);
            }
            catch (TooManyListenersException eventUhOh)
            {
                LogEntry.add(33600, "TOO MANY LISTENERS !");
            }
            catch (InterruptedIOException uhoh)
            {
                // As in addIndex, the interrupted case is caught before IOException and ends the
                // monitor thread.
                throw new MonitorThreadTerminateException(true);
            }
            catch (IOException ioError)
            {
                LogEntry.add(33600, "IO ERROR: " + ioError);
            }
            // The reader is closed after the catch blocks, so it is released after the logged
            // failures too.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioError) {}
            }
        }

        return entries;
    }



    private void writeHeader(PrintWriter out)
    {
    }


    /**
     * Field selectors for fetch; the two negative ones fall outside the nine counted by
     * COUNT_FIELDS.
     */
    public static final int FIELD_POSITION = -2;
    public static final int FIELD_REFERENCE = -1;
    public static final int FIELD_NAME = 0;
    public static final int FIELD_LOCATION = 1;
    public static final int FIELD_MODEL = 2;
    public static final int FIELD_SERIAL = 3;
    public static final int FIELD_IPADDRESS = 4;
    public static final int FIELD_TIMESTAMP = 5;
    public static final int FIELD_SCRIPTTYPE = 6;
    public static final int FIELD_RUNREASON = 7;
    public static final int FIELD_RESULT = 8;

    public static final int COUNT_FIELDS = 9;

    private String date, time;
    private String location;
    private String name;
    private String ipAddress;
    private String model;
    private String serial;
    private String scriptName;
    private String runReason;
    private String result;
    private String reference = "";
    /**
     * Position assigned through setNumber and returned by fetch for FIELD_POSITION; it is never
     * read from the file.
     */
    private int number = 0;
    private long expires = 0;

    /**
     * Every string starts empty, so fetch gives empty text rather than null for an element or
     * attribute missing from an entry.
     */
    private ScriptIndex()
    {
        scriptName = "";
        serial = "";
        runReason = "";
        result = "";
        name = "";
        model = "";
        location = "";
        ipAddress = "";
        time = "";
        date = "";
        number = 0;
        expires = 0;
    }


    public void setNumber(int val)
    {
        number = val;
    }



    public static void startElement(String element)
    {
        int i;

        // A fresh buffer is allocated for every start tag, known or not, so each element collects
        // only its own text and depth stays in step with endElement2.
        textBuffers[++depth] = new StringBuffer(80);
        if (element.equals("entry"))
        {
            ScriptIndex.current = new ScriptIndex();
            try
            {
                // Attribute positions run from 1 up to and including getAttrCount; only date, time
                // and expires are kept, and other names are skipped.
                for (i = 1; i <= parser.getAttrCount(); ++i)
                {
                    String attrName = parser.getAttrName(i);
                    String attrValue = parser.getAttrValue(i);
                    if (attrName.equals("date"))
                    {
                        ScriptIndex.current.date = attrValue;
                    }
                    else if (attrName.equals("time"))
                    {
                        ScriptIndex.current.time = attrValue;
                    }
                    else if (attrName.equals("expires"))
                    {
                        ScriptIndex.current.expires = Long.parseLong(attrValue);
                    }
                }
            }
            catch (TelteTixException ipx)
            {
                LogEntry.add(33600, "FAILED TO DECODE ENTRY - " + ipx);
            }
        }
        else
        {
            // Known child elements need no action here; their text is gathered in the new buffer
            // and assigned in endElement2.
            if (element.equals("ipaddress") ||
                    element.equals("location") ||
                    element.equals("model") ||
                    element.equals("name") ||
                    element.equals("result") ||
                    element.equals("runReason") ||
                    element.equals("scriptName") ||
                    element.equals("serial"))
            {
                //Do nothing
            }
            else
            {
                LogEntry.add(33500, "Unknown START element: " + element);
            }
        }
    }
}
