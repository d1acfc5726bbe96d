/*
 * Builds the HTML detail page for one storage device from its page code 0x33 data (pc33). The
 * constructors resolve the device, either from the numeric REF request parameter or from a Device
 * passed in with an output buffer. process() runs processCommon, which loads pc33 and devType and
 * writes the header, device, timestamp and controller interface tables and, optionally, metrics.
 * Then, only if the device has a non-zero log date, it writes a model-specific set of tables
 * chosen by devType (64, 144, 160 or 176). Most table methods set the shared component and metrics
 * fields and then call standardTable, so each must run after processCommon has set pc33.
 */
package hds.hitrack.dfmon;

import java.util.Date;

/**
 * Produce DevDetail CGI form
 * 
 */
class CGI_DevDetail extends Cgi {
	static final String abnormal = "ABNORMAL";
	static final String no = "No";
	static final String yes = "Yes";
	/**
	 * Cell used wherever a component value means installed and good, such as 33 (0x21) in the
	 * status switches below.
	 */
	static final String installGif = "<td><img src=\"tick.gif\"></td>";
	static final String errorGif = "<td><img src=\"cross.gif\"></td>";
	/**
	 * An empty cell still needs content, so a line break keeps it drawn with its border.
	 */
	static final String noGif = "<td><br></td>";
	/**
	 * Not installed and unrecognised values render identically, because both use the empty cell.
	 */
	static final String notInstGif = noGif;

	// Instance variables: --------------------------------------------------

	DeviceDF device; // Device being processed
	/**
	 * Model code from device.getModel(), set in processCommon; process and several tables switch
	 * on 64, 144, 160 and 176 to choose layouts.
	 */
	int devType; // Device type
	int type; // Device type index
	/**
	 * These are fields, not locals, so standardTable and driveStatusTable overwrite them on every
	 * call; nothing may rely on their values between tables.
	 */
	int row, col; // Current table row, index values
	/**
	 * Component number that standardTable passes to pc33.getComponent; every table method sets it
	 * before calling standardTable.
	 */
	int component; // Current component number
	/**
	 * Only the request constructor sets this; with the buffer constructor it stays 0, and that
	 * value still reaches emailTestButton and the trace form.
	 */
	long reference; // Device reference (Java)
	/**
	 * Row and column counts of the current component; they bound the table loops, so they must
	 * match the component held in the component field.
	 */
	Metrics metrics; // Default metric object
	/**
	 * Set in processCommon from device.getPageCode33(); every table method dereferences it, and
	 * deviceTable alone tolerates null.
	 */
	PageCode33 pc33; // Normal page code 0x33

	// State transition logic (for Metrics): on, off, and not set
	enum TriState {
		/**
		 * notSet means the feature flag has not been read yet for this instance.
		 */
		notSet, setTrue, setFalse
	}
	/**
	 * Resolved from the configuration on the first processCommon call and kept for later calls on
	 * this instance.
	 */
	private TriState metricsState = TriState.notSet;

	// Constructor(s): ----------------------------------------------------

	CGI_DevDetail(HTTPService parm) {
		// The request parameters read by pget come from the service passed to the superclass.
		super(parm);
		try {
			// Long.parseLong throws NumberFormatException for a missing (null) or non-numeric REF,
			// so both cases leave device null.
			reference = Long.parseLong(pget("REF"));
		} catch (NumberFormatException e) {
			device = null;
			return;
		}
		try {
			// A device of another class fails the cast and leaves device null; a null lookup
			// result also casts cleanly to null.
			device = (DeviceDF) Device.getDevice(reference);
		} catch (ClassCastException e) {
			device = null;
			return;
		}
	}

	/**
	 * Writes into the caller's buffer for an already known device; reference is not set here.
	 */
	CGI_DevDetail(StringBuffer b, Device dev) {
		super(b);
		try {
			device = (DeviceDF) dev;
		} catch (ClassCastException e) {
			device = null;
			return;
		}
	}

	// Methods: -------------------------------------------------------------

	/**
	 * AC status table ------------------------------------------------
	 */
	private void acStatusTable() {
		String catRow[] = { null, "Inbox Installed", "AC Line Condition" };
		String catCol[] = { null, "0", "1" };

		// Component 3 holds AC status, with row headings Inbox Installed and AC Line Condition.
		component = 3;
		metrics = pc33.getComponentMetrics(component);
		standardTable("AC Status", catRow, catCol);
	}

	/**
	 * Battery Status table -------------------------------------------
	 */
	private void batteryStatusTable() {
		// catCol and the chosen column array are passed in swapped positions: catCol supplies the
		// row headings and catagory the column headings.
		final String catCol[] = {
			null, "Battery Condition", "Charging Circuit"
		};
		final String catRow[] = {
			null, "0", "1"
		};
		final String b3[] = {
			null, "Voltage", "Installed", "SW", "Charging","Voltage-0","Voltage-1"
		};

		component = 2;
		metrics = pc33.getComponentMetrics(component);
		String[] catagory = catRow;

		// Models 64 and 144 use six named column headings; the others get the headings 0 and 1.
		switch (devType) {
			case 64 :
			case 144 :
				catagory = b3;
				break;
		}
		standardTable("Battery Status", catCol, catagory);
	}

	/**
	 * Battery Row Status table -------------------------------------------
	 */
	private void batteryRowTable() {
		final String catCol[] = {
			null, "Voltage", "Mount", "Switch", "Charging"
		};
		String[] catRow;

		component = 2;
		metrics = pc33.getComponentMetrics(component);
		// One slot larger than the row count because standardTable reads row headings from index
		// 1; with 3 rows the array becomes {null, "Battery 0", "Battery 1", "Battery 2"}.
		catRow = new String[metrics.row + 1];

		for (int i = 0; i < metrics.row; i++)
			catRow[i + 1] = "Battery " + i;
		standardTable("Battery Status", catRow, catCol);
	}

	/**
	 * BK status table -------------------------------------------------
	 */
	protected void bkTable() {
		String catCol[] = { null, "Status" };
		String catRow[] = { null, "BK 0", "BK 1" };

		// Component 11; the two row headings cover at most two rows.
		component = 11;
		metrics = pc33.getComponentMetrics(component);
		standardTable("BK", catRow, catCol);
	}

