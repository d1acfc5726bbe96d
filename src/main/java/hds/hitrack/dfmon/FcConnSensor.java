package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

final class FcConnSensor extends FibreSubObject {

// from FC-MGMT.mib:

// 1.3.6.1.3.94.1.8 connSensor:

/*
 connSensorTable is populated in a 1:1 relationship with the connUnitTable.
 This allows information about the sensors in a connectivity unit
 to be kept in a table.  Entries in this table will be created by the agent
 as some sensors are inherent to the the connectivity unit being
 monitored.  NMS applications may create columnar objects in this
 table, but may not affect the creation or removal of rows in
 this table.  NMS applications should not go below the connectivity
 unit table, which would cause objects in this table to be removed.
*/


   private static final int     defaultTimeout          = 90000;   // 90 Seconds.

	static final int INDEX       = 0, PARENT = 1, // key fields

	 UNIT_ID                    = 2,
	 NAME                       = 3,
	 INFO                       = 4,
	 MESSAGE                    = 5,
	 STATUS                     = 6,
	 TYPE                       = 7,
	 CHARAC                     = 8,

	 FIELD_COUNT                = 9;

	 // Constants for report etc.

	private static final short
	reportFieldIndexes[] = {
		UNIT_ID,
		NAME,
		INFO,
		MESSAGE,
		STATUS,
		TYPE,
		CHARAC
	};

	private static final DecimalFormat
		indexFormat = new DecimalFormat("S000");

	private static final String       // Can be changed to CodeEnum !
		statusNames[] = {
			null, "unknown", "Other", "Ok", "Warning", "Failed", "Absent"
		},
		typeNames[] = {
			null, "unknown", "Other", "Battery", "Fan", "Power-Supply",
			"Transmitter", "Enclosure", "Board", "Receiver"
		},
		characteristicNames[] = {
			null, "unknown", "Other", "Temperature", "Pressure", "EMF",
			"CurrentValue", "Airflow", "Frequency", "Power", "Door"
		};

	private static final int
		statusValues[] = { 2, 4, 4, 1, 2, 3, 4 };
		// These allow the abstracted Status of a Sensor
		// to be determined.

	// ROOT MIB Objects

	static final MibObj entry = new MibTree(FcConnUnit.sensors, 1);

	// ENTRY Objects

	static final MibObj[] sequence = {
		new MibStore(entry, 1, UNIT_ID),
		new MibStore(entry, 3, NAME),
		new MibStore(entry, 4, STATUS),
		new MibStore(entry, 5, INFO),
		new MibStore(entry, 6, MESSAGE),
		new MibStore(entry, 7, TYPE),
		new MibStore(entry, 8, CHARAC)
	};

// Constructors etc.

	FcConnSensor(int index, FcConnUnit parent) {
	// Used to create a FcConnSensor which does not yet have
	// any actual field values.

		super('\u0012');

		synchronized (DataStore.lock) {  // Make atomic
			startAddress = DataStore.findSpace(type);
			createFields();
			((FieldLong)dBFields[PARENT]).set(parent.getStartAddress());
			((FieldInt)dBFields[INDEX]).set(index);
			DataStore.writeRecord(this);  // Disk ref held until deleted !
		}

		this.parent = parent;           // MIGHT save later retrieval ! (or GC !)
		initDerivedState();
	}

	FcConnSensor(RandomAccessFile dataStore) throws IOException {
	// Used to create a FcConnSensor object populated from a DataStore
	// file.

		super('\u0012');
		// parent remains null until hookUp is called.
		createFields();
		FieldType.readFields(dBFields, dataStore);
		initDerivedState();
	}

	private void initDerivedState() {
	// Initialize secondary attributes which are derived from those obtained from
	// the DataStore.

		caption = "Sensor ["+field(INDEX)+']';
		key = new Integer(fieldNum(INDEX));
		subType = FcConnUnit.SENSORS;
	}

	private void createFields() {

		dBFields = new FieldType[FIELD_COUNT];

		dBFields[INDEX] = new FieldInt("Index");
		dBFields[PARENT] = new FieldLong("FcConnUnit Parent Address");

		dBFields[UNIT_ID] = new FieldWWN("Unit ID.", 16);
		dBFields[NAME] = new FieldString("Name", 40);
		dBFields[INFO] = new FieldString("Info", 40);
		dBFields[MESSAGE] = new FieldString("Message", 60);
		dBFields[STATUS] = new FieldEnum("Status", statusNames, statusValues);
		dBFields[TYPE] = new FieldEnum("Type", typeNames);
		dBFields[CHARAC] = new FieldEnum("Characteristic", characteristicNames);
	}

	void hookUp() {
	// Not a Cloneable item so we have to do this ourselves !

		parent = (FcConnUnit)DataStore.getSpecific(dBFields[PARENT].toNumber());

		parent.putSubObject(subType, this);
	}

	byte[] report() {
	// Construct a complete report line (including line separator)
	// for the Sensor.

		return FieldType.reportLine(
			indexFormat.format(dBFields[INDEX].toNumber()),
			dBFields, reportFieldIndexes);
	}

	static String showLayout(int type) {
	// Returns layout of appropriate field set (0 = DataStore, 1 = Report).

		FcConnSensor obj = null;

		try {
			obj = new FcConnSensor(null);
		} catch (Exception e) {
		}

		if (obj == null) {
			return "<p>No FcConnSensor object!</p>\n";
		}

		switch (type) {
			case 0:
				return FieldType.layoutDataStore(obj.dBFields, obj.storeType(),
					"CNT / Inrange Sensor");
			case 1:
				return FieldType.layoutReport(obj.dBFields, reportFieldIndexes,
					indexFormat.format(obj.dBFields[INDEX].toNumber()), "CNT / Inrange Sensor");
			default:	
				return "<p>Bad Type: "+type+"</p>\n";
		}
	}

///////////////////////////////////////////

   boolean store(int[] objIds, String objValue) {

      for (int i = entry.getLevel()+1; i < objIds.length; i++)
         objIds[i] = 0;  // Zero trailing Index values.

      int id = MibObj.identify(objIds, sequence);

      if (id >= 0) {
			scanned = true;
         dBFields[id].set(objValue);
      }

      return true;
   }

//////////////////////////////////////////

}
