/*
 * Builds an HTML status page for a two-controller device, covering device fields, timestamps,
 * optional metrics, a controller table, one FRU table per controller, event history and a
 * log-transfer form. process drives everything: it writes the header, runs any posted transfer
 * command, then loads hardware data for controllers 0 and 1 into ctrlrData before the table
 * methods read it. ctrlrData[0] is later replaced with event data for the event history table, so
 * the order of the table calls matters. When the page is built into a buffer, the transfer form is
 * left out.
 */
package hds.hitrack.dfmon;

class CGI_DsC2nasDisplay extends Cgi {
    /**
     * One entry per controller, filled in process; slot 0 holds hardware data for the controller
     * and FRU tables and is then overwritten with event-file data for eventHistoryTable.
     */
    Dsc2nasReturn[]  ctrlrData;
    DeviceSW_HiC2nas device;
    /**
     * Base id for log entries; each transfer request is logged as LOG_BASE_ID + 100, i.e. 90100.
     */
    private static final int  LOG_BASE_ID      = 90000;

    /**
     * Number of controllers looped over when reading transfer checkboxes and drawing the transfer
     * form.
     */
    private static final int controllerCount = 2;


    /**
     * The device is found from the numeric "ref" request parameter; a missing or non-numeric value
     * makes Long.parseLong throw.
     */
    CGI_DsC2nasDisplay(HTTPService parent) {
        super(parent);
        resetShowMetrics();
        startAddress = Long.parseLong(pget("ref"));
        device = (DeviceSW_HiC2nas)DataStore.getSpecific(startAddress);
	}

    /**
     * If the given device is not a DeviceSW_HiC2nas, device stays null and process prints the
     * invalid-reference message instead of any table.
     */
    CGI_DsC2nasDisplay(StringBuffer buffer, Device device) {
    	super(buffer);
        resetShowMetrics();
        try {
            this.device = (DeviceSW_HiC2nas)device;
            startAddress = (this.device).getStartAddress();
        } catch (ClassCastException e) {
            this.device = null;
        }
    }

    /**
     * notSet makes process read the featureSet config the first time it runs on this object.
     */
    private void resetShowMetrics() {
        showMetrics = TriState.notSet;
    }

    /**
     * Rows start at -1 so the first row (IP Address) comes from the device's ip1/ip2 fields, not
     * from ctrlrData; later rows print titles[row + 1] beside one[row], e.g. row 2 shows "OS
     * Version" from one[2]. There is one cell per ctrlrData entry.
     */
    private void controllerTable() {
        String[] titles = {"IP Address", "Cluster Node-Id", "Serial",
                           "OS Version", "Boot Date"};
	int whichController;

        out("<p><table border><caption><strong>Controllers</strong></caption>\r\n");
        out("<tr><th>Field</th><th>Primary</th><th>Secondary</th></tr>\r\n");

        for (int row = -1; row < titles.length - 1; row++) {
            out("<tr><th>" + titles[row + 1] + "</th>");
            for (whichController = 0; whichController < ctrlrData.length; whichController++) {
                out("<td>");
                if (row < 0) {
                    String dbName = whichController == 0 ? "ip1" : "ip2";
                    out(cellNotEmpty(device.getByName(dbName)));
                }
                else {
                    // A null controller entry or a short one[] array throws a RuntimeException,
                    // which is caught so only this cell shows "Data Not Available".
                    try {
                        out(cellNotEmpty(ctrlrData[whichController].one[row]));
                    }
                    catch (RuntimeException re) {
                        out("Data Not Available");
                    }
                }
                out("</td>");
            }
            out("</tr>\r\n");
        }
        out("</table></p>\n\r\n");
    }