	/**
	 * Protected method to insert Cache status table for DF600
	 */
	protected void cacheDF600HTable() {
		// Subtracted from the 1-based row number so row labels start at 0.
		final int opRows = 1;

		component = 6;
		metrics = pc33.getComponentMetrics(component);
		out("<p><table border><caption><strong>Cache Status</strong></caption>");
		// The corner cell spans both heading rows; each controller then takes two columns (size
		// and status), so the headings assume four data columns.
		out("<tr><td rowspan=2 colspan=2></td>");
		out("<th colspan=2>Controller 0</th> <th colspan=2>Controller 1</th> </tr>");
		// Sub-category heading ------------------
		out("<tr>");
		for (int j = 0; j < 2; j++)
			out("<th>Size(MB)</th> <th>Status</th>");
		out("</tr>");
		// Cache status display -------------------
		out("<tr><th rowSpan=" + metrics.row + ">Option</th>");
		for (int i = 1; i <= metrics.row; ++i) {
			if (i > 1)
				out("<tr>");
			out("<th>" + (i - opRows) + "</th>");
			for (int j = 1; j <= metrics.col; ++j) {
				final int value = pc33.getComponent(component, i, j);
				// Low nibble 3 marks a size value whose upper bits are megabytes, e.g. 0x203 gives
				// 515 / 16 = 32 MB; other values are matched exactly.
				if ((value & 0x0f) == 3) {
					final int szMB = value / 0x10;
					if (szMB > 0)
						out("<td>" + szMB + "</td>" + '\n');
					else
						out("<td><br></td>\n");
				} else {
					switch (value) {
						case 33 : // Good: mem installed
							out(installGif);
							break;
						case 34 : // Bad: mem not install
							out(errorGif);
							break;
						default :
							out(noGif);
							break;
					}
				}
			}
			out("</tr>");
		}
		out("</table></p>\n");
	}

	/**
	 * Cabinet Type Table -------------------------------------------------
	 */

	private void cabinetTypeTable() {
		// Cabinet entries occupy bytes 0x114 through 0x132 inclusive, up to 31 units, so the page
		// data must reach 0x132.
		final int first = 0x114;
		final int last = 0x132;

		final byte[] pageData = pc33.getData();

		out("<p><table border>" + "<caption><strong>Cabinet Type</strong></caption>");
		for (int i = first; i < last + 1; i++) {
			String type = "Unknown";
			// A zero byte ends the list, so Not Mounted appears only for a non-zero byte with low
			// nibble 0, such as 0x10.
			if (pageData[i] == 0) //stop at null
				break;
			// Only the low nibble picks the type; values 5 to 15 keep the Unknown label.
			switch (pageData[i] & 0xf) {
				case 0x00 :
					type = "Not Mounted";
					break;
				case 0x01 :
					type = "DF600 FC";
					break;
				case 0x02 :
					type = "DF600 SATA";
					break;
				case 0x03 :
					type = "DF700 FC";
					break;
				case 0x04 :
					type = "DF700 SATA";
					break;
			}
			// The unit number is the offset from the first byte, so byte 0x116 is labelled Unit-2.
			out("<tr> <th>Unit-" + (i - first) + "</th>" + "<td>" + type + "</td></tr>");
		}
		out("</table></p>\n");
	}

	/**
	 * Cache status table ----------------------------------------------
	 */
	private void cacheStatusTable() {
		// Used only for model 144; index 0 is never printed because standardTable reads row
		// headings from index 1.
		final String catRow5[] = {
			"Cache Module",
			"CTL0 option-0",
			"CTL0 option-1",
			"CTL1 option-0",
			"CTL1 option-1"
		};

		component = 6;
		metrics = pc33.getComponentMetrics(component);

		final String catCol[] = { null, "Size (MB)", "Status" };
		String[] catRow;

		catRow = new String[metrics.row + 1];
		catRow[0] = "Cache Module";

		// Row headings are 0-based strings, so 2 rows produce {"Cache Module", "0", "1"}.
		for (int i = 0; i < metrics.row; i++)
			catRow[i + 1] = String.valueOf(i);

		if (devType == 144)
			standardTable("Cache Status", catRow5, catCol);
		else
			standardTable("Cache Status", catRow, catCol);
	}

	/**
	 * controller mode display -----------------------------------------
	 */
	protected void controllerMode(final int index) {
		// Index 1 and 2 match port numbers 1 and 2 from device.getPort.
		final String itemIn[] = { "undefined", "Ctrl-0 Mate (Ctrl-1)", "Ctrl-1 Mate (Ctrl-0)" };
		final int singleMode = 0x02;
		final int dualMode = 0x01;
		final int standbyMode = 0x03;
		final byte pdata[] = pc33.getData();
		out("<p><table border><caption><strong>Controller Mode</strong></caption>");
		out("<tr><th>ControllerMode</th><td>");
		// Only bits 0 and 1 matter: 1 is dual active, 2 single, 3 hot standby, and 0 falls to
		// undefined.
		switch (pdata[index] & 0x3) // get bits 0 and 1
		{
			case singleMode :
				out("Single Controller");
				break;
			case dualMode :
				out("Dual - Active");
				break;
			case standbyMode :
				out("Dual - Hot Standby");
				break;
			default :
				out("undefined");
				break;
		}
		out("</td></tr>");
		// Ports 1 and 2 only; a port with no data gets no row.
		for (int i = 1; i <= 2; i++) {
			final DevicePort port = device.getPort(i);
			if (port == null)
				continue;
			out("<tr><th>" + itemIn[i] + "</th>");
			{
				final byte status = port.getController();
				// Bit 7 clear means single controller; when set, bits 5 and 6 pick the state, e.g.
				// 0xC0 masks to 0x40 and shows Recovering, and 0x80 masks to 0 and shows Normal.
				if ((status & 0x80) == 0)
					out("<td class=goodStatus>Single");
				else {
					switch (status & 0x60) {
						case 32 :
							out("<td class=goodStatus>Standby");
							break;
						case 64 : // Recovering
							out("<td class=badTime>Recovering");
							break;
						case 96 : // Detached
							out("<td class=badStatus>Detached");
							break;
						default : // Normal controller status
							out("<td class=goodStatus>Normal");
							break;
					}
					out("</td></tr>");
				}
			}
		}
		out("</table></p>\n");
	}

