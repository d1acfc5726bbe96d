package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class holds information about boards of the McData fibre switches.
 * <ol>
 * <li>Index - (4 bytes) - An composite integer reflecting the model and board
 * position within the switch.
 * <li>Parent - (8 bytes) - The composite index of this board's parent switch.
 * <li>FRU Code - A value representing the board type, model or FRU type.
 * <li>FRU Position - A number representing the boards physical position within
 * a fibre switch.
 * <li>Description - (64 chars) - The model name/description of the board.
 * <li>Oper. Status - The operational status of the board.
 * <li>Hardware Version - (24 chars) - Board Hardware version identifier
 * <li>Software Version - (24 chars) - Board specific software version
 * identifier
 * <li>PROM Version - (24 chars) - Board PROM version identifier
 * <li>Config. Change Date - (30 chars) - Time of the last configuration change
 * of the board.
 * <li>Role - The role of the board.
 * <br>
 * <table border="1">
 * <tr>
 * <th>Value</th>
 * <th>Meaning</th>
 * </tr>
 * <tr>
 * <td>0</td>
 * <td>Unrecognized ?</td>
 * </tr>
 * <tr>
 * <td>1</td>
 * <td>Not applicable</td>
 * </tr>
 * <tr>
 * <td>2</td>
 * <td>Stand alone</td>
 * </tr>
 * <tr>
 * <td>3</td>
 * <td>Active</td>
 * </tr>
 * <tr>
 * <td>4</td>
 * <td>Standby syncing</td>
 * </tr>
 * <tr>
 * <td>5</td>
 * <td>Standby Ready</td>
 * </tr>
 * <tr>
 * <td>6</td>
 * <td>Out of service</td>
 * </tr>
 * </table>
 * <li>Information - (64 chars) - Extra board information
 * </ol>
 * <p>
 * A Board Index (an integer) is composed as follows: The Slot Position is kept
 * in the lower 10 bits, the Slot Type (FRU Code) is in the next higher 10 bits.
 */
final class McdEosBoard extends FibreSubObject {

	static final int INDEX = 0;
	static final int PARENT = 1;
	static final int FRUCODE = 2;
	static final int FRUPOSITION = 3;
	static final int DESCRIPTION = 4;
	static final int OPERSTATUS = 5;
	static final int HWVERSION = 6;
	static final int SWVERSION = 7;
	static final int PROMVERSION = 8;
	static final int CONFIGCHANGE = 9;
	static final int ROLE = 10;
	static final int INFORMATION = 11;
	static final int FIELD_COUNT = 12;

	// Reporting field values

	static final int REPORT_POSITION = FIELD_COUNT;
	static final int REPORT_COUNT = REPORT_POSITION + 1;

	// Key index information

	static final int INDEX_BITCOUNT = 10;
	static final int INDEX_BITMASK = 0x03FF;

	// Base Message/Log ID Code

	private static final int baseCode = 29000;

	// Enumeration names and status values

	private static final String[] operStatusNames = { null, "Powered Off", "Init", "Online", "Degraded", "Failed",
			"Diags" };
	private static final String[] roleNames = { null, "Not Applicable", "Stand Alone", "Active", "Standby Syncing",
			"Standby Ready", "Out Of Service" };
	private static final int[] operStatusValues = { 0, 2, 4, 1, 3, 3, 4 };

	private static final int[] reportFields = { FRUCODE, REPORT_POSITION, DESCRIPTION, OPERSTATUS, HWVERSION,
			SWVERSION, PROMVERSION, CONFIGCHANGE, ROLE, INFORMATION };

	// SNMP Namespace Information

	private static final MibObj boardObject = new MibObj(McdEosSys.board, 1);
	private static final MibObj boardTree = new MibTree(boardObject, 1);

	static final MibObj[] sequence = new MibObj[FIELD_COUNT - 2];