    /**
     * Writes a Device table, a Timestamps table and, when field 5 is non-empty, a one-row Last
     * Report Trigger table. Device fields print in the order 0, 1, 3, 2 under Name, Location, Site
     * ID. and Serial.
     */
    protected void deviceTable() {
        String[] tName1 = {"Name", "Location", "Site ID.", "Serial", "Status"};
        String[] tName2 = {"Created", "Modified", "Last Reported Failure", "Last Communication"};

        tableStart("Device", tName1);

        out("<tr><td>"
            + cellNotEmpty(device.getField(0))
            + "</td><td>"
            + cellNotEmpty(device.getField(1))
            + "</td><td>"
            + cellNotEmpty(device.getField(3))
            + "</td><td>"
            + cellNotEmpty(device.getField(2))
            + "</td>");
        // determine the display for the status column
        switch (device.getStatus() & 0xf) {
        // Only the low four bits of the status choose the class, so 0x21 and 0x01 both give
        // goodStatus; values outside 1 to 5 get a plain cell.
        case 1:
            out("<td class=goodStatus>");
            break;
        case 4:
            out("<td class=badStatus>");
            break;
        case 2:
        case 5:
            out("<td class=badTime>");
            break;
        case 3:
            out("<td class=notMonitored>");
            break;
        default:
            out("<td>");
            break;
        }
        out(cellNotEmpty(device.getField(4)) + "</tr>");
        out("</table></p>\n\r\n");
        tableStart("Timestamps", tName2);

        // Dates 9, 10 and 11 fill Created, Modified and Last Reported Failure; date 7 fills Last
        // Communication.
        out("<tr><td>"
                + Util.date2String(device.getDate(9), Util.displayTimestamp)
                + "</td><td>"
                + Util.date2String(device.getDate(10), Util.displayTimestamp)
                + "</td><td>"
                + Util.date2String(device.getDate(11), Util.displayTimestamp)
                + "</td>");

        // Status 3 (the notMonitored case above) also marks the Last Communication cell.
        if ((device.getStatus() & 0xf) == 3) {
            out("<td class=notMonitored>");
        } else {
            out("<td>");
        }
        out(Util.date2String(device.getDate(7), Util.displayTimestamp)
                + "</td>" + "</tr>");

        out("</table></p>\n\r\n");
        String lastTrigger = device.getField(5);
        if (lastTrigger != null && lastTrigger.length() > 0) {
            out("<p><table border>");
            out("<tr><th>Last Report Trigger: </th>");
            out("<td>" + lastTrigger + "</td>" + "</tr>");
            out("</table></p>\n");
        }
    }

    /**
     * Rows come from ctrlrData[0].two, eight columns each; the Severity column (index 3) gets its
     * opening cell tag from getDisplayColor with mode 1, and the other columns get a plain one.
     */
    private void eventHistoryTable() {
	String severityColor;
        String[] titles = {"Date", "Report On", "Cluster", "Severity", "Source", "Description", "Serial", "Monitor Date"};
	int strCol = 3;
	out("<p><table border><caption><strong>Event History</strong></caption>\r\n");
        out("<tr>");

        for (int col = 0; col < titles.length; col++) {
            out("<th>" + titles[col] + "</th>");
        }
        out( "</tr>\r\n" );

	// If ctrlrData[0] or its two array is null, the exception ends the row loop and the table is
	// closed with only its header row.
	try {
	    for (int row = 0; row < ctrlrData[0].two.length; row++) {
		out ("<tr>");
		for (int col = 0; col < 8; col++){
		    try {
			String data = ctrlrData[0].two[row][col];

			if (col == strCol) {
			    severityColor = Dsc2nasReturn.getDisplayColor(data, 1);
			    out(severityColor);
			}
			else {
			    out("<td>");
			}
			out(cellNotEmpty(data) + "</td>");
		    }
		    catch (RuntimeException re) {
			// A row shorter than eight columns throws here, and the text is written without a
			// surrounding cell.
			out("Data Not Available");
		    }
		}
		out("</tr>\r\n");
	    }
	}
	catch (RuntimeException re) {}

	out("</table></p>\n\r\n");
    }

