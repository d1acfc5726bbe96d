package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.HashMap;

final class FcConnUnit extends FibreSystemData {


// from FC-MGMT.mib ("connectivity" is spelt with no "I" !):

// 1.3.6.1.3.94.1.6 connUnitTable:

/*
   connUnitTable is a table containing key information about the 
	FC-capable ports, which provide/consume data to/from the fabric 
	client. It contains information about the type, number of the 
	ports, agent entity's FC-Address, and the agent entity's World 
	Wide Name attributes of FC objects capable of communicating with 
	other objects on the fabric. Objects not directly accessible via 
	the Fibre Channel (i.e. those Fibre Channel objects only 
	accessible via LAN or serial links) must be assigned a unique 
	connUnitID at the time of AGENT initialization.

	NOTE - Information about a Fibre Channel entity's Name is 
	given in connUnitTable, whereas information regarding its 
	FC-PH/FC-PH-2 type, or structure, is given in connUnitStatTable. 
	This segregation mirrors the segregation of attributes and 
	parameters in [5] and [7], and facilitates the addition of 
	extended characteristics (ESi, SW-Name) in future releases.
*/

   private static final int     defaultTimeout          = 14000;   // 14 Seconds.

	static final int UNIT_ID = 0,  GLOBAL_ID = 1,  DOMAIN_ID = 2,  MODULE_ID = 3,
	 PRODUCT = 4,  SERIAL_NR = 5,  NAME = 6,  INFO = 7,  CONTACT = 8,  LOCATION = 9,
	 UP_TIME = 10,  CON_TYPE = 11,  STATE = 12,  STATUS = 13,  PROXY_MASTER = 14,
	 PRINCIPAL = 15,  CONTROL = 16,  PORT_COUNT = 17,

	 FIELD_COUNT = 18,

	 SENSOR_COUNT = 18, REVS_COUNT = 19, REPORT_FIELDS = 20,

	// Constants for subObjects:

	 REVS = 0, SENSORS = 1,

	 SUBOBJECT_COUNT = 2;

	// Constants for report etc.

	private static final short
		reportFieldIndexes[] = {
		UNIT_ID,
		GLOBAL_ID,
		DOMAIN_ID,
		MODULE_ID,
		PORT_COUNT,
		SENSOR_COUNT,
		REVS_COUNT,
		UP_TIME,
		CON_TYPE,
		STATE,
		STATUS,
		PROXY_MASTER,
		PRINCIPAL,
		CONTROL,
		PRODUCT,
		SERIAL_NR,
		NAME,
		INFO,
		CONTACT,
		LOCATION
	};

	private static final String       // Can be changed to CodeEnum !
		typeNames[] = {
			null, "Unknown", "Other", "Hub", "Switch", "Gateway", "Converter",
			"HBA", "Proxy-Agent", "Storage-Device", "Host", "Storage-Subsystem",
			"Module", "Swdriver", "Storage-Access-Device", "WDM", "UPS"
		},
		stateNames[] = {
			null, "Unknown", "Online", "Offline"
		},
		statusNames[] = {
			null, "Unknown", "Unused", "Ok", "Warning", "Failed"
		},
		yesNoNames[] = {
			null, "Unknown", "No", "Yes"
		},
		controlNames[] = { 
			null, "Unknown", "Invalid", "ResetConnUnitColdStart",
			"ResetConnUnitWarmStart", "OfflineConnUnit", "OnlineConnUnit"
		};

	private static final int
		stateValues[] = { 4, 4, 1, 2 },
		statusValues[] = { 4, 4, 4, 1, 2, 3 },
		controlValues[] = { 4, 4, 3, 4, 4, 2, 1 };
		// These allow the abstracted State, Status or Control of a ConnUnit
		// to be determined.

	private static final String reportName = "CUFC";

	static final String upTimeName = "Up Time";

   private static String ciscoMarker = "";

// ROOT MIB Objects

    static final MibObj fcmgmt = new MibTree(MibObj.experimental, 94);

    static final MibObj connSet = new MibTree(fcmgmt, 1),
	table = new MibTree(connSet, 6),    revisions = new MibObj(connSet, 7), sensors = new MibObj(connSet, 8);

// ENTRY Objects

    static final MibObj entry = new MibTree(table, 1);
    