	static {
		sequence[0] = new MibStore(boardTree, 3, FRUCODE);
		sequence[1] = new MibStore(boardTree, 4, FRUPOSITION);
		sequence[2] = new MibStore(boardTree, 5, DESCRIPTION);
		sequence[3] = new MibStore(boardTree, 6, OPERSTATUS);
		sequence[4] = new MibStore(boardTree, 7, HWVERSION);
		sequence[5] = new MibStore(boardTree, 8, SWVERSION);
		sequence[6] = new MibStore(boardTree, 9, PROMVERSION);
		sequence[7] = new MibStore(boardTree, 10, CONFIGCHANGE);
		sequence[8] = new MibStore(boardTree, 12, ROLE);
		sequence[9] = new MibStore(boardTree, 13, INFORMATION);
	}

	/**
	 * Constructs a Board record with needed fields.
	 * 
	 * @param boardIndex
	 *            the composite board index (slot type and slot position)
	 * @param parent
	 *            the key of the parent switch
	 * @see #parent
	 * @see #key
	 */
	McdEosBoard(int boardIndex, long parent) {

		super('q');

		// Create a new Board record

		synchronized (DataStore.lock) {
			startAddress = DataStore.findSpace(type);
			createFields();
			((FieldLong) dBFields[PARENT]).set(parent);
			((FieldInt) dBFields[INDEX]).set(boardIndex);
			DataStore.writeRecord(this);
		}
		init();
	}

	/** Constructs a Fibre blank McdEosBoard object for reading. */
	McdEosBoard(RandomAccessFile file) throws IOException {

		super('q');

		createFields();
		FieldType.readFields(dBFields, file);
		init();
	}

	/**
	 * Sets the <code>caption&nbsp;</code> and <code>key&nbsp;</code> from
	 * information in <code>dBFields&nbsp;</code>.
	 */
	private void init() {
		caption = toString();
		key = new Integer(fieldNum(INDEX));
		subType = 2;
	}

	/**
	 * Creates dBFields for the board object. The dBFields array include in
	 * positions 0 and 1 the index and the parent.
	 */
	private void createFields() {
		dBFields = new FieldType[FIELD_COUNT];
		dBFields[INDEX] = new FieldInt("Index");
		dBFields[PARENT] = new FieldLong("Parent");
		dBFields[FRUCODE] = new FieldEnum("FRU Code", McdEosFru.enumFruCode);
		dBFields[FRUPOSITION] = new FieldInt("FRU Position");
		dBFields[DESCRIPTION] = new FieldString("Description", 64);
		dBFields[OPERSTATUS] = new FieldEnum("Oper. Status", operStatusNames, operStatusValues);
		dBFields[HWVERSION] = new FieldString("Hardware Version", 24);
		dBFields[SWVERSION] = new FieldString("Software Version", 24);
		dBFields[PROMVERSION] = new FieldString("PROM Version", 24);
		dBFields[CONFIGCHANGE] = new FieldString("Config. Change Date", 30);
		dBFields[ROLE] = new FieldEnum("Role", roleNames);
		dBFields[INFORMATION] = new FieldString("Information", 64);
		parent = null;
		scanned = false;
	}

	/**
	 * Build a key index for the specified field array, using the slot type and
	 * slot position values.
	 * 
	 * @param keyVals
	 *            is an array with the slot type and slot position.
	 */
	static int buildIndex(int[] keyVals) {
		return (keyVals[0] << 10) | keyVals[1];
	}

	/** Build the FieldType array for the report, with the zero based FRU position added. */
	private FieldType[] buildReportTypes() {

		FieldType[] buffRet = new FieldType[FIELD_COUNT + 1];

		for (int i = 0; i < FIELD_COUNT; i++)
			buffRet[i] = dBFields[i];
		buffRet[FIELD_COUNT] = new FieldByte("Report Index");

		int j = (int) buffRet[FRUPOSITION].toNumber() - 1;
		if (j > 127)
			((FieldByte) buffRet[FIELD_COUNT]).set(j - 256);
		else
			((FieldByte) buffRet[FIELD_COUNT]).set(j);
		return buffRet;
	}

