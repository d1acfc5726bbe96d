/*
 * Builds an HTML page about call-home file transport, either as a live, self-refreshing HTTP
 * response or as a static copy written into a StringBuffer. process acts on any posted command
 * first, then writes the status text, the agent table, the report files still waiting to be sent,
 * the transport history and the report request form. The history comes from the agent's log file:
 * showTransportHistory feeds it line by line to an Xmlp parser with this object registered as the
 * listener. The startElement, characters and endElement callbacks fill currentRow and push
 * finished rows onto actionRows, which are then written out as table rows.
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
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TooManyListenersException;

/**
 This class produces an HTML page showing:
 <UL>
 <LI>Current Agent Configuration. Table showing the transport agents currently defined, and whether they
 are enabled.</LI>
 <LI>Agent Status. Brief status text from the transport agent.</LI>
 <LI>Current Activity: Lists the periodic and incident report files that are awaiting transfer.</LI>
 <LI>Transport History: Table of transport activity parsed from the transport agent's log file.</LI>
 </UL>
 <p/>
 Creates a dynamic document when given an HTTPService.
 <p/>
 Alternatively, may be created with an output buffer to write 'static' version of page
 (suitable for emailing).
 <p/>
 */
final class CGI_CallHomeHistory extends Cgi implements XmlpEventListener {
// FIELDS

    private static final int portNumber = 31000;

    /**
     * Field ids that showPendingReports passes to ReportFile.field and that getField switches on;
     * any other id makes getField return "No Info".
     */
    public static final int FIELD_DATE = 1;
    public static final int FIELD_TIME = 2;
    public static final int FIELD_SITEID = 3;
    public static final int FIELD_NAME = 4;
    public static final int FIELD_LOCATION = 5;
    public static final int FIELD_SERIAL = 6;
    public static final int FIELD_REPORTTYPE = 7;

    /** Refresh time is one minute. */
    public static final int REFRESH_TIME = 1 * 60;

    /**
     * Column positions within a history row, the same positions used by xmlElementNames and
     * headerLabels.
     */
    public static final int XML_DATE = 0;
    public static final int XML_TIME = 1;
    public static final int XML_AGENTTYPE = 2;
    public static final int XML_AGENTDEST = 3;
    public static final int XML_CODE = 4;
    public static final int XML_TEXT = 5;
    public static final int XML_CALLTYPE = 6;
    public static final int XML_REPORTTIME = 7;
    public static final int XML_DEVNAME = 8;
    public static final int XML_DEVLOC = 9;

    /**
     * Ten labels, one per column, in the same order as xmlElementNames, so header cell i sits
     * above row cell i.
     */
    private static final String[] headerLabels = new String[]
            {"Date", "Time", "Agent Type", "Destination", "Action", "Detail", "Transport Type", "Report Time", "Device Name",
                "Device Location"
            };
    /**
     * Names are matched with String.equals, so case matters; a match at position i fills column i
     * of currentRow. "ACTION" is not in the list, so it never maps to a column.
     */
    private static final String[] xmlElementNames =
            new String[] {"date", "time", "AgentType", "AgentDest", "Code", "Text", "ReportType", "Detail", "Name", "Location"};

    private String ftpDirectory;

    /**
     * Becomes true once initialize has run; while it is false, process writes only an error
     * paragraph.
     */
    private boolean configured;

    /**
     * These hold the values getField returns, one for each FIELD_ id.
     */
    private String date;
    private String time;
    private String siteId;
    private String deviceName;
    private String location;
    private String serialNumber;
    private String reportType;

    /**
     * Finished history rows, each a String array of xmlElementNames.length cells; endElement adds
     * each one at the front, so the newest log entry is listed first.
     */
    private LinkedList actionRows;
    private Xmlp xmlParser;
    /**
     * Column that incoming character data goes to; it equals xmlElementNames.length for an unknown
     * element, and characters() then ignores the text.
     */
    private int currentElementIndex;
    /**
     * Row being built from the current ACTION element; endElement replaces it with a new array so
     * rows already stored are not overwritten.
     */
    private String[] currentRow;

    // METHODS.