	/**
	 * Device table ------------------------------------------------
	 */
	private void deviceTable() {
		final Date logdate = device.getDate(8);
		// A missing port 1 counts as time 0, so any port 2 with a later timestamp wins.
		final long d1 = device.getPort(1) == null ? 0 : device.getPort(1).getDate().getTime();
		final DevicePort port2 = device.getPort(2);
		int ctrl = 'A';

		final String colh[] = {
			"Name",
			"Serial",
			"Location",
			"Site ID.",
			"Date",
			"Time",
			"Ctlr A/B",
			"Version",
			"Type"
		};

		// B is shown when port 2 last reported after port 1, e.g. port 1 at 1000 ms and port 2 at
		// 2000 ms; ties and a missing port 2 keep A.
		if (port2 != null && d1 < port2.getDate().getTime())
			ctrl = 'B';
		out("<p><table border><caption><strong>Device</strong></caption>");
		out("<tr>");

		for (int i = 0; i < colh.length; i++)
			out("<th>" + colh[i] + "</th>");

		out("</tr>");

		String ver = null;
		// The version falls back to a placeholder when the device has no page code 0x33 data.
		if (pc33 != null)
			ver = pc33.getVersion();
		else
			ver = "*unknown*";

		final String dateText, timeText;
		// A zero log date means no log was ever received; the page then shows *never* and process
		// skips every model table.
		if (logdate.getTime() == 0) {
			timeText = "<br>";
			dateText = "*never*";
		} else {
			dateText = Util.date2String(logdate, Util.dateFormat);
			timeText = Util.date2String(logdate, Util.timeFormat);
		}

		// Field indices 0, 2, 1 and 3 are written in that order so that they line up under Name,
		// Serial, Location and Site ID.
		out(
			"<tr>" +
				"<td>"
				+ cellNotEmpty(htmlText(device.getField(0)))
				+ "</td>"
				+ "<td>"
				+ cellNotEmpty(htmlText(device.getField(2)))
				+ "</td>"
				+ "<td>"
				+ cellNotEmpty(htmlText(device.getField(1)))
				+ "</td>"
				+ "<td>"
				+ cellNotEmpty(htmlText(device.getField(3)))
				+ "</td>"
				+ "<td>"
				+ cellNotEmpty(dateText)
				+ "</td>"
				+ "<td>"
				+ cellNotEmpty(timeText)
				+ "</td>"
				+ "<td>"
				+ (char) ctrl
				+ "</td>"
				+ "<td>"
				+ cellNotEmpty(htmlText(ver))
				+ "</td>"
				+ "<td>"
				+ cellNotEmpty(htmlText(device.getModelText()))
				+ "</tr>");
		out("</table></p>\n");

		// Add some timestamps
		out("<p><table border><caption><strong>Timestamps</strong></caption>");
		out("<tr><th>Created</th><th>Modified</th><th>Last Reported Failure</th></tr>");
		// Dates 9, 10 and 11 fill the Created, Modified and Last Reported Failure columns.
		out("<tr><td>"
		+Util.date2String(device.getDate(9),Util.displayTimestamp) + "</td><td>" + Util.date2String(device.getDate(10),Util.displayTimestamp) + "</td><td>" + Util.date2String(device.getDate(11),Util.displayTimestamp) + "</tr>");
		out("</table></p>\n");

		final String trig = device.getField(5);
		// The trigger table appears only when field 5 holds text.
		if (trig != null && trig.length() > 0) {
			out("<p><table border>");
			out("<tr><th>Last Report Trigger: </th>");
			out("<td>" + htmlText(trig) + "</td>" + "</tr>");
			out("</table></p>\n");
		}
	}

	/**
	 * Frame unit table --------------------------------------------
	 */
	private void frameUnitStatusTable() {
		final String wh0 = "width=20 ";
		final String c1 = "class=";
		final String b0 = "<tr><td><IMG SRC=";
		final String b1 = "border=0></td>";
		String cols[] = { "Power", "Fan", "Enclosure" };
		final String TData[] = { "Power", "Enclosure" };

		// Disk chart ------------------
		int driveTable[] = { 4, 5, 8 }; // Default
		final int htemp[] = { 4, 8 };
		// Components scanned to find the highest row that contains a visible entry; 7 is the drive
		// component.
		int scanTable[] = { 7, 4, 5, 8 }; // Components scanned for the row count
		final int htemp2[] = { 7, 4, 8 };
		int driveRow = 0; // Extra colhead row count
		int ctlrUnitRows = 0;
		final ByteRecord pcptr2 = pc33.getPageCodePointer(0x30);
		final byte pInqbuf2[] = pcptr2 == null ? null : pcptr2.getData();
		final Metrics drives = pc33.getComponentMetrics(7);
		Metrics power = pc33.getComponentMetrics(4);
		// The cases fall through on purpose: model 64 swaps in two-column tables and then runs the
		// 176 and 144 steps; 176 runs the 144 step; 160 has its own sizing; any other model gets
		// no table.
		switch (devType) {
			case 64 :
				driveTable = htemp;
				scanTable = htemp2;
				cols = TData;
			case 176 :
				// When page byte 3 is 1 the row count starts at the larger of drive rows plus one
				// and power rows, e.g. drives.row 3 and power.row 2 give 4.
				if (pc33.getData()[3] == 1) {
					driveRow = drives.row + 1;
					if (power.row > driveRow)
						driveRow = power.row;
					ctlrUnitRows = 1;
				}
			case 144 :
				// Now determine number of extra heading rows which are required:
				++ctlrUnitRows;
				// Calculate number of rows for drives:
				for (int i = 0; i < scanTable.length; ++i) {
					final int ix = scanTable[i];
					metrics = pc33.getComponentMetrics(ix);
					for (int r = 1; r <= metrics.row; ++r)
						for (int c = 1; c <= metrics.col; ++c) {
							final int mtr = pc33.getComponent(ix, r, c);
							final boolean hide;
							// Value 1633 hides a drive cell and 545 hides a cell in the other
							// components; the first visible cell in a higher row raises driveRow
							// and skips the rest of that row.
							if (ix == 7)
								hide = mtr == 1633;
							else
								hide = mtr == 545;
							if (hide == false && r > driveRow) {
								driveRow = r;
								break;
							}
						}
				}
				break;
			case 160 :
				driveRow = drives.row + 1;
				if (power.row > driveRow)
					driveRow = power.row;
				ctlrUnitRows = 2;
				break;
			default :
				return;
		}

		out("<p><table border>"
			+ "<caption><strong>Frame Unit Status</strong></caption>");
		// The corner cell spans both heading rows; HDU spans one column per drive slot and each
		// side category spans two.
		out("<tr><td rowspan=2 colspan=1></td>");
		out("<th colspan="
				+ (drives.col) + ">" + "HDU"
				+ "</th>");
		for (int i = 0; i < cols.length; i++)
			out("<th colspan=" + "2" + ">" + cols[i] + "</th>");
		out("</tr>");

		// Sub-category heading ------------------
		out("<tr>");
		for (int j = 0; j < drives.col; j++)
			out("<th>" + (j) + "</th>");
		int cols2 = 2;
		for (int i = 0; i < cols.length; i++) {
			for (int j = 0; j < cols2; j++)
				out("<th>" + (j) + "</th>");
		}
		out("</tr>");
		// Disk status display -------------------
		for (int i = driveRow; i > 0; --i) {
			// Rows at or below ctlrUnitRows become Ctl-Unit rows; with ctlrUnitRows 2, row 1 is
			// Ctl-Unit and row 2 is Unit 0.
			final int ui = i - ctlrUnitRows; // Unit index
			String unit = "Ctl-Unit";
			if (i - ctlrUnitRows >= 0)
				unit = "Unit " + ui;
			out("<tr><th>" + unit + "</th>");
			// Drive rows are shifted down by this offset, so with ctlrUnitRows 2, table row 2
			// reads drive row 1.
			final int rowOffset = ctlrUnitRows - 1;
			for (int j = 1; j <= drives.col; ++j) {
				final int mtr;
				// Drive values come from the page 0x30 data; Ctl-Unit rows use 545, which falls to
				// the default blank cell.
				if (ui >= 0)
					mtr = pc33.getComponent(7, i - rowOffset, j, pInqbuf2);
				else
					mtr = 545;
				String power2;
				switch (mtr) {
					case 97 : // Good
						power2 = new String(
							"<IMG SRC=\"disk_green.gif\">");
						break;
					case 33 : // Normal, reserved
						power2 = new String("<IMG SRC=\"disk_green_frame.gif\">");
						break;
					case 609 :
					case 610 :
						power2 = new String("<IMG SRC=\"disk_red_frame.gif\">");
						break;
					case 1121 :
						power2 = new String("<IMG SRC=\"disk_yellow_frame.gif\">");
						break;
					case 18 : // Blocked drive
						power2 = new String("<IMG SRC=\"disk_red.gif\">");
						break;
					default :
						power2 = "<br>";
				}
				out("<td>"+power2+"</td>");
			}
			// The side columns read each component at the unshifted table row i, columns 1 and 2.
			for (int j = 0; j < cols.length; j++)
				for (int k = 1; k <= cols2; k++) {
					final int kval = pc33.getComponent(driveTable[j], i, k);
					switch (kval) {
						case 33 : // Good
							out(installGif);
							break;
						case 34 : // Bad
						case 546 :
							out(errorGif);
							break;
						default :
							out(noGif);
							break;
					}
				}
			out("</tr>");
		}
		out("</table></p>\n");
	}

