/*
 * Polls an SNMP agent for one storage system in three phases and keeps the results as a persisted
 * record with per-node and per-storage sub-objects. startPoll resets to the system phase, and the
 * poller then alternates performPoll, which sends a request chosen by pollState, with store, which
 * files each reply and advances pollState. The system phase fetches sixteen scalar values. GetNext
 * walks then discover node indices and, after them, storage indices; each discovered index is read
 * through its sequence before the walk resumes. produceReport writes the stored fields and both
 * sub-object lists as XML.
 */
package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

final class ArchivasSys extends FibreSystemData {

/**
 * Added to per-message offsets for log codes, so the report failure in produceReport logs as
 * 90603.
 */
private final static int logCodeBase = 90000;
//
//	Polling states
//
private enum PollState {
		system,
		nodeDiscovery,
		node,
		storageDiscovery,
		storage
	}

	/**
	 * In each label table below, slot 0 is null, so the labels start at value 1.
	 */
	private final static String[] permitLabels = {
		null, "Yes", "No"
	};
	private final static String[] runStateLabels = {
		null, "Ok", "Starting Up", "Low On Space", "System Recovering", "Out Of Space",
		"Unrecoverable Error", "Internal Error"
	};
	private final static String[] statusLabels = {
		null, "Waiting", "Stopped", "Completed", "Ongoing", "Running", "Fixing", "Unrecoverable"
	};
	private final static String[] levelLabels = {
		null, "Low", "Medium", "High"
	};

	/**
	 * Each constant is a dBFields slot, and the systemObjects entry carrying it names the MIB
	 * value stored there; FIELD_COUNT sizes the array.
	 */
	final static int
			PERMITCHANGE = 0,
			DATETIME = 1,
			RUNSTATE = 2,
			STATEMSG = 3,
			CAPACITY = 4,
			PROTSPACE = 5,
			USEDSPACE = 6,
			FILECOUNT = 7,
			VERSION = 8,
			MIBVERSION = 9,
			PROTECTSTATUS = 10,
			RETENTIONSTATUS = 11,
			AUTHENTSTATUS = 12,
			SCAVANGESTATUS = 13,
			BALANCESTATUS = 14,
			GARBAGESTATUS = 15,
			FIELD_COUNT = 16;

	/**
	 * Slots in subObjects; SUBOBJECT_COUNT sizes the array and bounds the loop in showStorage.
	 */
	final static int
			NODE = 0,
			STORAGE = 1,
		SUBOBJECT_COUNT = 2;


	/**
	 * reportRun has one entry per runStateLabels value and reportProtect one per statusLabels
	 * value, eight each; assign passes them to the enum fields with those labels.
	 */
	final static int[]
			reportRun = {0, 1, 1, 2, 1, 3, 3, 3},
			reportProtect = {0, 4, 4, 1, 1, 1, 4, 3},
			indexProtect = {0, -1, 0, 1, 2, 3, 4, 5},
			indexShred = {0, 10, 20, 30};

	final static String
			reportXmlTag = "SystemArea",
			nodeTag = "NodeList",
			storageTag = "StorageList";

	/**
	 * Private enterprise number under which every MIB object below is rooted.
	 */
	private final static int enterpriseId = 19312;
//
//	MIB Objects
//
	final static MibObj
			archivas = new MibTree(MibObj.enterprises, enterpriseId),
			settings = new MibTree(archivas, 1),
			status = new MibTree(archivas, 2),
			policy = new MibTree(archivas, 4),
			gateway = new MibObj(archivas, 5),

			protection = new MibObj(policy, 1),
			retention = new MibTree(policy, 2),
			authent = new MibObj(policy, 3),
			scavenge = new MibObj(policy, 4),
			balance = new MibObj(policy, 5),
			garbage = new MibObj(policy, 6),
			shredding = new MibObj(gateway, 7);