    /**
     Create CGI_CallHomeHistory Object.

     Make Html page rendering hook to CGI
     @param startingInterface The HTTPService object that asked us to render html..
     */
    CGI_CallHomeHistory(final HTTPService startingInterface) {
        super(startingInterface);

        initialize();
    }

    /**
     Constructor variant for 'static' generation.

     @param documentBuffer The buffer to render into.
     */
    CGI_CallHomeHistory(final StringBuffer documentBuffer) {
        super(documentBuffer);

        initialize();
    }

    private void initialize() {
        configured = false;

        // One cell per known element name, so the row length always matches the header.
        currentRow = new String[xmlElementNames.length];

        // Cells start as "" rather than null because characters() appends to them; starting from
        // null would put the text "null" into the cell.
        for (int i = 0; i < currentRow.length; ++i) {
            currentRow[i] = "";
        }

        actionRows = new LinkedList();

        // ftp directory.

        ftpDirectory = Config.getPString("FTPdirectory", "ftpDir");

        // Set last, after the configuration value has been read.
        configured = true;
    }

    /**
     Show table of currently defined agents.
     */
    private void showAgents() {
        final int nrAgents;
        final Enumeration agentEnum;

        // With no agents, the method prints a notice and returns before opening a table.
        nrAgents = CallHomeAgent.getAgentCount();

        agentEnum = CallHomeAgent.getAgentsEnumerator();

        final String[] agentTableHeader = {"Type", "Destination", "Enabled?"};

        out("<h3>Current Transport Agents</h3>\n");

        if (nrAgents < 1) {

            out("<p><bold>No Agents defined !</bold></p>\n");

            return;
        }

        out("<p>Agents will be called in the order shown until file transfer is successful." + "</p>\n");

        out("<p><table border>");

        tableHeader(agentTableHeader);

        // Rows appear in the order the enumerator returns the agents.
        while (agentEnum.hasMoreElements()) {

            final CallHomeAgent nextAgent = (CallHomeAgent) agentEnum.nextElement();

            out("<tr>" + "<td>" + nextAgent.getType() + "</td>" + "<td>"
                    + nextAgent.getDestination() + "</td>" + "<td>" + nextAgent.getEnabled() + "</td>"
                    + "</tr>");
        }

        out("</table></p>\n");

        out("<p>Different Agents, or a different order may be specified from the <A href=" + '"'
                + "configDta.jlml" + '"' + "> Transport Agent Configuration Page" + "</A>.</p>\n");
    }

    /**
     Show current transport activity status.
     This is just text obtained from the Transport Agent.
     */
    private void showTransportStatus() {
        final String agentStatusString;

        out("<h3>Current Transport Status</h3>\n");

        agentStatusString = CallHomeAgent.getStatus();

        out("<p>" + agentStatusString);

        out("\n<br>Time now: " + Util.date2String(new Date(), Util.displayTimestamp) + ".\n<br>"
                + "This page will be refreshed after " + REFRESH_TIME + " seconds." + "</p>\n");
    }