    // Entries mapped to 1000 are not stored.
    static final MibObj[] systemMib = {
    				new MibStore(entry, 1, UNIT_ID),
				new MibStore(entry, 2, GLOBAL_ID),
				new MibStore(entry, 3, CON_TYPE),
				new MibStore(entry, 4, PORT_COUNT),
				new MibStore(entry, 5, STATE),
				new MibStore(entry, 6, STATUS),
				new MibStore(entry, 7, PRODUCT),
				new MibStore(entry, 8, SERIAL_NR),
				new MibStore(entry, 9, UP_TIME),
				new MibStore(entry, 10, 1000),
				new MibStore(entry, 11, DOMAIN_ID),
				new MibStore(entry, 12, PROXY_MASTER),
				new MibStore(entry, 13, PRINCIPAL),
				new MibStore(entry, 14, 1000),
				new MibStore(entry, 15, 1000),
				new MibStore(entry, 16, MODULE_ID),
				new MibStore(entry, 17, NAME),
				new MibStore(entry, 18, INFO),
				new MibStore(entry, 19, CONTROL),
				new MibStore(entry, 20, CONTACT),
				new MibStore(entry, 21, LOCATION)
	};

		private enum PollState {

			getNextSystem,
			getNextRevs,
			getNextSensors
		}

		private PollState pollState;

		private byte manufacturerType;	// 67 = Cisco, 73 = default

// Constructors etc.

	FcConnUnit() {
	// Used to create a FcConnUnit which does not yet have
	// any actual field values.

		super('\u0010');

		synchronized (DataStore.lock) {  // Make atomic
			startAddress = DataStore.findSpace(type);
			assign();
			DataStore.writeRecord(this);  // Disk ref held until deleted !
		}
	}

	FcConnUnit(RandomAccessFile dataStore) throws IOException {
	// Used to create a FcConnUnit object populated from a DataStore
	// file.

      super('\u0010');

		assign();
		FieldType.readFields(dBFields, dataStore);

		// Check for Cisco !

		if (ciscoMarker.length() > 0 && dBFields[PRODUCT].toString().indexOf(ciscoMarker) >= 0)
			manufacturerType = 67;
	}

// Methods specific to FcConnUnit:

	protected void assign() {
	// Create field array and FibreSubObject containter Map(s).

		dBFields = new FieldType[FIELD_COUNT];

		dBFields[UNIT_ID] = new FieldWWN("Unit ID.", 16);
		dBFields[GLOBAL_ID] = new FieldWWN("Global ID.", 16);
		dBFields[DOMAIN_ID] = new FieldWWN("Domain ID.", 3);
		dBFields[MODULE_ID] = new FieldWWN("Module ID.", 16);
		dBFields[PRODUCT] = new FieldString("Product", 80);
		dBFields[SERIAL_NR] = new FieldString("Serial Number", 80);
		dBFields[NAME] = new FieldString("Name", 80);
		dBFields[INFO] = new FieldString("Info", 80);
		dBFields[CONTACT] = new FieldString("Contact", 80);
		dBFields[LOCATION] = new FieldString("Location", 80);
		dBFields[UP_TIME] = new FieldLong("Up Time");
		dBFields[CON_TYPE] = new FieldByte("Con. Type");
		dBFields[STATE] = new FieldEnum("State", stateNames, stateValues);
		dBFields[STATUS] = new FieldEnum("Status", statusNames, statusValues);
		dBFields[PROXY_MASTER] = new FieldEnum("Proxy Master", yesNoNames);
		dBFields[PRINCIPAL] = new FieldEnum("Principal", yesNoNames);
		dBFields[CONTROL] = new FieldEnum("Control", controlNames, controlValues);
		dBFields[PORT_COUNT] = new FieldShort("Port Count");

		subObjects = new HashMap[SUBOBJECT_COUNT];	// One Map each for Revisions and Sensors.
		subObjects[REVS] = new HashMap();
		subObjects[SENSORS] = new HashMap();

		manufacturerType = 73;	// The default (non-Cisco) !

		if (ciscoMarker.length() < 1)
			ciscoMarker = Config.getPString("CiscoRecognise", "MDS 9020");
	}