	/**
	 * Drive status table ------------------------------------------
	 */
	private void driveStatusTable() {
		final String wh0 = "width=20 ";
		final String c1 = "class=";
		final String b0 = "<td>";
		final Object cols2 = null;
		final String rows = "Row";
		// Disk chart ------------------
		int driveTable = 7; // Default
		int driveRow = 0; // Drive table indexes
		final Metrics drives = pc33.getComponentMetrics(7);
		out("<p><table border><caption><strong>Drive Status</strong></caption>");
		out("<tr><td rowspan=2 colspan=2></td><th colspan=" + drives.col + ">" + "Port" + "</th>" + "</td></tr>");

		// Sub-category heading ------------------
		out("<tr>");
		for (int j = 0; j < drives.col; ++j)
			out("<th>" + (j) + "</th>");
		out("</td></tr>");

		{
			// The Row heading spans the first data row and the rows after it, which is why the
			// first data row's own <tr> follows it.
			out("<tr>"
				+ "<th rowSpan="
				+ (1 + drives.row) + '>'
				+ rows
				+ "</th>");
		}
		// Disk status display -------------------
		for (int i = driveRow + 1; i <= drives.row; ++i) {
			out("<tr>" + "<th>" + (i - 1) + "</th>");
			for (col = 1; col <= drives.col; ++col) {
				final String background = b0;
				String power2 = "<br>";
				String exception = null;
				final int value = pc33.getComponent(driveTable, i, col);
				switch (value) {
					case 97 : // Good
						power2 = new String(
							"<IMG SRC=\"disk_green.gif\">");
						break;
					case 33 : // Normal, reserved
						power2 = new String(
							"<IMG SRC=\"disk_green_frame.gif\">");
						break;
					case 609 :
						power2 = new String("<IMG SRC=\"disk_red_frame.gif\">");
						break;
					case 1121 :
						power2 = new String("<IMG SRC=\"disk_yellow_frame.gif\">");
						break;
					case 18 : // Blocked drive
						power2 = new String("<IMG SRC=\"disk_red.gif\">");
						break;
					// 1633 draws a cell with the dtcnu class and no image, the same value
					// frameUnitStatusTable hides.
					case 1633 :
						exception = "dtcnu";
						break;
					default :
						// An unrecognised value is shown as text with its hex code from
						// Util.fmtHexValue so it can be traced.
						exception = null;
						power2 = new String("*Error* ("
							+ Util.fmtHexValue(value, 2) + ')');
						break;
				}
				if (exception != null)
					out("<td " + wh0 + c1 + exception
						+ ">" + power2 + "</td>");
				else
					out("<td>" + power2 + "</td>");
			}
			out("</tr>");
		}
		out("</table></p>\n");
	}

	/**
	 * Protected method to insert disk color table -----------------
	 */
	protected void driveKeyTable() {
		final String b0 = "<tr><td><IMG SRC=";
		final String b1 = "border=0></td>";

		out("<p><table border><caption><strong>Legend</strong></caption>");
		out("<tr><th>Icon</th><th>Definition</th></tr>");
		out(b0
			+ "\"disk_green.gif\"" + b1 + "<td>"
			+ "Drive is Normal"
			+ "</td>"
			+ "</tr>");
		out(b0
			+ "\"disk_red.gif\"" + b1 + "<td>"
			+ "Drive is Blocked (Error)"
			+ "</td>"
			+ "</tr>");
		out(b0
			+ "\"disk_green_frame.gif\"" + b1 + "<td>"
			+ "Drive is defined in a raid group but "
			+ "has no LUNs or is not formatted (Standby Mode)"
			+ "</td>" + "</tr>");
		out(b0
			+ "\"disk_red_frame.gif\"" + b1 + "<td>"
			+ "Drive is not installed but is defined " + "in a raid group" + "</td>"
			+ "</tr>");
		out(
			b0 + "\"disk_yellow_frame.gif\""
				+ b1
				+ "<td>"
				+ "Drive is not defined in a raid group"
				+ "</td>"
				+ "</tr>");
		out(b0 + "\"tick.gif\"" + b1 + "<td>" + "Installed, Okay" + "</td>" + "</tr>");
		out(b0 + "\"cross.gif\"" + b1 + "<td>" + "Installed, Error" + "</td>" + "</tr>");
		out("</table></p>\n");
		// The email test button follows the legend and carries the device reference.
		emailTestButton(reference);
	}