	/**
	 * Entries follow the field-constant order with GARBAGESTATUS last, and store treats the
	 * arrival of that value as the end of the system phase.
	 */
	private final static MibObj[] systemObjects = {
		new MibStore(settings, 2, PERMITCHANGE, 1),
		new MibStore(status, 1, DATETIME, 1),
		new MibStore(status, 2, RUNSTATE, 1),
		new MibStore(status, 3, STATEMSG, 1),
		new MibStore(status, 5, CAPACITY, 1),
		new MibStore(status, 6, PROTSPACE, 1),
		new MibStore(status, 7, USEDSPACE, 1),
		new MibStore(status, 8, FILECOUNT, 1),
		new MibStore(status, 9, VERSION, 1),
		new MibStore(status, 10, MIBVERSION, 1),
		new MibStore(protection, 1, PROTECTSTATUS, 1),
		new MibStore(retention, 1, RETENTIONSTATUS, 1),
		new MibStore(authent, 1, AUTHENTSTATUS, 1),
		new MibStore(scavenge, 1, SCAVANGESTATUS, 1),
		new MibStore(balance, 1, BALANCESTATUS, 1),
		new MibStore(garbage, 1, GARBAGESTATUS, 1),};

	/**
	 * Current phase: set by startPoll, advanced by store, and read by performPoll to choose the
	 * next request.
	 */
	private PollState pollState;

	/**
	 * Creates a new persisted record; finding space, assigning fields and writing run under
	 * DataStore.lock, so the three steps form one unit for any other code holding the same lock.
	 */
	ArchivasSys() {
		super('\u00a0');
		synchronized (DataStore.lock) {
			startAddress = DataStore.findSpace(type);
			assign();
			DataStore.writeRecord(this);
		}
	}

	/**
	 * Rebuilds a record from the data store file: no space is allocated, and assign must create
	 * the fields before readFields fills them from raf.
	 */
	ArchivasSys(RandomAccessFile raf) throws IOException {
		super('\u00a0');

		assign();
		FieldType.readFields(dBFields, raf);
	}

	/**
	 * Slot order must match the field constants, because store and the report use these indexes
	 * directly.
	 */
	protected void assign() {
		dBFields = new FieldType[FIELD_COUNT];
		dBFields[PERMITCHANGE] = new FieldEnum("Permit Changes", permitLabels);
		dBFields[DATETIME] = new FieldString("Current Timestamp", 24);
		dBFields[RUNSTATE] = new FieldEnum("Run State", runStateLabels, reportRun);
		dBFields[STATEMSG] = new FieldString("State", 200);
		dBFields[CAPACITY] = new FieldLong("Total Capacity");
		dBFields[PROTSPACE] = new FieldLong("Protected Space");
		dBFields[USEDSPACE] = new FieldLong("Used Space");
		dBFields[FILECOUNT] = new FieldLong("File Count");
		dBFields[VERSION] = new FieldString("ArC Version", 30);
		dBFields[MIBVERSION] = new FieldString("MIB Version", 30);
		dBFields[PROTECTSTATUS] = new FieldEnumIndex("Protection Status", statusLabels, reportProtect, indexProtect);
		dBFields[RETENTIONSTATUS] = new FieldEnumIndex("Retention Status", statusLabels, reportProtect, indexProtect);
		dBFields[AUTHENTSTATUS] = new FieldEnumIndex("Authentication Status", statusLabels, reportProtect, indexProtect);
		dBFields[SCAVANGESTATUS] = new FieldEnumIndex("Scavenging Status", statusLabels, reportProtect, indexProtect);
		dBFields[BALANCESTATUS] = new FieldEnumIndex("Cluster Balance Status", statusLabels, reportProtect, indexProtect);
		dBFields[GARBAGESTATUS] = new FieldEnumIndex("Garbage Collection Status", statusLabels, reportProtect, indexProtect);

		// Both maps are keyed by the device index that store takes from the reply OID; the node
		// map starts with capacity 4 and the storage map with 16.
		subObjects = new HashMap[SUBOBJECT_COUNT];
		subObjects[NODE] = new HashMap<Integer, FibreSubObject>(4, 0.75F);
		subObjects[STORAGE] = new HashMap<Integer, FibreSubObject>(16, 0.75F);
	}