	private FieldType[] buildReportFields() {
	// Add Revisions count and Sensor count to the DataStore fields
	// for a FCConnUnit and return a duplicated array for Report
	// use.

		FieldType[] reportFields = new FieldType[REPORT_FIELDS];

		for (int i = 0; i < dBFields.length; i++)
			reportFields[i] = dBFields[i];

		reportFields[SENSOR_COUNT] = new FieldShort("Sensor Count");
		reportFields[REVS_COUNT] = new FieldShort("Revisions Count");

		((FieldShort)reportFields[SENSOR_COUNT]).set((short)(subObjects[SENSORS].size()));
		((FieldShort)reportFields[REVS_COUNT]).set((short)(subObjects[REVS].size()));

		return reportFields;
	}

	CompareReturn compare(DeviceFibre devF) {
	// Perform a comparison between a FcConnUnit stored in the
	// Data Store and one that has just been read in.

		// Set comparison key fields of newly created DataStoreEntry
		// so that the DataStore search will work !

		devF.setField(2, field(-3));

		return super.compare(devF);
	}

	String field(int fieldNo) {
	// Returns the required field representation from the DataStore object.

		switch(fieldNo) {
			case -1:	// Make
				return (manufacturerType == 67) ? "Cisco" : "Inrange";
			case -2:	// Model
				return (manufacturerType == 67) ? ciscoMarker : dBFields[PRODUCT].toString();
			case -3:	// Identifier
				if (manufacturerType == 67) {
						return dBFields[SERIAL_NR].toString();
				} else {
					byte wwwField[] = ((FieldWWN)dBFields[UNIT_ID]).toWWN();
					StringBuilder portNo = new StringBuilder();

					for (int i = 5; i < 8; i++)
						portNo.append(Util.fmtHexValue(wwwField[i], 2));

					return portNo.toString();
				}
			case -4:	// Key
				return "FibreC";
			case UP_TIME:
				return showTime(dBFields[UP_TIME].toNumber());
			case PORT_COUNT:
				return "0";
			case SENSOR_COUNT:
				return Integer.toString(subObjects[SENSORS].size());
			case REVS_COUNT:
				return Integer.toString(subObjects[REVS].size());
		}

		return super.field(fieldNo);
	}

	byte getManufacturerType() {
	// Return the Manufacturer Type for the Unit.

		return manufacturerType;
	}

   boolean performPoll(Snmpmgr mgr) throws TelteTixException {

      switch(pollState) {
			case getNextSystem:
         case getNextRevs:
			case getNextSensors:

         mgr.setObjCount(1);
         mgr.setObjId(1, objId);
         mgr.sendGetNextRequest();
			return true;
		}

		return false;
	}

	boolean produceReport(DeviceFibre devF, char level){

		int recordCount = 0;

		ReportFile reportFile = new ReportFile(devF, level);

		boolean ok;

		try {
			// Header first:

			reportFile.write(devF.reportBinary(level));
			reportFile.setXferTypeOffset(devF.getXferTypeOffset());

			// Report line for this FcConnUnit follows:

			reportFile.write(buildReportLine(devF));

			// Followed by report lines for FcConnUnit Revisions and Sensors
			// respectively:

			for (int i = 0; i < subObjects.length; i++) {
				Integer[] keys = getSet(i, true);

				for (int j = 0; j < keys.length; j++) {
					reportFile.write(((FibreSubObject)subObjects[i].get(keys[j])).report());
				}
			}
			ok = true;
		} catch (Exception e) {
         LogEntry.add(14613, "FAILED TO WRITE REPORT ["+reportFile+"]: " + e);
         ok = false;
		}

		reportFile.close(ok);

		return ok;
	}

   private byte[] buildReportLine(Device d) {
	// Construct report line for this object with appropriate
	// sub-object information fields also added.

		return FieldType.reportLine(reportName, buildReportFields(), reportFieldIndexes);
	}

	static String showLayout(int type) {
	// Returns layout of appropriate field set (0 = DataStore, 1 = Report).

		FcConnUnit obj = null;

		try {
			obj = new FcConnUnit(null);
		} catch (Exception e) {
		}

		if (obj == null) {
			return "<p>No FcConnUnit object!</p>\n";
		}

		switch (type) {
			case 0:
				return FieldType.layoutDataStore(obj.dBFields, obj.storeType(),
					"CNT / Inrange ConnUnit");
			case 1:
				return FieldType.layoutReport(obj.buildReportFields(), reportFieldIndexes,
					reportName, "CNT / Inrange ConnUnit");
			default:	
				return "<p>Bad Type: "+type+"</p>\n";
		}
	}