    /**
     Find and show waiting report files.
     */
    private void showPendingReports() {
        // headings and fileFields run in parallel: heading k labels the column filled from
        // ReportFile field fileFields[k].
        final String[] headings = {"Date", "Time", "Site Id.", "Serial Nr.", "Name", "Location", "Report Type"};

        final int[] fileFields =
                new int[]
                {FIELD_DATE, FIELD_TIME, FIELD_SITEID, FIELD_NAME, FIELD_LOCATION, FIELD_SERIAL, FIELD_REPORTTYPE};

        final String[] headers = {"Periodic Files (Daily Reports)", "Incident Reports"};

        // Report type codes paired by index with headers: 'P' for periodic files, 'I' for incident
        // reports.
        final char[] rtypes = {'P', 'I'};

        // get list of report files.

        final ReportFile[] fileList;

        fileList = ReportFile.getList();
        // pick out Periodic files.
        // pick out Incident files.

        out("<h3>Awaiting Transmission to Hi-Track</h3>\n");

        // print table of requested files.

        for (int i = 0; i < 2; ++i) {
            // The table start is written only when the first matching file is found, so a type
            // with no files gets no caption or header row.
            boolean tableStartWritten = false;

            for (int j = 0; j < fileList.length; ++j) {
                if (fileList[j].getReportType() == rtypes[i]) {

                    if (!tableStartWritten) {
                        tableStart(headers[i], headings);
                        tableStartWritten = true;
                    }

                    out("<tr>");

                    for (int k = 0; k < fileFields.length; ++k) {
                        // String.valueOf turns a null field into the text "null" before it is
                        // encoded for HTML.
                        out("<td>" + htmlText(String.valueOf(fileList[j].field(fileFields[k]))) + "</td>");
                    }

                    out("</tr>\n");
                }
            }

            out("</table></p>\n");
        }

        // Printed only when the list is empty; both type loops have still run.
        if (fileList.length < 1) {
            out("<p>There are no files awaiting transmission to Hi-Track.</p>\n");
        }

        // cmd buttons.

        if (checkUserRights(4096, false)) {

            out("<form method=" + '"' + "post" + '"' + " action=" + '"' + "CGI-CALLHOMEHISTORY" + '"' + '>' + "\n");

            // The button label depends on whether the agent is running; handleCommand later picks
            // the action by matching the "Stop" or "Start" prefix of that label.
            if (CallHomeAgent.isRunning()) {
                out("<input type=" + '"' + "submit" + '"' + " name=" + '"' + "cmd" + '"' + " value="
                        + '"' + "Stop Transport Activity" + '"' + '>' + "\n");

                out("<p>Stop all current transport activity.\n" + "<br>Activity is restarted when another report is "
                        + "produced, or is manually restarted.</p>\n");
            } else {
                out("<input type=" + '"' + "submit" + '"' + " name=" + '"' + "cmd" + '"' + " value="
                        + '"' + "Start Transport Activity" + '"' + '>' + "\n");

                out("<p>Manually restart transport activity.</p>");
            }

            out("</form>\n");
        }
    }

    protected String getCommand() {
        return ("Transport History");
    }

    /**
     Return a field by id.

     @param nameId field id.
     @return The value, or No Info.
     */
    String getField(final int nameId) {
        // An unknown id, such as 0 or 8, falls through to "No Info".
        switch (nameId) {

            case FIELD_DATE:
                return (date);
            case FIELD_TIME:
                return (time);
            case FIELD_SITEID:
                return (siteId);
            case FIELD_NAME:
                return (deviceName);
            case FIELD_LOCATION:
                return (location);
            case FIELD_SERIAL:
                return (serialNumber);
            case FIELD_REPORTTYPE:
                return (reportType);
        }

        return ("No Info");
    }

    /**
     Show history of transport activity.
     Parse the history file and show table of file transfer activity.
     */
    private void showTransportHistory() {

        // date.
        // time.
        // agent type.
        // agent destination.
        // code.
        // text.

        FileReader inputFile;
        BufferedReader lineReader;
        String line;

        line = null;
        inputFile = null;
        lineReader = null;

        out("<h3>Transport History</h3>\n");

        out("<p><table border>");

        // The header row is written before the log is read, so the table exists even when reading
        // fails.
        tableHeader(headerLabels);

        // open XML parser.

        try {
            // A new parser is created on every call, with this object as its listener; during
            // input() the callbacks add rows to actionRows.
            xmlParser = new Xmlp();
            xmlParser.addXmlpEventListener(this);
        }
        catch (TooManyListenersException e) {
            LogEntry.add(603, "TOO MANY LISTENERS");

            return;
        }

        // open and read the log history file.

        try {
            inputFile = new FileReader(CallHomeAgent.logFileName);

            lineReader = new BufferedReader(inputFile);

            // Parsing happens as each line is fed in, so rows are built while the file is being
            // read.
            while ((line = lineReader.readLine()) != null) {
                xmlParser.input(line);
            }

            xmlParser.flush();

            inputFile.close();
        }
        catch (InterruptedIOException e) {
            // An interrupted read is turned into MonitorThreadTerminateException, which leaves
            // process without finishing the page.
            throw new MonitorThreadTerminateException(true);
        }
        catch (FileNotFoundException e) {
            // A missing log file is only logged; the rows collected so far (none in this case) are
            // still written below.
            LogEntry.add(604, "FILE [" + CallHomeAgent.logFileName + "] NOT FOUND");
        }
        catch (TelteTixException e) {
            LogEntry.add(605, "TelteTix Exception: " + e);
        }
        catch (IOException e) {
            LogEntry.add(606, "IO Exception: " + e);
        }

        // The iterator walks the rows newest first, because endElement adds each one at the front.
        final Iterator rowIter = actionRows.iterator();

        while (rowIter.hasNext()) {
            final String[] row = (String[]) rowIter.next();

            out("<tr>");

            for (int i = 0; i < row.length; ++i) {
                // Text is encoded before cellNotEmpty sees it; for example, "a<b" is written as
                // "a&lt;b".
                out("<td>" + cellNotEmpty(htmlText(row[i])) + "</td>");
            }

            out("</tr>");
        }

        out("</table></p>\n");
    }

