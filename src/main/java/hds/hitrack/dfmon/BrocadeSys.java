/*
 * Stores one switch's system-level data as fixed database fields, plus maps of sensor and port
 * sub-objects, all filled by an SNMP polling state machine. startPoll resets pollState. Each
 * performPoll then sends one request for the current state, and store consumes each reply and
 * advances the state. The phases run in order: find the FC MIB row, decode the model, read the
 * system fields, walk the sensor rows, then walk the port rows until store returns allDone. The
 * objIds and indices set in store are what the next performPoll builds its request from. compare
 * and produceReport later read the collected fields and sub-objects.
 */
package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * Implement data storage for Brocade objects
 */
final class BrocadeSys extends FibreSystemData {

private final static int defaultTimeout = 40000;

/**
 * Slots in dBFields. The same numbers are given to each MibStore, so MibObj.identify in store()
 * returns the slot to set directly. MAX_FIELD sizes the array.
 */
static final int
		CURRENT_DATE = 0,
		BOOT_DATE = 1,
		FW_LASTUPDATED = 2,
		FLASH_LASTUPDATED = 3,
		BOOTPROM_LASTUPDATED = 4,
		FIRMWARE_VERSION = 5,
		MODEL = 6,
		OPERSTATUS = 7,
		ADMSTATUS = 8,
		TELNET_ADMSTATUS = 9,
		SOFT_SERIALNUMBER = 10,
		BEACON_OPERSTATUS = 11,
		BEACON_ADMSTATUS = 12,
		DIAG_RESULT = 13,
		NUM_SENSORS = 14,
		NUM_PORTS = 15,
		MAX_FIELD = 16;

/**
 * Slots in subObjects; SUBOBJECT_COUNT sizes that array and bounds the loop in showStorage.
 */
static final int
		SENSOR = 0,
		PORT = 1,
		SUBOBJECT_COUNT = 2;

/**
 * Name tables handed to FieldEnum for the enum fields; most have null in slot 0.
 */
private final static String[]
	statusNames = {null, "Online", "Offline", "Testing", "Faulty"},
	adminStatusNames = {null, "Online", "Offline", "Testing", "Faulty", "Reboot", "Fastboot"},
	telnetStatusNames = {"Unknown", "Terminated"},
	onOffNames = {null, "On", "Off"},
	diagnosticNames = {null, "Ok", "Central Memory Fault", "Embedded Port Fault"};

/**
 * Extra per-value tables passed to FieldEnum with statusNames and diagnosticNames; each has as
 * many entries as its name table.
 */
private final static int[]
	operStatusMap = {0, 1, 2, 2, 3},
	diagnosticMap = {0, 1, 3, 3};

private static long refreshInterval = 1800000L;

static final String reportXmlTag = "SystemArea";

static final String
	sensorTag = "SensorList",
	portTag = "PortList";

private final static int brocadeEnterpriseId = 1588;

/**
 * Each MibObj appends its sub-id to its parent's OID, so system is sw.1 and fcPort is sw.6.
 */
static final MibObj
		brocade =		new MibObj(MibObj.enterprises, brocadeEnterpriseId),
		commDev =		new MibObj(brocade, 2),
		fibreChannel =	new MibObj(commDev, 1),
		fcSwitch =		new MibObj(fibreChannel, 1),
		sw =	 		new MibTree(fcSwitch, 1),
		system =		new MibTree(sw, 1),
		fcPort =		new MibTree(sw, 6);

/**
 * Each entry ties one OID under system or fcPort to the dBFields slot that store() sets. MODEL has
 * no entry because decodeModel fills it. The NUM_PORTS entry's arrival ends the system phase.
 */
private static final MibObj[] systemObjects = {
		new MibStore(system, 1, CURRENT_DATE, 1),
		new MibStore(system, 2, BOOT_DATE, 1),
		new MibStore(system, 3, FW_LASTUPDATED, 1),
		new MibStore(system, 4, FLASH_LASTUPDATED, 1),
		new MibStore(system, 5, BOOTPROM_LASTUPDATED, 1),
		new MibStore(system, 6, FIRMWARE_VERSION, 1),
		new MibStore(system, 7, OPERSTATUS, 1),
		new MibStore(system, 8, ADMSTATUS, 1),
		new MibStore(system, 9, TELNET_ADMSTATUS, 1),
		new MibStore(system, 10, SOFT_SERIALNUMBER, 1),
		new MibStore(system, 18, BEACON_OPERSTATUS, 1),
		new MibStore(system, 19, BEACON_ADMSTATUS, 1),
		new MibStore(system, 20, DIAG_RESULT, 1),
		new MibStore(system, 21, NUM_SENSORS, 1),
		new MibStore(fcPort, 1, NUM_PORTS, 1)
};

/**
 * Creates a new stored record. Finding space and writing happen under DataStore.lock, and assign()
 * must run before writeRecord because the fields it builds are what gets written.
 */
BrocadeSys() {
	super('0');
	synchronized (DataStore.lock) {
		startAddress = DataStore.findSpace(type);
		assign();
		DataStore.writeRecord(this);
	}
}

/**
 * Rebuilds a record from the database file: assign() makes empty fields, which readFields then
 * fills in array order.
 */
BrocadeSys(RandomAccessFile dataBaseFile) throws IOException {
	super('0');
	assign();
	FieldType.readFields(dBFields, dataBaseFile);
}

/**
 * readFields fills this array in index order, so the order and the string widths here set how a
 * stored record is read back.
 */
protected void assign() {

	dBFields = new FieldType[MAX_FIELD];

	dBFields[CURRENT_DATE] = new FieldString("Current Date", 64);
	dBFields[BOOT_DATE] = new FieldString("Boot Date", 64);
	dBFields[FW_LASTUPDATED] = new FieldString("Last Updated", 64);
	dBFields[FLASH_LASTUPDATED] = new FieldString("Flash Updated", 64);
	dBFields[BOOTPROM_LASTUPDATED] = new FieldString("BootProm Updated", 64);

	dBFields[FIRMWARE_VERSION] = new FieldString("Firmware Version", 24);
	dBFields[MODEL] = new FieldString("Model", 20);
	dBFields[OPERSTATUS] = new FieldEnum("Operating Status", statusNames, operStatusMap);
	dBFields[ADMSTATUS] = new FieldEnum("Admin Status", adminStatusNames);
	dBFields[TELNET_ADMSTATUS] = new FieldEnum("Telnet Status", telnetStatusNames);
	dBFields[SOFT_SERIALNUMBER] = new FieldString("Serial Number", 128);
	dBFields[BEACON_OPERSTATUS] = new FieldEnum("Beacon Status", onOffNames);
	dBFields[BEACON_ADMSTATUS] = new FieldEnum("Beacon Admin Status", onOffNames);
	dBFields[DIAG_RESULT] = new FieldEnum("Diagnostic Result", diagnosticNames, diagnosticMap);
	dBFields[NUM_SENSORS] = new FieldInt("Sensor Count"); 
	dBFields[NUM_PORTS] = new FieldInt("Port Count"); 

	// The array is created raw because Java does not allow creating a generic array.
	subObjects = new HashMap[SUBOBJECT_COUNT];
	subObjects[SENSOR] = new HashMap<>(20, 0.75f);
	subObjects[PORT] = new HashMap<>(16, 0.75f);	
}

/**
 * After the parent comparison, forces the two count fields to match the sub-objects actually held.
 * If the new device has no serial number, it derives one from the soft serial number field.
 */
CompareReturn compare(DeviceFibre newDeviceObject) {
	CompareReturn flags = super.compare(newDeviceObject);
	Integer[] indexes;

	indexes = getSet(SENSOR, false);
	// E.g. if NUM_SENSORS holds 8 but 6 sensors are in the map, the field is set to 6.
	if (indexes.length != dBFields[NUM_SENSORS].toNumber()) {
		((FieldInt) dBFields[NUM_SENSORS]).set(indexes.length);
	}

	indexes = getSet(PORT, false);
	if (indexes.length != dBFields[NUM_PORTS].toNumber()) {
		((FieldInt) dBFields[NUM_PORTS]).set(indexes.length);
	}

	// field 2 of the device holds its serial number
	if (newDeviceObject.getField(2).length() < 1) {
		newDeviceObject.setField(2, createSerialNumber(field(SOFT_SERIALNUMBER)));
		newDeviceObject.setStatus(0, 524288);
	}	

	return flags;
}


/**
 * Negative field numbers return fixed identity strings or the decoded model (-2); all others are
 * delegated to the parent.
 */
String field(int fieldNumber) {

	switch (fieldNumber) {
		case -1:
			return "Brocade";

		case -2:
			return dBFields[MODEL].toString();

		case -4:
			return "brocade";

		case -3:
			return "Unknown";

		default:
			return super.field(fieldNumber);
	}
}

byte getManufacturerType() { return 66; }

private enum PollState {
	findFCMib, deviceTypeDiscovery, system,
	sensorDiscovery, sensor, portDiscovery, port};

private PollState pollState;


/**
 * Sends one SNMP request for the current pollState. It returns false only for a state with no case
 * here.
 */
boolean performPoll(Snmpmgr snmpMgr) throws TelteTixException {

	MibObj[] poller = null;
	boolean result = true;

	if (Config.debug(64)) {
		LogEntry.add(40401, "performPoll state: " + pollState);
	}

	// Only the sensor and port states use a per-row OID sequence; other states leave poller null
	// and never read it.
	switch(pollState) {
		case sensorDiscovery: case sensor:
			poller = BrocadeSensor.sequence;
			break;

		case portDiscovery: case port:
			poller = BrocadePort.sequence;
			break;

	}

	switch (pollState) {
		case sensorDiscovery: case portDiscovery:

			// A GetNext on the first column OID plus the current indices returns the next row's
			// instance, and store() takes that row's index as the next sub-object.
			snmpMgr.setObjCount(1);
			snmpMgr.setObjId(1, poller[0].getIdString() + getIndices());

			if (Config.debug(1088)) {
				LogEntry.add(40402, "Discovery: " + snmpMgr.getObjId(1));
			}

			snmpMgr.sendGetNextRequest();
			break;

		case sensor: case port:
			issue(objIds, poller, snmpMgr, getIndices());
			break;

		// The OID of the reply is decoded into objIds by store(), and the next state rebuilds its
		// request from it.
		case findFCMib:
			snmpMgr.setObjCount(1);
			snmpMgr.setObjId(1, "1.3.6.1.3.94.1.7");
			snmpMgr.sendGetNextRequest();
			break;

		// Copies the discovered OID twice, replacing component 9 with 3 and with 4. For example, a
		// 12-component objIds yields two 12-component OIDs that differ only in that tenth
		// position, which are fetched with one Get.
		case deviceTypeDiscovery:
			snmpMgr.setObjCount(2);

			StringBuilder[] builders = new StringBuilder[2];

			builders[0] = new StringBuilder(120);
			builders[1] = new StringBuilder(120);

			// Request sub-ids 3 and 4 at position 9 of the discovered OID
			for (int i=0; i < objIds.length; i++) {
				switch (i) {
					case 9:
						builders[0].append(3);
						builders[1].append(4);
						break;

					default:
						builders[0].append(objIds[i]);
						builders[1].append(objIds[i]);
						break;
				}

				// Dots go only between components, so there is no trailing dot.
				if ((i + 1) < objIds.length) {
					builders[0].append('.');
					builders[1].append('.');
				}

			}

			snmpMgr.setObjId(1, builders[0].toString());
			snmpMgr.setObjId(2, builders[1].toString());
			snmpMgr.sendGetRequest();
			break;

		// System objects are scalars read with no index suffix.
		case system:
			issue(objIds, systemObjects, snmpMgr, "");
			break;

		default:
			result = false;
			break;
	}

	return result;
}


/**
 * Writes the parent header, the SystemArea element with every non-null field, then the sensor and
 * port lists in getSet order. Any exception is logged and leaves result false. close always
 * receives whether every write finished.
 */
boolean produceReport(DeviceFibre parentRef, char type) {
	boolean result = false;
	ReportFile rptFile = null;

	rptFile = new ReportFile(parentRef, type);

	try {
		rptFile.write(parentRef.reportXML(type));

		rptFile.setXferTypeOffset(parentRef.getXferTypeOffset());

		rptFile.write("<" + reportXmlTag + ">\r\n");
		for (int index = 0;index < dBFields.length;index++) {
			if (dBFields[index] != null) {
				rptFile.write(Util.xmlField(dBFields[index]));
			}
		}
		rptFile.write("</" + reportXmlTag + ">\r\n");

		// The count attribute is the map size, not the number of entries written below.
		rptFile.write("<" + sensorTag + " count=\"" + subObjects[SENSOR].size() + "\">\r\n");
		Integer[] key = getSet(SENSOR, true);

		for (int index = 0;index < key.length;index++) {
			BrocadeSensor currentSensor = (BrocadeSensor) subObjects[SENSOR].get(key[index]);

			if (currentSensor != null) {
				rptFile.write(currentSensor.produceReport());
			}
		}

		rptFile.write("</" + sensorTag + ">\r\n");
		rptFile.write("<" + portTag + " count=\"" + subObjects[PORT].size() + "\">\r\n");

		key = getSet(PORT, true);

		for (int index = 0;index < key.length;index++) {
			BrocadePort currentPort = (BrocadePort) subObjects[PORT].get(key[index]);

			if (currentPort != null) {
				rptFile.write(currentPort.produceReport());
			}
		}

		rptFile.write("</" + portTag + ">\r\n");

		rptFile.write("</Report>\r\n");
		result = true;
	}

	catch (Exception e) {
		LogEntry.add(40603, "FAILED TO CREATE REPORT [" + rptFile + "]: " + e);
	}

	rptFile.close(result);

	return result;
}


/**
 * Maps a model code to a name by prefix. Longer prefixes are tested before any shorter prefix they
 * begin with: "55.2.1" gives "7600" while "55.1" gives "FA4-18", and "18.0" gives "3000" before
 * "1" is tried. Codes matching no prefix store "unknown".
 */
private void decodeModel(String model) {
	String modelName = "unknown";

	if (model.startsWith("58")) {
		modelName = "5000";
	} else if (model.startsWith("55.2")) {
		modelName = "7600";
	} else if (model.startsWith("55")) {
		modelName = "FA4-18";
	} else if (model.startsWith("51")) {
		modelName = "4018";
	} else if (model.startsWith("47")) {
		modelName = "FC4-16IP";
	} else if (model.startsWith("46")) {
		modelName = "7500";
	} else if (model.startsWith("44")) {
		modelName = "4900";
	} else if (model.startsWith("43")) {
		modelName = "4024";
	} else if (model.startsWith("42")) {
		modelName = "48000";
	} else if (model.startsWith("38")) {
		modelName = "7420";
	} else if (model.startsWith("37")) {
		modelName = "4020";
	} else if (model.startsWith("36")) {
		modelName = "FR4-18i";
	} else if (model.startsWith("34")) {
		modelName = "200e";
	} else if (model.startsWith("33")) {
		modelName = "3014";
	} else if (model.startsWith("32")) {
		modelName = "4100";
	} else if (model.startsWith("29")) {
		modelName = "4012";
	} else if (model.startsWith("27")) {
		modelName = "3250";
	} else if (model.startsWith("26")) {
		modelName = "3850";
	} else if (model.startsWith("22")) {
		modelName = "3016";
	} else if (model.startsWith("21")) {
		modelName = "24000";
	} else if (model.startsWith("18")) {
		modelName = "3000";
	} else if (model.startsWith("17")) {
		modelName = "Value Line 3800";
	} else if (model.startsWith("16")) {
		modelName = "3200";
	} else if (model.startsWith("12")) {
		modelName = "3900";
	} else if (model.startsWith("10")) {
		modelName = "12000";
	} else if (model.startsWith("9")) {
		modelName = "3800";
	} else if (model.startsWith("7")) {
		modelName = "2000";
	} else if (model.startsWith("6")) {
		modelName = "2800e";
	} else if (model.startsWith("5")) {
		modelName = "22x0";
	} else if (model.startsWith("4")) {
		modelName = "20x0";
	} else if (model.startsWith("3")) {
		modelName = "2400,2100";
	} else if (model.startsWith("2")) {
		modelName = "2800";
	} else if (model.startsWith("1")) {
		modelName = "1000";
	}

	if (Config.debug(1088)) {
		LogEntry.add(40404, "Model Code " + model + " --> " + modelName);
	}

	// This is the value field(-2) returns.
	dBFields[MODEL].set(modelName);
}


/**
 * Builds a throwaway instance just to read its field layout. If construction throws, brSys stays
 * null and a message is returned. Type 0 describes the stored layout, and type 1 describes the XML
 * report with two extra entries for the list tags.
 */
static String showLayout(int type) {
	BrocadeSys brSys = null;

	try {
		brSys = new BrocadeSys(null);
	} catch (Exception ignore) { }

	if (brSys == null) {
		return("<p>No BrocadeSys object!</p>\n");
	}

	switch(type) {

	case 0:
		return(FieldType.layoutDataStore(brSys.dBFields, brSys.storeType(), "Brocade Sys"));

	case 1:
		int pos=0;
		int size = brSys.dBFields.length + 2;

		FieldType[] fixup = new FieldType[size];

		for (pos=0; pos<brSys.dBFields.length;pos++) {
			fixup[pos] = brSys.dBFields[pos];
		}

		// pos equals dBFields.length after the copy loop, so these fill the two extra slots.
		fixup[pos++] = new FieldInt(sensorTag);
		fixup[pos++] = new FieldInt(portTag);

		return(FieldType.layoutXMLreport(fixup, null, reportXmlTag, "Report"));

	default:
		return("<p>Bad Type: " + type + "</p>\n");
	}
}

/**
 * Logs this record's address, then each sub-object of every kind.
 */
void showStorage() {
	Integer subKeys[];
	FibreSubObject subObj;

	LogEntry.add(40201, "  " + showAddress() + " Brocade Sys");

	for (int x=0; x<SUBOBJECT_COUNT; x++) {
		subKeys = getSet(x, true);
		for (Integer key: subKeys) {
			subObj = getSub(x, key);
			LogEntry.add(40202, "   " + subObj.showAddress() + " " + subObj);
		}
	}
}

/**
 * Must be called before the first performPoll, since pollState starts unset.
 */
void startPoll() {
	pollState = PollState.findFCMib;
}

/**
 * Keeps the reply as a string and its OID as decoded components, then acts on pollState. It
 * returns allDone when the port walk runs off the table, error on an unexpected reply, and carryOn
 * otherwise.
 */
storeRtn store(String oidValue, byte[] data) {

	int snmpType = -1;

	objValue = new String(data);
	objIds = SnmpMon.decodeIndex(oidValue);

	switch (pollState) {
		case sensorDiscovery:

			// A false result means GetNext has left the sensor table; the index length is reset
			// and the port walk starts on the next poll.
			if (!setIndices(objIds)) {
				setIndexLength(1);
				pollState = PollState.portDiscovery;
				break;
			}
			// Falls through so the discovery reply is also stored as the new sensor's first value.
			pollState = PollState.sensor;
			// DROPTHROUGH

		case sensor: 
			int index1 = indices[0];

			BrocadeSensor tos1 = (BrocadeSensor) subObjects[SENSOR].get(new Integer(index1));

			if (tos1 == null) {
				tos1 = new BrocadeSensor(index1, this);
				putSubObject(SENSOR, tos1);
			}

			// When the sensor reports its row complete, the state returns to discovery, so the
			// next poll asks for the row after the current indices.
			if (tos1.store(objIds, objValue)) {
				pollState = PollState.sensorDiscovery;
			}		
			break;


		case portDiscovery:

			if (!setIndices(objIds)) {
				// No port row follows, so the whole poll is finished.
				return(storeRtn.allDone);
			}

			pollState = PollState.port;
			// DROPTHROUGH

		case port:
			int index2 = indices[0];

			BrocadePort tos2 = (BrocadePort) subObjects[PORT].get(new Integer(index2));

			if (tos2 == null) {
				tos2 = new BrocadePort(index2, this);
				putSubObject(PORT, tos2);
			}

			if (tos2.store(objIds, objValue)) {
				pollState = PollState.portDiscovery;
			}		
			break;

		// The reply's OID is already in objIds, which deviceTypeDiscovery rebuilds into its
		// request.
		case findFCMib:
			pollState = PollState.deviceTypeDiscovery;
			break;


		case deviceTypeDiscovery:

			// Rejects any reply outside the row that findFCMib located.
			if (!oidValue.startsWith("1.3.6.1.3.94.1.7.1")) {
				LogEntry.add(40506, "Unexpected field: " + oidValue);
				return(storeRtn.error);
			}

			// Component 9 tells which of the two requested objects this is: 3 holds the model code
			// and 4 the hardware version label, whose arrival moves on to the system phase.
			detailSwitch:
				switch (objIds[9]) {

					case 3:
						decodeModel(objValue);
						break detailSwitch;

					case 4:
						pollState = PollState.system;
						if (!("hardware version".equalsIgnoreCase(objValue))) {
							LogEntry.add(40505, "Expected Hardware Version: " + objValue);
						}
						objIds = null;
						break detailSwitch;

					default:
						LogEntry.add(40506, "Unexpected field: " + objId);
						break detailSwitch;
				}
			break;

		case system:

			// identify gives the dBFields slot of the matching MibStore, or a negative value, in
			// which case the reply is dropped.
			int storeIndex1 = MibObj.identify(objIds, systemObjects);

			if (storeIndex1 >= 0) {
				dBFields[storeIndex1].set(objValue);

				// NUM_PORTS is the last system object, so its reply starts sensor discovery with a
				// one-component index.
				if (storeIndex1 == NUM_PORTS) {
					pollState = PollState.sensorDiscovery;
					setIndexLength(1);
				}
			}
			break;

		default:
			return(storeRtn.error);
	}

	return(storeRtn.carryOn);
}
}