	CompareReturn compare(DeviceFibre dFibre) {
		// Generate a serial number when the device reports none
		if (dFibre.getField(2).length() < 1) {
			dFibre.setField(2, createSerialNumber(null));
			dFibre.setStatus(0, 524288);
		}

		return (super.compare(dFibre));
	}

	/**
	 * Negative indexes return fixed identity strings for this device type; every other index falls
	 * back to the parent class.
	 */
	String field(int index) {
		switch (index) {
			case -1:
				return ("Archivas");
			case -2:
				return ("HCAP");
			case -3:
				return ("Unknown");
			case -4:
				return ("Archivas");
		}

		return (super.field(index));
	}

	byte getManufacturerType() {
		return ((byte) 'H');
	}

	@Override
	int getSnmpV1V2() {
		return (2);
	}

	/**
	 * Sends one request for the current phase and returns true. A discovery phase issues a single
	 * GetNext from the first column of the node or storage sequence after the current index, so
	 * the reply names the next index.
	 */
	boolean performPoll(Snmpmgr snmp) throws TelteTixException {
		MibObj[] mibset = null;

		if (Config.debug(64)) {
			LogEntry.add(90401, "performPoll state: " + pollState);
		}

		switch (pollState) {
			case nodeDiscovery:
			case node:
				mibset = ArchivasNode.sequence;
				break;

			case storageDiscovery:
			case storage:
				mibset = ArchivasStorage.sequence;
			default:
				break;
		}

		switch (pollState) {
			case nodeDiscovery:
			case storageDiscovery:
				snmp.setObjCount(1);
				snmp.setObjId(1, mibset[0].getIdString() + getIndices());
				if (Config.debug(1088)) {
					LogEntry.add(90402, "Discovery: " + snmp.getObjId(1));
				}
				snmp.sendGetNextRequest();
				break;

			case node:
			case storage:
				// Fetches every column for the current index; objIds is the OID of the last reply,
				// set by store.
				issue(objIds, mibset, snmp, getIndices());
				break;

			case system:
				// System values are scalars, so no index suffix is appended.
				issue(objIds, systemObjects, snmp, "");
				break;

			default:
				return (false);
		}
		return (true);
	}

	/**
	 * Returns true only when every write succeeded. Any exception is logged, and the file is still
	 * closed, with false passed to close.
	 */
	boolean produceReport(DeviceFibre dFibre, char type) {
		ReportFile rFile = null;
		boolean rtn = false;

		rFile = new ReportFile(dFibre, type);
		try {
			rFile.write(dFibre.reportXML(type));
			rFile.setXferTypeOffset(dFibre.getXferTypeOffset());

			rFile.write("<" + reportXmlTag + ">\r\n");
			for (int ix = 0; ix < dBFields.length; ix++) {
				if (dBFields[ix] != null) {
					rFile.write(Util.xmlField(dBFields[ix]));
				}
			}
			rFile.write("</" + reportXmlTag + ">\r\n");

			// The count attribute is the map size, while the loop below writes only keys that
			// still map to a node.
			rFile.write("<" + nodeTag + " count=\"" + subObjects[NODE].size() + "\">\r\n");
			Integer[] nodeSet = getSet(NODE, true);
			for (int ix = 0; ix < nodeSet.length; ix++) {
				ArchivasNode node = (ArchivasNode) subObjects[NODE].get(nodeSet[ix]);
				if (node != null) {
					rFile.write(node.produceReport());
				}
			}
			rFile.write("</" + nodeTag + ">\r\n");
			rFile.write("<" + storageTag + " count=\"" + subObjects[STORAGE].size() + "\">\r\n");
			Integer[] storageSet = getSet(STORAGE, true);
			for (int ix = 0; ix < storageSet.length; ix++) {
				ArchivasStorage hStorage = (ArchivasStorage) subObjects[STORAGE].get(storageSet[ix]);
				if (hStorage != null) {
					rFile.write(hStorage.produceReport());
				}
			}
			rFile.write("</" + storageTag + ">\r\n");

			rFile.write("</Report>\r\n");
			rtn = true;
		} catch (Exception e) {
			LogEntry.add(logCodeBase + 603, "FAILED TO CREATE REPORT [" + rFile + "]: " + e);
		}
		rFile.close(rtn);

		return (rtn);
	}