	/**
	 * Error summary table -----------------------------------------
	 */
	protected void errorTable() {
		// One column per component reported by pc33; component 1 is titled Controller Mate, and
		// every title gets its first letter upper-cased.
		final int componentList[] = pc33.getComponents();
		final String c1 = "<td><img src=\"cross.gif\"></td>";
		final String i1 = "<td><img src=\"tick.gif\"></td>";
		final String f1 = "<td><img src=\"cross.gif\"></td>";
		final String n2 = new String("<td>Standby</td>");
		final String n3 = new String("<td>Recovering</td>");
		final String n4 = new String("<td class=badStatus>Detached</td>");
		final String n5 = new String("<td>Single</td>");

		// Page 0x30 data, used when reading the drive components
		final ByteRecord pcptr2 = pc33.getPageCodePointer(0x30);
		final byte pInqbuf2[] = pcptr2 == null ? null : pcptr2.getData();

		out("<p><table border><caption><strong>Error Status</strong></caption>\n");
		out("<tr>");
		for (int i = 0; i < componentList.length; ++i) {
			StringBuffer title = new StringBuffer(PageCode33.componentNames[componentList[i]]);
			if (componentList[i] == 1)
				title = new StringBuffer("Controller Mate");
			title.setCharAt(0, Character.toUpperCase(title.charAt(0)));
			out("<th>");
			out(title.toString());
			out("</th>");
		}
		out("</tr>");
		out("<tr>");
		for (int i = 0; i < componentList.length; ++i) {
			int value;
			String display = null;
			if (componentList[i] == 1) {
				value = pc33.getComponent(componentList[i], 1, 1);
				// For the controller mate only bits 4 to 11 matter: 48 (0x30) and 64 (0x40) show a
				// cross and any other value a tick.
				switch (value & 0xFF0) {
					case 48 :
						display = c1;
						break;
					case 64 :
						display = f1;
						break;
					case 96 :
						display = i1;
						break;
					case 128 :
						display = i1;
						break;
					default :
						display = i1;
						break;
				}
				out(display);
			} else {
				// Any cell whose low nibble is 2 marks the whole component in error, e.g. 0x22
				// sets value to 1 and shows a cross.
				metrics = pc33.getComponentMetrics(componentList[i]);
				value = 0;
				for (int r = 1; r <= metrics.row; r++)
					for ( int c = 1; c <= metrics.col; c++) {
						int stat = 0;
						if (componentList[i] == 7)
							stat = pc33.getComponent(componentList[i], r, c, pInqbuf2);
						else
							stat = pc33.getComponent(componentList[i], r, c);
						stat &= 0xf;
						if (stat == 2)
							value = 1;
					}
				out(value != 0 ? c1 : i1);
			}
		}
		out("</tr>");
		out("</table></p>\n");
	}

	/**
	 * Protected method to insert Fan status table
	 */
	private void fanStatusTable() {
		final String catCol[] = { null, "Fan" };
		String[] catagory;

		// Only model 64 has a fan table; other models write nothing.
		switch (devType) {
			case 64 :
				catagory = catCol;
				break;
			default :
				return;
		}
		component = 5;
		metrics = pc33.getComponentMetrics(component);
		// No row headings are passed, and catCol[0] is null, so no category row or row header
		// cells are written.
		standardTable("Fan Status", null, catagory);
	}
	/**
	 * get command code -----------------------------------------
	 */
	protected String getCommand() {
		return "DF Storage Device Detail";
	}

	/**
	 * Host Port status table ----------------------------------------------
	 */
	protected void hostPortTable() {
		// Component 16: rows are controller boards and columns are ports.
		component = 16;
		metrics = pc33.getComponentMetrics(component);
		out("<p><table border><caption><strong>Host Port Status</strong></caption>");
		out("<tr><td rowspan=2></td><th colspan=" + metrics.col + ">Port</th></tr>");
		out("<tr>");
		// Ports are lettered from A, so 4 columns give A, B, C and D.
		for (int j = 0; j < metrics.col; j++) //port loop
			out("<th>" + (char) ('A' + j) + "</th>");
		out("</td></tr>");
		for (int i = 0; i < metrics.row; ++i) //controller board loop
		{
			out("<tr><th>CTL-" + (i) + "</th>");
			for (int j = 0; j < metrics.col; ++j) //port loop
			{
				// Rows and columns of the component are 1-based, hence the +1 on both loop
				// indexes.
				switch (pc33.getComponent(component, i + 1, j + 1)) {
					case 33 : // Good: interface installed
						out(installGif);
						break;
					case 34 : // Bad
						out(errorGif);
						break;
					default :
						out(noGif);
						break; // Not installed
				}
			}
			out("</tr>");
		}
		out("</table></p>\n");
	}

	/**
	 * icon table label insertion function -------------------------
	 */
	void iconLegend() {
		out("<td class=outTable>");
		out("<p><table border>"
				+ "<caption><strong>Icon Legend</strong></caption>");
		out("<tr><td><img src=\"circle.gif\"></td><td>Not Installed</tr>"
				+ "<tr><td><img src=\"tick.gif\"></td><td>Installed, Enabled</tr>"
				+ "<tr><td><img src=\"cross.gif\"></td><td>Installed, Disabled</tr>");
		out("</table></p>\n");
	}

	/**
	 * Protected method to insert Controller Interface table -------
	 */
	private void controllerInterfaceTable() {
		// The letter advances only after a port row is printed, so when port 1 has no data, port 2
		// is labelled A.
		char ctrl = 'A'; // Controller letter
		out("<p><table border>"
			+ "<caption><strong>Controller Interfaces</strong></caption>");
		out("<tr><td></td><th>IP Address</th><th>Local Interface</th><th>Last Communication Attempt</th>"
			+ "<th>Status</th></tr>");
		for (int i = 1; i <= 2; ++i) //ports
		{
			DevicePort pt = null; // Port
			pt = device.getPort(i);
			if (pt == null)
				continue; // No data for this device port
			out("<tr><td>"+
				"<strong>"+ ctrl+"</strong>" + "</td><td>" + htmlText(pt.getName())
				+ "</td><td>"
				+ htmlText(pt.getActual())
				+ "</td><td>"
				+ Util.date2String(pt.getDate(), Util.displayTimestamp)
				+ "</td>");
			// Bit 4 of the port status picks the badTime style; otherwise the status text shows as
			// good.
			if ((pt.getStatus() & 0x10) != 0)
				out("<td class=badTime>");
			else
				out("<td class=goodStatus>");
			out(pt.getStatusText() + "</td>");
			out("</tr>");
			++ctrl;
		}
		out("</table></p>\n");
	}