    /**
     * The FRU table is drawn only when the controller's entry exists, is valid and has a two
     * array; otherwise a bold "No Data" line takes its place. Column 4 (Status) gets its cell tag
     * from getDisplayColor with mode 0.
     */
    private void fruTable(int index) {
	String statusColor;
        String[] titles = {"FRU", "Index", "Slot", "Type","Status"};
	int numberOfColumns = 5;
	int col;
	int statCol = 4;

        if (ctrlrData[index] != null && ctrlrData[index].valid && ctrlrData[index].two != null) {
            out("<p><table border><caption><strong>FRUs (Controller " + index +")"
                + "</strong></caption>" + "\r\n");
            out("<tr>");

            for (col = 0; col < titles.length; col++) {
                out("<th>" + titles[col] + "</th>");
            }
            out( "</tr>\r\n" );

            for (int row = 0; row < ctrlrData[index].two.length; row++) {
                out ("<tr>");
                for (col = 0; col < numberOfColumns; col++){
                    try {
                        String data = ctrlrData[index].two[row][col];

                        if (col  == statCol) {
                            statusColor = Dsc2nasReturn.getDisplayColor(data, 0);
                            out(statusColor);
                        }
                        else {
                            out("<td>");
                        }
                        out(cellNotEmpty(data) + "</td>");
                    }
                    catch (RuntimeException re) {
                        out("Data Not Available");
                    }
                }
                out( "</tr>\r\n");
            }
            out("</table></p>\n\r\n");
        }
        else {
            out("<b>No Data for 'FRUs (Controller " + index +")' table.</b>" + "\r\n");
        }
    }

    /**
     * Returns early with an error message when no device was resolved, so none of the later
     * methods can reach a null device.
     */
    protected void process() {

        if (device == null) {
	    out("<p> <strong>LOGIC ERROR!</strong>\n");
	    out("<br>Supplied reference was invalid.</p>\n");
            return;
        }
        header(device.getField(-10));
        // A POST is handled before any table is written, so a requested log fetch is started
        // before the page is built.
        if (parent != null && (parent.getHttpCmd()).equalsIgnoreCase("post")) {
            handleTransferCommand();
	}

        deviceTable();

        // On the first call the featureSet config decides: containing "dismetrics" sets setTrue
        // and falls through to print the metrics; otherwise it sets setFalse. The result is kept
        // on this object for later calls.
        switch (showMetrics.ordinal()) {
        case 0: // notSet
            String f_set = Config.getPString("featureSet", "");
            if(f_set.indexOf("dismetrics") >= 0){
                showMetrics = TriState.setTrue;
            }
            else {
                showMetrics = TriState.setFalse;
            }
            if (showMetrics == TriState.setFalse) {
                break;
            }
            // else fall thru
        case 1: // setTrue
            out(device.metrics.showHtml());
            break;
        default:
            break;
        }

        // Controller and FRU tables read these two slots, so the hardware files must be loaded
        // before those calls.
        ctrlrData = new Dsc2nasReturn[2];
        ctrlrData[0] = device.readHWfile(0, false);
        ctrlrData[1] = device.readHWfile(1, false);

	controllerTable();
        out("<table><tr><td class=outTable>");
	fruTable(0);
        out("</td><td class=outTable>");
	fruTable(1);
        out("</td></table></p>\n");
	// Slot 0 is replaced with event file 4 only after both FRU tables have used the hardware data.
	ctrlrData[0] = device.readEventFile(4, false);
	eventHistoryTable();

        // Buffer-built pages skip the form, but they still get the email test button.
        if(buffer == null) {
            transferLogForm();
        }
        emailTestButton(startAddress);
    }

    /**
     * Only cmd "transfer" acts. For each controller the "startN" value is logged, even when null,
     * and "on" starts that controller's log fetch.
     */
    private void handleTransferCommand() {
        String controllerStart;
        String extractCmd = pget("cmd");
        if (extractCmd == null) {
            // don't do anything
            return;
        }

        if (extractCmd.equalsIgnoreCase("transfer")) {
            for (int controllerIndex = 0;
                 controllerIndex < controllerCount;
                 controllerIndex++) {
                controllerStart = parent.pget("start"+controllerIndex);
                LogEntry.add(LOG_BASE_ID + 100,
                             "Controller "+controllerIndex+" Start: "+controllerStart);
                if (controllerStart != null) {
                    if (controllerStart.equalsIgnoreCase("on")) {
                        ((DeviceSW_HiC2nas)device).startLogFetch(controllerIndex);
                    }
                }
            }
        }
    }

