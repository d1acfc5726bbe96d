package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class holds information about internal temperatures of boards of the McData fibre switches.
 * <ol>
 * <li>Index - (4 bytes) - An composite integer reflecting the model and board
 * position within the switch.
 * <li>Parent - (8 bytes) - The composite index of this board's parent switch.
 * <li>Status - Temperature status as follows:
 * <table border="1">
 * <tr>
 * <th>Value</th>
 * <th>Meaning</th>
 * </tr>
 * <tr>
 * <td>1</td>
 * <td>Unknown</td>
 * </tr>
 * <tr>
 * <td>2</td>
 * <td>Faulty</td>
 * </tr>
 * <tr>
 * <td>3</td>
 * <td>Below minimum</td>
 * </tr>
 * <tr>
 * <td>4</td>
 * <td>Nominal</td>
 * </tr>
 * <tr>
 * <td>5</td>
 * <td>Above maximum</td>
 * </tr>
 * </table>
 * <li>Value - (4 bytes) - The temperature value
 * <li>Info - (64 chars) - Sensor information
 * </ol>
 * <p>
 * A Board Temp Index (an integer) is composed as follows: The sensor index is kept
 * in the lower 10 bits, the Slot Position in the next 10 bits, and the Slot Type in the 
 * upper 10 bits.
 */
final class McdEosBoardTemp extends FibreSubObject {

	static final int INDEX = 0;
	static final int PARENT = 1;
	static final int STATUS = 2;
	static final int VALUE = 3;
	static final int INFO = 4;
	static final int FIELD_COUNT = 5;

	// Key index information

	static final int INDEX_BITCOUNT = 10;
	static final int INDEX_BITMASK = 0x03FF;

	// Base Message/Log ID Code

	private static final int baseCode = 29000;

	// Status names and status values.

	private static final String[] statusNames = { null, "Unknown", "Faulty", "Below Min.", "Nominal", "Above Max." };
	private static final int[] statusValues = { 0, 2, 3, 3, 1, 3 };

	private static final int[] reportFields = { STATUS, VALUE, INFO };

	// SNMP Namespace Information

	static final MibObj hardware = new MibObj(McdEosSys.system, 2);
	static final MibObj boardTempSensorTable = new MibObj(hardware, 2);
	static final MibObj entry = new MibTree(boardTempSensorTable, 1);

	static final MibObj[] sequence = new MibObj[FIELD_COUNT - 2];

	static {
		sequence[0] = new MibStore(entry, 4, STATUS);
		sequence[1] = new MibStore(entry, 5, VALUE);
		sequence[2] = new MibStore(entry, 6, INFO);
	}

	/**
	 * Constructs a board temperature object for the specified parameters.
	 * @param idx the composite sensor index
	 * @param prnt the (long) key of the parent switch.
	 */
	McdEosBoardTemp(int idx, long prnt ) {
		
		super('t');

		synchronized (DataStore.lock) {
			startAddress = DataStore.findSpace(type);
			createFields();
			((FieldLong) dBFields[PARENT]).set(prnt);
			((FieldInt) dBFields[INDEX]).set(idx);
			DataStore.writeRecord(this);
		}
		init();
	}

	/** Constructs a Fibre blank McdEosBoardTemp object for reading. */
	McdEosBoardTemp(RandomAccessFile file) throws IOException {

		super('t');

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
		subType = 0;
	}

	/** Creates dBFields for the board temperature sensor object */
	private void createFields() {
		dBFields = new FieldType[FIELD_COUNT];
		dBFields[INDEX] = new FieldInt("Index");
		dBFields[PARENT] = new FieldLong("Parent");
		dBFields[STATUS] = new FieldEnum("Status", statusNames, statusValues);
		dBFields[VALUE] = new FieldInt("Value");
		dBFields[INFO] = new FieldString("Info", 64);
	}

	/**
	 * Builds a key index for the specified field array, using the slot type, slot position and index number.
	 * @param keyVals is an array with the slot type, slot position and sensor index.
	 */
	static int buildIndex(int[] keyVals) {
		return (keyVals[0] << 20) | (keyVals[1] << 10) | keyVals[2];
	}

	/**
	 * Returns the sensor's slot type value.
	 */
	int getSlotType() {
		return ((int) (dBFields[INDEX].toNumber() >> 20) & INDEX_BITMASK);
	}

	/**
	 * Returns the sensor's slot position.
	 */
	int getSlotIndex() {
		return ((int) (dBFields[INDEX].toNumber() >> 10) & INDEX_BITMASK);
	}

	/**
	 * Returns the sensor's index.
	 */
	int getIndex() {
		return ((int) dBFields[INDEX].toNumber() & INDEX_BITMASK);
	}

	// Links this temperature sensor to its parent switch.

	void hookUp() {
		parent = (McdEosSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
		parent.putSubObject(0, this);
	}

	/**
	 * Returns the data stored in the Field objects for this board temperature.
	 */
	byte[] report() {
		StringBuilder buffData = new StringBuilder(1000);

		int iTemp = getIndex();
		int iSlot = getSlotType();
		int iPos = getSlotIndex();
		
		buffData.append("<Temp SlotType=\"" + iSlot + "\" SlotPosition=\"" + iPos + "\" Index=\"" + iTemp + "\">\r\n");
		for (int i = 0; i < reportFields.length; i++) {
			buffData.append(Util.xmlField(dBFields[reportFields[i]]));
		}
		buffData.append("</Temp>\r\n");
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

		// Field array description object.
		McdEosBoardTemp obj = null;

		try {
			obj = new McdEosBoardTemp((RandomAccessFile) null);
		} catch (Exception ex) {
			// Ignored.
		}
		if (obj == null)
			return ("<p>No McData EOS Board Temperature (McdEosBoardTemp) object!</p>\n");
		switch (type) {
			case 0:
				return (FieldType.layoutDataStore(obj.dBFields, obj.storeType(), "McData EOS Board Temperature"));
			case 1:
				return (FieldType.layoutXMLreport(obj.dBFields, reportFields, "Temp", "Report"));
	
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
				LogEntry.add(baseCode + 421,
						"Invalid Object: " + SnmpMon.pathToString(path));
			return (false);
		}
		scanned = true;
		dBFields[i].set(value);
		return (i != sequence[sequence.length - 1].getFieldId());
	}

	/**
	 * Returns a description of the temperature information.
	 */
	public String toString() {
		return (new StringBuffer().append("Temp. Sensor ").append(dBFields[INFO].toString()).append(" (").append(dBFields[VALUE].toNumber()).append(')').toString());
	}

} // of hds.hitrack.dfmon.McdEosBoardTemp