	void showStorage() {

		LogEntry.add(14201, "  "+showAddress()+" FcConnUnit Sys");

		for (int i = 0; i < SUBOBJECT_COUNT; i++) {
			Integer[] keys = getSet(i, true);
			for (Integer xs: keys) {
				FibreSubObject sub = getSub(i, xs);
				LogEntry.add(14202, "   "+sub.showAddress()+" "+sub);
			}
		}
	}

	String showTime(long uptime) {
	// uptime is in hundredths of a second.

		StringBuffer time = new StringBuffer();
		DecimalFormat threeDigits = new DecimalFormat("00");

		long weeks = uptime/(604800*100);
		uptime -= weeks*(604800*100);
		long days = uptime/(86400*100);
		uptime -= days*(86400*100);
		long hours = uptime/360000;
		uptime -= hours*360000;
		long mins = uptime/6000;
		uptime -= mins*6000;
		long secs = uptime/100;
		uptime -= secs*100;

		if (weeks > 0) {
			time.append(weeks);
			time.append(" weeks, ");
		}
		time.append(days);
		time.append(" days, ");

		time.append(threeDigits.format(hours));
		time.append(':');
		time.append(threeDigits.format(mins));
		time.append(':');
		time.append(threeDigits.format(secs));
		time.append('.');
		time.append(threeDigits.format(uptime));

		return time.toString();
	}

	void startPoll() {

		pollState = PollState.getNextSystem;
		objId = table.getIdString();
	}

	storeRtn store(String objId, byte[] objData) {
	// Process the retrieved value.

		int fieldNo = 0,
			subOb = 0;

		this.objId = objId;
		objValue = new String(objData, StandardCharsets.ISO_8859_1);
		objIds = SnmpMon.decodeIndex(objId);

		switch (pollState) {
         case getNextSystem:
				if (table.inPath(objIds)) {
					for (int i = entry.getLevel()+1; i < objIds.length; i++)
	    				objIds[i] = 0;  				// Zero trailing Index values.

    				int id = MibObj.identify(objIds, systemMib);

    				if (id >= 0) {					// Could be a spurious value !
    					if (id < 1000) {
	    					dBFields[id].set(objValue);
	    				} else {
	    					// Just ignore.
	    				}
					} else {
						pollState = PollState.getNextRevs;
					}
				} else {
					pollState = PollState.getNextRevs;
				}
				if (pollState == PollState.getNextRevs) {
					this.objId = revisions.getIdString();
					// Can now identify whether Cisco or not.
					if (ciscoMarker.length() > 0 && dBFields[PRODUCT].toString().indexOf(ciscoMarker) >= 0)
						manufacturerType = 67;

					if (manufacturerType == 67) {  // Cisco get state unavailable at this level !
					}
				}
				break;
			case getNextRevs:
				if (revisions.inPath(objIds)) {
					subOb = objIds[objIds.length-1];  //  Save key of last index field as object number.

					FcConnRevision objFSub = (FcConnRevision)subObjects[REVS].get(
						       new Integer(subOb));

					if (objFSub == null) {
						objFSub = new FcConnRevision(subOb, this);
						subObjects[REVS].put(objFSub.getKey(), objFSub);
					}
					objFSub.store(objIds, objValue);
					break;
				} else {
					pollState = PollState.getNextSensors;
					this.objId = sensors.getIdString();
					break;
				}
         case getNextSensors:
				if (sensors.inPath(objIds)) {
					subOb = objIds[objIds.length-1];    //  Save last Index with object number.

					FcConnSensor objFSub = (FcConnSensor)subObjects[SENSORS].get(
						new Integer(subOb));

					if (objFSub == null) {
						objFSub = new FcConnSensor(subOb, this);
						subObjects[SENSORS].put(objFSub.getKey(), objFSub);
					}
					objFSub.store(objIds, objValue);
				} else {
					return storeRtn.allDone;
				}
			break;
			default:
				return storeRtn.error;
		}
		return storeRtn.carryOn;
	}

}