	/**
	 * Protected method to insert loop status table
	 */
	protected void loopStatusTable() {
		// Same grid as the option cache table: Path spans all rows, and rows and loops are
		// labelled from 0.
		component = 10;
		metrics = pc33.getComponentMetrics(component);
		out("<p><table border><caption><strong>Loop Status</strong></caption>");
		out("<tr><td rowspan=2 colspan=2></td><th colspan=" + metrics.col + ">Loop</th></tr>");
		out("<tr>");
		for (int j = 0; j < metrics.col; j++)
			out("<th>" + (j) + "</th>");
		out("</td></tr>");
		out("<tr><th rowSpan=" + metrics.row + ">Path" + "</th>");
		for (int i = 1; i <= metrics.row; ++i) {
			if (i > 1)
				out("<tr>");
			out("<th>" + (i - 1) + "</th>");
			for (int j = 1; j <= metrics.col; ++j) {
				switch (pc33.getComponent(component, i, j)) {
					case 33 : // Good: mem installed
						out(installGif);
						break;
					case 34 : // Bad: mem not install
						out(errorGif);
						break;
					default :
						out(noGif);
						break; // Not installed
				}
			}
			out("</tr>");
		}
		out("</table></p>\n");
	}
	/**
	 * NAS table -----------------------------------------------------
	 */
	private void nasTable() {
		final String catRow[] = { null, "Server", "Path", "UPS" };
		final String catCol[] = { null, "Status" };

		// Component 13 with three row headings, so it shows at most three rows.
		component = 13;
		metrics = pc33.getComponentMetrics(component);
		standardTable("NAS", catRow, catCol);
	}
	/**
	 * Network Node Controller table ---------------------------------
	 */
	private void nncTable() {
		component = 15;
		metrics = pc33.getComponentMetrics(component);

		// No columns means no NNC data, and the table is skipped entirely.
		if (metrics.col < 1) // Exit if no NNCCP
			return;

		String catRow[];
		String catCol[];

		catRow = new String[metrics.row + 1];
		catCol = new String[metrics.col + 1];
		// With exactly two columns the labels are NNC0 and NNC2; otherwise they run NNC0, NNC1,
		// and so on.
		if (metrics.col == 2) {
			catCol[1] = "NNC0";
			catCol[2] = "NNC2";
		} else {
			for (int i = 1; i < catCol.length; i++)
				catCol[i] = "NNC" + (i - 1);
		}
		for (int i = 1; i <= metrics.row; i++)
			catRow[i] = pc33.getComponentDescription(15, i, 1).substring(5);

		standardTable("NNC", catRow, catCol);
	}

	/**
	 * Power supply status table -------------------------------------
	 */
	private void powerSupplyTable() {
		final String catCol[] = { null, "CTL0 PS0", "CTL0 PS1", "CTL1, PS0", "CTL1, PS1", "DRV PS0", "DRV PS1", "DRV PS2", "DRV PS3" };
		final String catRow5[] = { null, "PS0", "PS1", "PS2", "PS3", "PS4" };

		// Component 4; the heading list names five power supplies and no row headings are passed.
		metrics = pc33.getComponentMetrics(4);
		String[] catagory = catRow5;
		component = 4;
		metrics = pc33.getComponentMetrics(component);
		standardTable("Power Supply Status", null, catagory);
	}

	/**
	 * Top level process method -------------------------------------
	 */
	void process() {
		processCommon();

		// A missing device or a zero log date stops after the common tables, leaving only the
		// closing markup.
		if (device != null && device.getDate(8).getTime() != 0) { // if valid log date...
			errorTable();
			switch (devType) {
				// The per-model layouts wrap pairs or groups of tables in outTable cells so they
				// sit side by side.
				case 64 :
					frameUnitStatusTable();
					out("<table><tr><td class=outTable>");
					cacheStatusTable();
					out("</td><td class=outTable>");
					loopStatusTable();
					out("</td></table></p>\n");

					out("<table><tr><td class=outTable>");
					fanStatusTable();
					out("</td><td  class=outTable>");
					batteryStatusTable();
					out("</td></table></p>\n");

					out("<table><tr><td class=outTable>");
					microcodeAndNetworkTable();
					out("</td><td class=outTable>");
					// Model 64 keeps its controller mode byte at offset 386; the other models use
					// offset 4.
					controllerMode(386);
					out("</td></table></p>\n");
					driveKeyTable();

					break;

				case 144 :
					frameUnitStatusTable();
					out("<table><tr><td class=outTable>");
					cacheStatusTable();
					out("</td><td class=outTable>");
					loopStatusTable();
					out("</td><td class=outTable>");
					trueCopyTable();
					out("</td><td class=outTable>");
					nasTable();
					out("</td></table></p>\n");

					batteryStatusTable();

					out("<table><tr><td class=outTable>");
					microcodeLevelsTable();
					out("</td><td class=outTable>");
					controllerMode(4);
					out("</td></table></p>\n");

					driveKeyTable();
					// The trace request form is only written when a parent request is present.
					if (parent != null)
						traceRequestStatus();
					break;

				case 160 :
					frameUnitStatusTable();
					out("<table><tr><td class=outTable>");
					cacheDF600HTable();
					out("</td><td class=outTable>");
					loopStatusTable();
					out("</td><td class=outTable>");
					trueCopyTable();
					out("</td></table></p>\n");

					out("<table><tr><td class=outTable>");
					batteryRowTable();
					out("</td><td class=outTable>");
					bkTable();
					out("</td><td class=outTable>");
					upsTable();
					out("</td><td class=outTable>");
					nasTable();
					out("</td></table></p>\n");

					out("<table><tr><td class=outTable>");
					microcodeLevelsTable();
					out("</td><td class=outTable>");
					controllerMode(4);
					out("</td></table></p>\n");
					driveKeyTable();

					if (parent != null)
						traceRequestStatus();
					break;

				case 176 :
					frameUnitStatusTable();
					out("<table><tr><td class=outTable>");
					cacheDF600HTable();
					out("</td><td class=outTable>");
					loopStatusTable();
					out("</td><td class=outTable>");
					trueCopyTable();
					out("</td></table></p>\n");

					out("<table><tr><td class=outTable>");
					batteryRowTable();
					out("</td><td class=outTable>");
					bkTable();
					out("</td><td class=outTable>");
					upsTable();
					out("</td></table></p>\n");

					out("<table><tr><td class=outTable>");
					nncTable();
					out("<table><tr><td class=outTable>");
					tcp700MicrocodeTable();
					out("</td><td class=outTable>");
					hostPortTable();
					out("</td><td class=outTable>");
					controllerMode(4);
					out("</td></table></p>\n");
					driveKeyTable();
					// Model 176 shows the device's log fetch table instead of the trace request
					// form.
					if (parent != null)
						out(device.showLogFetchTable());
					break;
				default :
					break;
			}

		} // end "if valid log date"

		out("<hr>\n");
		out("</body></html>");
	}