    /**
     * Status comes from fields -5 and -4 and the last fetch time from -7 and -6, so controller 1
     * uses -4 and -6. An active or pending fetch hides that controller's checkbox, and an
     * unrecognised status blanks the time.
     */
    private void transferLogForm() {
        out("<form method=post action=\"" + "CGI-C2NAS" + "\">\n");
        out("<input type=\"hidden\" name=\"ref\" value=\""
            + device.getStartAddress() + "\">\n");
        out("<p><table border><caption><strong>Transfer Log Files</strong></caption>");
        out("<tr> <th>Controller</th><th>Log Fetch Status</th> <tr>\n");
        for (int controllerIndex = 0;
             controllerIndex < controllerCount;
             controllerIndex++) {
            String logStatus = device.getField(-5 + controllerIndex);
            String lastLogTime = device.getField(-7 + controllerIndex);
            boolean disable = false;
            if(logStatus.equalsIgnoreCase("active") ||
               logStatus.equalsIgnoreCase("pending")) {
                disable = true;
            }
            out("<tr><td>" + controllerIndex);
            if (!disable) {
                out("<input type=\"checkbox\" name=\"start"
                    + controllerIndex + "\">");
            }
            out("</td><td");
            String logStatusStyle = null;
            if (logStatus.equalsIgnoreCase("active")) {
                logStatusStyle = "statusWarn";
            }
            else if (logStatus.equalsIgnoreCase("pending")) {
                logStatusStyle = "statusWarn";
            }
            else if (logStatus.equalsIgnoreCase("complete")) {
                logStatusStyle = "statusGood";
            }
            else if (logStatus.equalsIgnoreCase("failed")) {
                logStatusStyle = "statusError";
            }
            if (logStatusStyle == null) {
                out(">");
                lastLogTime = "";
            }
            else {
                out(" class="+logStatusStyle+'>');
            }
            out(logStatus + "  " + lastLogTime);
            out("</td></tr>\n");
        }
        out("</table></p>\n\r\n");
        out("<p><input type=\"submit\" "
            + "name=\"cmd\" value=\"Transfer\"></p>\n");
        out("</form>\n");
    }

    /**
     * Enum-like type with three fixed instances. Equality and hashCode use identity, compareTo
     * subtracts ordinals (notSet 0, setTrue 1, setFalse 2), and values returns a copy of allValues
     * so callers cannot change the shared array.
     */
    final static class TriState implements java.io.Serializable, Comparable {
        public static final TriState notSet     = new TriState("notSet", 0);
        public static final TriState setTrue   = new TriState("setTrue", 1);
        public static final TriState setFalse     = new TriState("setFalse", 2);
        private static final TriState[] allValues = {notSet, setTrue, setFalse};
        private final String nameValue;
        private final int ordinalValue;
        private TriState(String name, int ordinal)
        {
            ordinalValue = ordinal;
            nameValue = name;
        }
        public int compareTo(java.lang.Object o) {
            return compareTo((TriState)o);
        }
        protected final Object clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }
        public int compareTo(TriState o) {
            return ordinalValue - o.ordinalValue;
        }
        public final boolean equals(Object other) {
            return this==other;
        }
        public final Class<TriState> getDeclaringClass() {
            Class clazz = getClass();
            Class superclass = clazz.getSuperclass();
            return superclass == java.lang.Object.class?clazz:superclass;
        }
        public final int hashCode() {
            return System.identityHashCode(this);
        }
        public final String name() {
            return nameValue;
        }
        public final int ordinal() {
            return ordinalValue;
        }
        public static TriState valueOf(String name) {
            return (TriState)(Object)Enum.valueOf((Class)TriState.class, name);
        }
        public static final TriState[] values() {
            return allValues.clone();
        }
        public String toString() {
            return nameValue;
        }
    };
    private long startAddress;
    /**
     * Tri-state cache for whether metrics are shown; reset to notSet by both constructors.
     */
    protected TriState showMetrics;

}