    /**
     Main 'hook'.
     Renders the page to the output.

     @see HTTPService
     @see Cgi
     */
    public void process() {

        // parent is null only for the static buffer variant; the live variant writes status 200
        // and a blank line that ends the response headers.
        if (parent != null) {

            parent.responseCode(200);

            // header lines.

            out("\r\n");
        }

        out("\n<html><head>\n");

        out("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n");

        if (parent != null) { // Dynamic doc

            // With REFRESH_TIME at 60, this writes content=60; URL=CGI-CALLHOMEHISTORY, so the
            // browser reloads the page every minute. The title element is opened here and closed
            // below, only in live mode.
            out("<meta http-equiv=" + '"' + "Refresh" + '"' + " content="
                + REFRESH_TIME);

            out("; URL=" + "CGI-CALLHOMEHISTORY" + ">\n<title>");
        }

        // The static copy embeds its style, while the live page links dfStyle.css instead.
        if (buffer != null) {
            embedStyle();
        }

        if (parent != null) { // Dynamic doc.

            out("Transport Activity");

            out("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");

            out("<h2>Transport Activity Display</h2>");
        }

        if (configured) {

            // Runs before the sections are written, so a start, stop or report request takes
            // effect before status and history are read.
            handleCommand();

            // fields.

            showTransportStatus();

            // show current configuration.

            showAgents();

            // show activity.

            showPendingReports();

            // show transport history.

            showTransportHistory();

            showRequestReportForm();
        } else {
            out("<p><bold>Could Not Configure CGI.</bold></p>\n");
        }

        out("<hr></body></html>");
    }

    /**
     Execute commands.
     stop/start activity, or request a daily report.
     */
    private void handleCommand() {
        String command;

        // Commands are ignored for the static buffer copy.
        if (buffer != null) { // static version
            return;
        }

        command = pget("cmd");

        if (command == null) {
            return;
        }

        // Acting on a command needs right 8192; showing the buttons needs 4096.
        if (!checkUserRights(8192)) {
            return;
        }

        // Matching is by prefix of the submitted value; for example, "Stop Transport Activity"
        // calls stopActivity.
        if (command.startsWith("Stop")) {
            CallHomeAgent.stopActivity();
        } else if (command.startsWith("Start")) {
            CallHomeAgent.startActivity();
        } else if (command.startsWith("Request")) {
            HitDFmon.INSTANCE.writeDailyReport();
        } else {
            // An unrecognised command returns at once, without the pause below.
            return;
        }

        try {
            // A one-second pause after a command, before the page sections are built.
            Thread.sleep(1000);
        }
        catch (InterruptedException e) {
            // An interrupt during the pause ends the monitor thread instead of rendering the page.
            throw new MonitorThreadTerminateException(true);
        }
    }

    private void showRequestReportForm() {

        // The same right and check used for the start and stop buttons in showPendingReports.
        if (!checkUserRights(4096, false)) {
            return;
        }

        out("<H3>Request Daily Report</H3>");

        // The action path starts with "/", unlike the relative action in showPendingReports.
        out("<FORM METHOD=" + '"' + "POST" + '"' + " ACTION=" + '"' + "/"
            + "CGI-CALLHOMEHISTORY" + '"' + " >");

        out("<P>Press the 'Request Report' Button to generate a Daily Report."
            + "<br>The requested report will not alter the generation of reports at the configured time." + "</P>\n");

        out("<P><INPUT TYPE=" + '"' + "SUBMIT" + '"' + " NAME=" + '"' + "Cmd" + '"' + " VALUE=" + '"'
            + "Request Report" + '"' + "></INPUT></P>");

        out("<P>Note that the 'Daily Report' is sent to a Hi-Track Center machine and is not visible to users of this system.\n");

        out("</P></FORM>\n");
    }