	/**
	 * Common processing performed by echo & process -------------------
	 */
	protected void processCommon() {
		// With no device, the page reports a form error through the parent and/or as text in the
		// buffer, depending on which is present.
		if (device == null) { // Process form errors:
			if (parent != null)
				parent.responseForm("formError");
			if (buffer != null)
				out("<p><b>Form Error:</b> No Device</b></p>\n");
			return;
		}

		// A POST may carry a transfer command, which is handled before any table is written.
		if (parent != null && parent.getHttpCmd().equalsIgnoreCase("post")) {
			handleTransferCommand();
		}

		// These must be set before deviceTable and every later table, since they all read pc33 or
		// devType.
		pc33 = device.getPageCode33();
		devType = device.getModel();
		header("Unit Detail Display");

		deviceTable();
		controllerInterfaceTable();
		switch (metricsState) {
			case notSet :
				// Metrics show only when the featureSet setting contains dismetrics; when it does,
				// the first call falls through and writes them on the same pass.
				metricsState 
					= (Config.getPString("featureSet","").indexOf("dismetrics") >= 0)
						? TriState.setTrue
						: TriState.setFalse;
				if (metricsState == TriState.setFalse)
					break;
				// falls through when metrics are enabled
			case setTrue :
				out(device.metrics.showHtml());
				break;
			default:
				break;
		}
	}
	
	/**
	 * HTTP post command: handle "transfer" response
	 */
	private void handleTransferCommand( ) 
	{
		// Only a case-insensitive transfer command acts; each request parameter found by the
		// start_ prefix search has its value passed to startFetch.
		String cmd = pget("cmd");
		if (cmd == null) return;
		if (cmd.equalsIgnoreCase("transfer"))
		{
			String[] ids = parent.pSearch("start_");
			if (ids == null) return;
			
			for (String id : ids)
				device.startFetch(id);
		}
	}
	
	private  void traceRequestStatus( )
	{
		final Date now = new Date();
		// Date -10 holds the time of the previous trace request; 0 means none was made.
		final Date ptime = device.getDate(-10);
		final long tdiff = (now.getTime() - ptime.getTime());
		// A new request form is offered when no request exists or the last one is older than
		// 9,900,000 ms (165 minutes); the note about a timeout appears only in the second case.
		if (ptime.getTime() == 0 || tdiff > 9900000L)
		{
			out("<form method=\"post\" action=\"CGI-DFSIMPLETRACE\">\n");
			out("<input type=\"hidden\" name=\"ref\" value=\"" + reference + "\">\n");
			out("<input type=\"submit\" name=\"cmd\" value=\"Acquire Simple Trace\">\n");
			if (ptime.getTime() != 0)
				out("(Previous Acquire request has timed out)");
			out("</form>\n");
		}
		else
		{
			// Elapsed time is shown as minutes and zero-padded seconds, e.g. 125,000 ms gives 125
			// s, then 2 min and 5 s, shown as 2:05.
			final long secondsPassed = tdiff / 1000;
			final int min = (int) (secondsPassed / 60);
			final int sec2digs = (int) (secondsPassed % 60);
			final String sec = sec2digs < 10 ? ":0" : ":";
			out("<p>Previous [Acquire Simple Trace] request has been running for "
				+ min + sec + sec2digs + " (minutes:seconds)</p>\n");
		}
	}

	/**
	 * Standard (column headings on top) table display ------------------
	 * 
	 * @param label Caption for this table
	 * @param catRow Row category headings, or null for none
	 * @param catCol Col category headings
	 */
	protected void standardTable(String label, String catRow[], String catCol[]) {
		// Without alternate labels, value type 4 renders as an empty cell.
		standardTable(label, catRow, catCol, null);
	}

	/**
	 * Standard (column headings on top) table display ------------------
	 * 
	 * @param label Caption for this table
	 * @param catRow Row category headings, or null for none
	 * @param catCol Col category headings
	 * @param b3 Alternate label
	 */
	protected void standardTable(String label, String catRow[], String catCol[], String b3[]) {
		// Row headings are read from index 1 and column headings are shown from index 1, while the
		// data loops run to metrics.row and metrics.col. catRow must therefore hold at least
		// metrics.row + 1 entries, and it must be non-null when catCol[0] is set.
		out("<p><table border>");
		if (label != null)
			out("<caption><strong>" + label + "</strong></caption>");
		// Column category heading
		if (catCol[0] != null)
			out("<tr><td rowspan=" + (catCol.length - 1) + " colspan=" + (catRow.length
				- 1) + "></td>" + "<th colspan=" + (catRow.length - 1) + ">" + catCol[0]
				+ "</th></tr>");
		// Column headings
		out("<tr>");
		if (catRow != null)
			out("<td></td>");
		for (col = 1; col < catCol.length; col++)
			out("<th>" + catCol[col] + "</th>");
		out("</tr>");
		// Standard data ----------------
		for (row = 1; row <= metrics.row; row++) {
			// Row category headings
			if (catRow != null)
				out("<tr><th>" + catRow[row] + "</th>");
			// Row data
			for (col = 1; col <= metrics.col; col++) {
				final int value = pc33.getComponent(component, row, col);
				// The low nibble selects the kind of value and the higher bits qualify it, e.g. 33
				// (0x21) has type 1 with 0x20 set and shows a tick, while 34 (0x22) is type 2 and
				// shows a cross.
				switch (value & 0x000f) {
					case 0x01 :
						if ((value & 0xff0) == 0x20)
							out(installGif);
						else
							out(notInstGif);
						break;
					case 0x02 :
					case 0xC0 : //error or occupied
						out(errorGif);
						break;
					case 0x03 :
						// Type 3 carries megabytes in the bits above the low nibble, e.g. 0x403
						// gives 1027 / 16 = 64.
						final int szMB = value / 0x10;
						if (szMB > 0)
							out("<td>" + szMB + "</td>" + '\n');
						else
							out("<td><br></td>\n");
						break;
					case 0x04 :
						// Type 4 shows the first alternate label when bits 4 to 11 equal 0x20,
						// otherwise the second; with fewer than two labels it shows a blank cell.
						if (b3 == null || b3.length < 2)
							out(noGif);
						else
							if ((value & 0xff0) == 0x20)
								out("<td>" + b3[0] + "</td>");
							else
								out("<td>" + b3[1] + "</td>");
						break;
					default :
						out(notInstGif);
						break; // Not installed
				}
			}
			out("</tr>");
		}
		out("</table></p>\n");
	}