	/**
	 * Gets the field schema from a throwaway instance built through the file constructor with a
	 * null file. If that constructor throws, the exception is dropped and a placeholder paragraph
	 * is returned. Type 0 gives the data-store layout and 1 the XML report layout.
	 */
	static String showLayout(int layoutType) {
		ArchivasSys fObject = null;

		try {
			fObject = new ArchivasSys(null);
		} catch (Exception nullEx) {
		}

		if (fObject == null) {
			return ("<p>No ArchivasSys object!</p>\n");
		}
		switch (layoutType) {
			case 0:
				return (FieldType.layoutDataStore(fObject.dBFields, fObject.storeType(), "Archivas Sys"));

			case 1:
				return (FieldType.layoutXMLreport(fObject.dBFields, null, reportXmlTag, "Report"));

			default:
				return ("<p>Bad Type: " + layoutType + "</p>\n");
		}
	}

	/**
	 * Logs this record's address, then the address and text of every node and storage sub-object.
	 */
	void showStorage() {

		LogEntry.add(90201, "  " + showAddress() + " Archivas Sys");

		for (int subClass = 0; subClass < SUBOBJECT_COUNT; subClass++) {
			Integer[] keySet = getSet(subClass, true);

			for (Integer key : keySet) {
				FibreSubObject subObj = getSub(subClass, key);
				LogEntry.add(90202, "   " + subObj.showAddress() + " " + subObj.toString());
			}
		}
	}

	/**
	 * Must run before the first performPoll of a cycle; it also clears the OID of the last reply.
	 */
	void startPoll() {
		pollState = PollState.system;
		objIds = null;
	}

	/**
	 * Files one reply and advances the phase. Returns carryOn while more requests are needed and
	 * allDone once the storage walk runs out of indices.
	 */
	FibreSystemData.storeRtn store(String id, byte[] data) {
		int objIx = -1;

		objValue = new String(data);
		objIds = SnmpMon.decodeIndex(id);

		switch (pollState) {
			case nodeDiscovery:
				// A failed setIndices ends the node walk: the index length is reset to one and the
				// storage walk begins.
				if (!setIndices(objIds)) {
					setIndexLength(1);
					pollState = PollState.storageDiscovery;
					break;
				}
				// No break here: the reply that revealed a new node index also carries that node's
				// first column, so control falls into the node case and stores it.
				pollState = PollState.node;
			case node:
				// A node object is created the first time its index is seen.
				int nIndex = indices[0];
				ArchivasNode node = (ArchivasNode) subObjects[NODE].get(new Integer(nIndex));
				if (node == null) {
					node = new ArchivasNode(nIndex, this);
					putSubObject(NODE, node);
				}
				// True from the node means its last column arrived, so the next request resumes
				// the walk from this index.
				if (node.store(objIds, objValue)) {
					pollState = PollState.nodeDiscovery;
				}
				break;

			case storageDiscovery:
				if (!setIndices(objIds)) {
					return (FibreSystemData.storeRtn.allDone);
				}
				// Falls through as in the node case, storing the first storage column that came
				// with the discovery reply.
				pollState = PollState.storage;
			case storage:
				int storageIx = indices[0];
				ArchivasStorage hStorage = (ArchivasStorage) subObjects[STORAGE].get(new Integer(storageIx));
				if (hStorage == null) {
					hStorage = new ArchivasStorage(storageIx, this);
					putSubObject(STORAGE, hStorage);
				}
				if (hStorage.store(objIds, objValue)) {
					pollState = PollState.storageDiscovery;
				}
				break;

			case system:
				// The position identify returns is used directly as a dBFields slot; replies that
				// match no system object are ignored.
				objIx = MibObj.identify(objIds, systemObjects);
				if (objIx >= 0) {
					dBFields[objIx].set(objValue);
					if (objIx == GARBAGESTATUS) {
						pollState = PollState.nodeDiscovery;
						setIndexLength(1);
					}
				}
				break;

			default:
				return (FibreSystemData.storeRtn.error);
		}

		return (FibreSystemData.storeRtn.carryOn);
	}
}