    public void characters(final XmlpCharactersEvent event) {
        // Text inside an unrecognised element, where the index equals the row length, is dropped.
        if (currentElementIndex >= currentRow.length) {
            return;
        }

        // Appends rather than assigns, because one element's text may come in several events; for
        // example, "12:3" followed by "4" gives "12:34".
        currentRow[currentElementIndex] = currentRow[currentElementIndex] + new String(event.text);
    }

    /**
     Encode text for display inside HTML.

     @param text The text, may be null.
     @return The encoded text, or null.
     */
    private static String htmlText(final String text) {
        // A null input is passed through as null.
        if (text == null) {
            return null;
        }

        // The initial capacity is the input length; the buffer grows as entities lengthen the
        // text.
        final StringBuffer encoded = new StringBuffer(text.length());

        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);

            // Replaces the five characters that are special in HTML text and attributes, and
            // copies all others unchanged.
            switch (c) {
                case '&':
                    encoded.append("&amp;");
                    break;
                case '<':
                    encoded.append("&lt;");
                    break;
                case '>':
                    encoded.append("&gt;");
                    break;
                case '"':
                    encoded.append("&quot;");
                    break;
                case '\'':
                    encoded.append("&#39;");
                    break;
                default:
                    encoded.append(c);
                    break;
            }
        }

        return encoded.toString();
    }

    /**
     XmlParser event interface.
     Dont need to know this.

     @see Xmlp
     */
    public void comment(final XmlpCommentEvent event) {
    }

    public void endPrefixMapping(final XmlpEndPrefixMappingEvent event) {
    }

    public void error(final XmlpErrorEvent event) {
    }

    public void evalEntity(final XmlpEvalEntityEvent event) {
    }

    public void ignorableWhitespace(final XmlpIgnorableWhitespaceEvent event) {
    }

    public void meta(final XmlpMetaEvent event) {
    }

    public void PI(final XmlpPIEvent event) {
    }

    public void specialSection(final XmlpSpecialSectionEvent event) {
    }

    public void startPrefixMapping(final XmlpStartPrefixMappingEvent event) {
    }

    public void endElement(final XmlpEndElementEvent event) {

        // Only the end of an ACTION element completes a row; the ends of inner elements change
        // nothing.
        if ("ACTION".equals(event.element)) {

            // add info to complete table row.

            actionRows.addFirst(currentRow);

            // A fresh array keeps the row just stored in actionRows from being changed by later
            // events.
            currentRow = new String[xmlElementNames.length];

            for (int i = 0; i < currentRow.length; ++i) {
                currentRow[i] = "";
            }
        }
    }

    public void startElement(final XmlpStartElementEvent event) {
        final int nrAttrs;
        String attrName;
        String attrValue;

        // select based on element.

        nrAttrs = xmlParser.getAttrCount();

        // Clears the cells at the start of each ACTION element, so data outside an ACTION does not
        // carry into the next row.
        if (event.element.equals("ACTION")) {

            // reset formatted line.

            for (int i = 0; i < currentRow.length; ++i) {
                currentRow[i] = "";
            }
        }

        // get index into output 'fields'.

        for (currentElementIndex = 0; currentElementIndex < xmlElementNames.length
                && !event.element.equals(xmlElementNames[currentElementIndex]); ++currentElementIndex) {
            continue;
        }

        // get attributes.

        try {
            // Reads attributes from index 1 onwards; an attribute whose name matches an element
            // name sets that column, and any character data for that column is appended to it
            // afterwards.
            for (int i = 1; i < nrAttrs; ++i) {
                attrName = xmlParser.getAttrName(i);

                attrValue = xmlParser.getAttrValue(i);

                for (int j = 0; j < xmlElementNames.length; ++j) {

                    if (attrName.equals(xmlElementNames[j])) {
                        currentRow[j] = attrValue;

                        break;
                    }
                }
            }
        }
        catch (TelteTixException e) {
            // Parser errors are logged, and the remaining attributes of this element are skipped.
            LogEntry.add(607, "TelteTix Exception: " + e);
        }
    }
}