	/**
	 * Protected method to print unit Microcode levels -------------
	 */
	private void microcodeAndNetworkTable() {
		final byte[] pageData = pc33.getData();
		int index;

		out("<table><td class=outTable>");
		out("<p><table border><caption><strong>Microcode Levels</strong></caption>");
		out("<tr><td></td><th>Level</th></tr>");
		// Five 8-byte slots from 0x188 to 0x1A8 hold the level strings for model 64.
		for (index = 0x188; index < 0x1AF; index += 8) {
			out("<tr><th>");
			switch (index) {
				case 0x188 :
					out("Current System");
					break;
				case 0x190 :
					out("Next System");
					break;
				case 0x198 :
					out("Pair Ctl System");
					break;
				case 0x1a0 :
					out("Flash - Ctl 0");
					break;
				case 0x1a8 :
					out("Flash - Ctl 1");
					break;
				default :
					out("<br>");
					break;
			}
			// Six bytes per level, decoded with the platform default charset.
			final String levels = new String(pageData, index, 6);
			out("</th><td>" + htmlText(levels) + "</td>" + "</tr>");
		}
		out("</table></p>\n</td>");

		out("<td class=outTable>");
		out("<p><table border><caption><strong>Controller TCP/IP Settings</strong></caption>");
		out("<tr><td></td><th>Controller 0</th><th>Controller 1</th></tr>");

		// Three rows at 0x1B0, 0x1B8 and 0x1C0; controller 0 uses the first four bytes of each row
		// and controller 1 the next four.
		for (index = 0x1b0; index < 0x1c7; index += 8) {
			out("<tr><th>");
			switch (index) {
				case 0x1B0 :
					out("IP Address");
					break;
				case 0x1B8 :
					out("Subnet Mask");
					break;
				case 0x1C0 :
					out("Gateway");
					break;
				default :
					out("<br>");
					break;
			}
			out("</th>");
			for (int ui = 0; ui < 2; ++ui) {
				out("<td>");
				for (int ctlnum = 0; ctlnum < 4; ++ctlnum) {
					int level = pageData[index + ctlnum + (4 * ui)];
					// Java bytes are signed, so adding 256 restores 0 to 255, e.g. -64 becomes 192
					// in the dotted address.
					if (level < 0)
						level += 256;
					out(String.valueOf(level));
					if (ctlnum < 3)
						out(".");
				}
				out("</td>");
			}
			out("</tr>");
		}

		out("</table></p>\n");
	}

	/**
	 * Protected method to print unit Microcode levels -------------
	 */
	private void microcodeLevelsTable() {
		final byte[] pageData = pc33.getData();
		int index;

		out("<table><td class=outTable>");
		out("<p><table border><caption><strong>Microcode Levels</strong></caption>");
		out("<tr><td></td><th>Level</th></tr>");

		for (index = 0x8; index < 0x2e; index += 8) {
			out("<tr><th>");
			switch (index) {
				case 0x8 :
					out("Current System");
					break;
				case 0x10 :
					out("Next System");
					break;
				case 0x18 :
					out("Pair Ctl System");
					break;
				case 0x20 :
					out("Flash - Ctl 0");
					break;
				case 0x28 :
					out("Flash - Ctl 1");
					break;
				default :
					out("<br>");
					break;
			}
			String levels;
			// Model 160 reads its current system level from byte 112 instead of byte 8.
			if ((devType == 160) && (index == 0x8))
				levels = new String(pageData, 112, 6);
			else
				levels = new String(pageData, index, 6);
			out("</th><td>" + htmlText(levels) + "</td>" + "</tr>");
		}
		out("</table></p>\n</td>");

		out("<td class=outTable>");
		out("<p><table border><caption><strong>Controller TCP/IP Settings</strong></caption>");
		out("<tr><td></td><th>Controller 0</th><th>Controller 1</th></tr>");

		// Rows are 16 bytes apart at 0x30, 0x40 and 0x50, and controller 1's four bytes start 8
		// bytes after controller 0's.
		for (index = 0x30; index < 0x60; index += 16) {
			out("<tr><th>");
			switch (index) {
				case 0x30 :
					out("IP Address");
					break;
				case 0x40 :
					out("Subnet Mask");
					break;
				case 0x50 :
					out("Gateway");
					break;
				default :
					out("<br>");
					break;
			}
			out("</th>");
			for (int ui = 0; ui < 2; ++ui) {
				out("<td>");
				for (int ctlnum = 0; ctlnum < 4; ++ctlnum) {
					int level = pageData[index + ctlnum + (8 * ui)];
					if (level < 0)
						level += 256;
					out(String.valueOf(level));
					if (ctlnum < 3)
						out(".");
				}
				out("</td>");
			}
			out("</tr>");
		}

		out("</table></p>\n");

	}

	/**
	 * Three level rows at 0x8, 0x10 and 0x18, then a notice when byte 0x30 is non-zero.
	 */
	protected void tcp700MicrocodeTable() {
		final byte[] pageData = pc33.getData();
		int index;

		out("<p><table border><caption><strong>Microcode Levels</strong></caption>");
		out("<tr><td></td><th>Level</th></tr>");
		for (index = 0x8; index < 0x20; index += 8) {
			out("<tr><th>");
			switch (index) {
				case 0x8 :
					out("Current System");
					break;
				case 0x10 :
					out("Next System");
					break;
				case 0x18 :
					out("Pair Ctl System");
					break;
				default :
					out("<br>");
					break;
			}
			final String levels = new String(pageData, index, 6);
			out("</th><td>" + htmlText(levels) + "</td>" + "</tr>");
		}
		out("</table></p>\n</td>");

		if (pageData[0x30] != 0)
			out("<br>Online Micro-program Update Failed.");
	}

	/**
	 * True copy table -----------------------------------------------
	 */
	protected void trueCopyTable() {
		final String catCol[] = { null, "Status" };
		final String catRow[] = { null, "Path 0", "Path 1" };

		// Component 14, with two path rows and one status column.
		component = 14;
		metrics = pc33.getComponentMetrics(component);
		standardTable("True Copy", catRow, catCol);
	}

	/**
	 * UPS table -----------------------------------------------------
	 */
	protected void upsTable() {
		final String catCol[] = { null, "Status" };
		final String catRow[] = { null, "UPS 0", "UPS 1" };

		// Component 12, with two UPS rows and one status column.
		component = 12;
		metrics = pc33.getComponentMetrics(component);
		standardTable("UPS", catRow, catCol);
	}

	/**
	 * Encode plain text for display inside HTML
	 */
	private static String htmlText(String s) {
		// Null passes through as null; otherwise the five HTML special characters are replaced,
		// e.g. a<b becomes a&lt;b.
		if (s == null)
			return null;
		final StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
				case '&' :
					sb.append("&amp;");
					break;
				case '<' :
					sb.append("&lt;");
					break;
				case '>' :
					sb.append("&gt;");
					break;
				case '"' :
					sb.append("&quot;");
					break;
				case '\'' :
					sb.append("&#39;");
					break;
				default :
					sb.append(c);
					break;
			}
		}
		return sb.toString();
	}
}
