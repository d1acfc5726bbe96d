/*
 * Holds one row of the voltage table for its parent chassis object: an index, the parent's record
 * address, and the row's description, status, reading and thresholds. Rows are created by the
 * parent's store during the voltage walk, or rebuilt from a stored record and then linked back
 * through hookUp. Each reply is routed to store, which picks the field from the OID.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class McdNishanVoltage extends FibreSubObject {

	static private final int baseValue = 52000;
	// fields
	static final int INDEX = 0;
	static final int PARENT = INDEX + 1;
	static final int DESCRIPTION = PARENT + 1;
	static final int OPERSTATUS = DESCRIPTION + 1;
	static final int VALUE = OPERSTATUS + 1;
	static final int HIGHTHRESH = VALUE + 1;
	static final int LOWTHRESH = HIGHTHRESH + 1;
	static final int FIELD_COUNT = LOWTHRESH + 1;
	private static final String[] statusNames = { "Disabled", "Normal",
			"Warning", "Critical", "Shutdown", "Not Present" };
	/**
	 * Parallel to statusNames, with one level per status name.
	 */
	private static final int[] statusLevels = { 2, 1, 2, 3, 4, 4 };
	/**
	 * The report omits PARENT and writes the remaining fields in this order.
	 */
	private static final int[] reportFields = { INDEX, DESCRIPTION,
			OPERSTATUS, VALUE, HIGHTHRESH, LOWTHRESH };
	private static final String voltageLabel = "Voltage";

	static final MibObj table = new MibObj(McdNishanSys.electrical, 1);
	static final MibObj entry = new MibTree(table, 1);
	/**
	 * Columns 2 to 6 of a table entry; the last one, LOWTHRESH, marks the end of a row in store.
	 */
	static final MibObj[] sequence = {
			new MibStore(entry, 2, DESCRIPTION),
			new MibStore(entry, 3, OPERSTATUS),
			new MibStore(entry, 4, VALUE), 
			new MibStore(entry, 5, HIGHTHRESH), 
			new MibStore(entry, 6, LOWTHRESH) };

	McdNishanVoltage(int index, long parent) {
		super('\u0091');
		synchronized (DataStore.lock) {
			startAddress = DataStore.findSpace(type);
			initFields();
			((FieldLong) dBFields[PARENT]).set(parent);
			((FieldInt) dBFields[INDEX]).set(index);
			DataStore.writeRecord(this);
		}
		// Runs after the lock is released and only sets the in-memory caption, key and kind.
		finishInit();
	}

	McdNishanVoltage(RandomAccessFile raf) throws IOException {
		super('\u0091');
		initFields();
		FieldType.readFields(dBFields, raf);
		finishInit();
	}

	private void finishInit() {
		caption = this.toString();
		key = ((FieldInt) dBFields[INDEX]).toKey();
		subType = McdNishanSys.VOLTAGE;
	}

	private void initFields() {
		dBFields = new FieldType[FIELD_COUNT];
		FieldInt fi = new FieldInt("Index");
		fi.setReadOffset(-1);
		dBFields[INDEX] = fi;
		dBFields[PARENT] = new FieldLong("Parent");
		dBFields[DESCRIPTION] = new FieldString("Description", 24);
		dBFields[OPERSTATUS] = new FieldEnum("Status", statusNames,
				statusLevels);
		dBFields[VALUE] = new FieldInt("Value");
		dBFields[HIGHTHRESH] = new FieldInt("High Threshold");
		dBFields[LOWTHRESH] = new FieldInt("Low Threshold");
	}

	void hookUp() {
		// Finds the parent by the address stored in PARENT and registers this row in its voltage
		// map; neither constructor registers the row itself.
		parent = (McdNishanSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
		parent.putSubObject(McdNishanSys.VOLTAGE,this);
	}

	
	String produceReport() {
		StringBuffer sb = new StringBuffer(1000);
		sb.append("<" + voltageLabel + ">\r\n");
		for (int i = 0; i < reportFields.length; ++i) {
			sb.append(Util.xmlField(dBFields[reportFields[i]]));
		}
		sb.append("</" + voltageLabel + ">\r\n");
		return sb.toString();
	}

	byte[] report() {
		return null;
	}


	static String showLayout(final int type) {
		McdNishanVoltage test = null;
		try {
			test = new McdNishanVoltage(null);
		} catch (Exception e) {
		}
		if (test == null) return "<p>No McData/Nishan Volatge (McdNishanVolatge) object!</p>\n";
		switch (type) {
		case 0:
			return FieldType.layoutDataStore(test.dBFields, test.storeType(),
					"McData/Nishan Voltage");
		case 1:
			return FieldType.layoutXMLreport(test.dBFields, reportFields,
					voltageLabel, "Report");
		default:
			return "<p>Bad Type: " + type + "</p>\n";
		}
	}

	boolean store(final int[] objIds, final String value, final int[] indices) {
		// A negative result means the OID matches none of the columns; it is logged when debug
		// flag 64 is set, and false is returned.
		int i = MibObj.identify(objIds, sequence, indices);
		if (i < 0) {
			if (Config.debug(64))
				LogEntry.add(52431, "Invalid Object: " +
						SnmpMon.pathToString(objIds));
			return false;
		}
		scanned=true;
		dBFields[i].set(value);
		// Returns false once the last column, LOWTHRESH, is stored and true for earlier columns;
		// the parent's store ignores the result.
		return (i != sequence[sequence.length - 1].getFieldId());
	}

	
	public String toString() {
		return "Volatge [" + dBFields[INDEX] + "]";
	}

}
