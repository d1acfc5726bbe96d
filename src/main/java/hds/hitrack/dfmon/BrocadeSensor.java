package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
* Fibre-Channel SW-EXP (Silkworm) Sensor information
*
* Brocade Enterprise Switch - Sensor Object (silkworm.mib)
*/
final class BrocadeSensor extends FibreSubObject {
	private static final int	MESSAGE_BASE = 40000;

	static final int	PARENT				= 0;
	static final int	INDEX				= 1;
	static final int	TYPE				= 2;
	static final int	STATUS				= 3;
	static final int	VALUE				= 4;
	static final int	INFO				= 5;
	static final int	FIELD_COUNT			= 6;

	private static final String[]	TYPE_NAMES =
	{null,
	"Temperature",
	"Fan",
	"Power Supply"
	};

	private static final String[]	STATUS_NAMES =
	{null,
	"Unknown",
	"Faulty",
	"Below Min",
	"Nominal",
	"Above Max",
	"Absent"};

	/** Panel state for each entry of STATUS_NAMES	*/
	private static final int[]		STATUS_TYPES =
	{2,
	4,
	3,
	3,
	1,
	3,
	4};

	private static final int[]		REPORT_FIELDS = {INDEX, TYPE, STATUS, VALUE, INFO};

	private static final String		SENSOR_LABEL = "Sensor";

	static final MibObj table = new MibObj(BrocadeSys.system, 22);

	/** Dynamic	*/
	static final MibObj entry = new MibTree(table, 1);

	static final MibObj[] sequence =
	{
	new MibStore(entry, 2, TYPE),
	new MibStore(entry, 3, STATUS),
	new MibStore(entry, 4, VALUE),
	new MibStore(entry, 5, INFO)
	};

	/**
	* Create new sensor
	*/
	BrocadeSensor(int index, BrocadeSys parent) {
		super('1');

		this.parent = parent;

		synchronized(DataStore.lock) {
			startAddress = DataStore.findSpace(type);
			createFields();
			((FieldLong) dBFields[PARENT]).set(parent.getStartAddress());
			((FieldInt) dBFields[INDEX]).set(index);
			DataStore.writeRecord(this);
		}

		initKeyAndCaption();
	} // create

	/**
	* Read existing sensor from Data Store
	*/
	BrocadeSensor(RandomAccessFile in) throws IOException {
		super('1');

		parent = null;

		createFields();
		FieldType.readFields(dBFields, in);

		initKeyAndCaption();
	} // restore

	private void initKeyAndCaption() {
		key = new Integer(fieldNum(INDEX));
		caption = dBFields[INFO].toString();

		if( caption == null || caption.length() < 1 )
			caption = "Sensor [" + dBFields[INDEX] + ']';
	}

	private void createFields() {
		dBFields = new FieldType[FIELD_COUNT];

		dBFields[PARENT]   = new FieldLong("Parent DataStore Address");
		dBFields[INDEX]    = new FieldInt("Index");
		dBFields[TYPE]     = new FieldEnum("Type", TYPE_NAMES);
		dBFields[STATUS]   = new FieldEnum("Status", STATUS_NAMES, STATUS_TYPES);
		dBFields[VALUE]    = new FieldInt("Value");
		dBFields[INFO]     = new FieldString("Info", 255);

		scanned = false;
	} // createFields


	/**
	* Retrieve "hard"	pointer to Parent from fixed field saved in database.
	* Must be ensure that no altering of collection being searched
	* is going on at this time
	*/
	void hookUp() {
		// build "hard" pointer to parent
		parent = (BrocadeSys) DataStore.getSpecific(dBFields[PARENT].toNumber());

		// generate new key for table
		parent.putSubObject(subType, this);
	} // hookUp


	String produceReport() {
		StringBuffer sb = new StringBuffer(1000);
		sb.append("<Sensor>\r\n");

		for(int i = 0; i < REPORT_FIELDS.length; i++)
			sb.append(Util.xmlField(dBFields[REPORT_FIELDS[i]]));

		sb.append("</Sensor>\r\n");
		return sb.toString();
	} // produceReport

	/** Binary report	*/
	byte[] report() { return null; }

	/**
	* Layout of sensor database record
	*
	* @param	display type (0 = dbrecord)
	* @return	Html for frame
	*/
	static String showLayout(int type) {
		BrocadeSensor sens = null;
		try {
			sens = new BrocadeSensor(null);
		} catch(Exception ex) {}

		if( sens == null )
			return "<p>No BrocadeSensor object!</p>\n";

		switch(type) {
			case 0:
				return FieldType.layoutDataStore(sens.dBFields,
										sens.storeType(), "Brocade Port");

			case 1:
				return FieldType.layoutXMLreport(sens.dBFields, REPORT_FIELDS,
										SENSOR_LABEL, "SensorList");

			default:
				return "<p>Bad Type: " + type + "</p>\n";
		}
	} // showLayout

	/**
	* Store sensor value
	*
	* @param	index array
	* @param	SNMP value
	* @return	true if this changes "Info" attributes, else false
	*/
	boolean store(int[] indices, String value) {
		indices[indices.length -1] = 0;

		int specifier = MibObj.identify(indices, sequence);

		if( specifier >= 0 ) {
			scanned = true;
			dBFields[specifier].set(value);
			return (specifier == INFO);
		}

		if( Config.debug(64) )
			LogEntry.add(MESSAGE_BASE + 612,
				"BrocadeSensor.store() ILLEGAL INDEX: "
				+ specifier);

		return false;
	} // store


	public String toString() {
		return "Brocade Sensor " + dBFields[INDEX];
	} // toString

} // BrocadeSensor