	// If the field position is REPORT_POSITION the value is computed as the
	// zero based FRU position.

	String field(int fieldPos) {
		if (fieldPos != REPORT_POSITION)
			return (super.field(fieldPos));
		return (String.valueOf(super.fieldNum(FRUPOSITION) - 1));
	}

	// If the field position is REPORT_POSITION the value is computed as the
	// zero based FRU position.

	int fieldNum(int fieldPos) {
		if (fieldPos != REPORT_POSITION)
			return (super.fieldNum(fieldPos));
		return (super.fieldNum(FRUPOSITION) - 1);
	}

	// If the field position is REPORT_POSITION the view of the FRU position is
	// returned.

	FieldView getFieldView(int fieldPos) {
		if (fieldPos != REPORT_POSITION)
			return (super.getFieldView(fieldPos));
		FieldView ret = super.getFieldView(FRUPOSITION);
		ret.value = field(FRUPOSITION);
		return (ret);
	}

	/**
	 * Returns the board's slot type value.
	 */
	int getSlotType() {
		return ((int) (dBFields[INDEX].toNumber() >> 10) & INDEX_BITMASK);
	}

	/**
	 * Returns the board's slot position.
	 */
	int getSlotPosition() {
		return ((int) dBFields[INDEX].toNumber() & INDEX_BITMASK);
	}

	// Links this board to its parent switch.

	void hookUp() {
		parent = (McdEosSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
		parent.putSubObject(FRUCODE, this);
	}

	/**
	 * Returns the data stored in the Field objects for this board.
	 */
	byte[] report() {
		FieldInt fi = new FieldInt("FRU Position", fieldNum(FRUPOSITION) - 1);
		StringBuilder buffData = new StringBuilder(1000);

		buffData.append("<Board>\r\n");
		for (int i = 0; i < reportFields.length; i++) {
			int fi2 = reportFields[i];
			buffData.append(Util.xmlField(fi2 < dBFields.length ? dBFields[fi2] : fi));
		}
		buffData.append("</Board>\r\n");
		return (buffData.toString().getBytes());
	}

	/**
	 * Returns HTML version of field array layout. Type values are:
	 * <ul>
	 * <li>0 - detailed layout
	 * <li>1 - report layout
	 * </ul>
	 */
	static String showLayout(int type) {
		McdEosBoard obj = null;

		try {
			obj = new McdEosBoard((RandomAccessFile) null);
		} catch (Exception ex) {
			// Ignored.
		}
		if (obj == null)
			return ("<p>No McData EOS Board (McdEosBoard) object!</p>\n");
		switch (type) {
			case 0:
				return (FieldType.layoutDataStore(obj.dBFields, obj.storeType(), "McData EOS Board"));
			case 1:
				return (FieldType.layoutXMLreport(obj.dBFields, reportFields, "Board", "Report"));
	
		}
		return (new StringBuffer().append("<p>Bad Type: ").append(type).append("</p>\n").toString());
	}

	/**
	 * Stores value for object 'path'. Returns false if the object is unknown,
	 * otherwise true unless the value was stored into the field of the last
	 * object in the sequence.
	 * <br><b>This method will not force a record to be written to disk.</b>
	 */
	boolean store(int[] path, String value, int[] childKeyIndexID) {
		int i = MibObj.identify(path, sequence, childKeyIndexID);

		if (i < 0) {
			if (Config.debug(64))
				LogEntry.add(baseCode + 411,
						"Invalid Object: " + SnmpMon.pathToString(path));
			return (false);
		}
		scanned = true;
		dBFields[i].set(value);
		return (i != sequence[sequence.length - 1].getFieldId());
	}

	/**
	 * Returns a board's description, slot type and slot position values.
	 */
	public String toString() {
		return (new StringBuffer().append("Board [").append(dBFields[FRUCODE].toString()).append(',')
				.append(dBFields[FRUPOSITION].toString()).append("], ").append(dBFields[DESCRIPTION].toString())
				.toString());
	}

} // of hds.hitrack.dfmon.McdEosBoard
