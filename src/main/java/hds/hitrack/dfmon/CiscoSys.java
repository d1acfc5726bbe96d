/*
 * Keeps one Cisco switch record in DataStore: last full scan time, max inline power, model and
 * serial number, plus maps of entity-MIB and port sub-objects. startPoll chooses a full or partial
 * scan and resets pollState; after that, performPoll sends the SNMP request for the current state
 * and store consumes each reply. store moves the state machine through entity MIB, sensors, sensor
 * thresholds (full scans only), FRUs and then ports, and returns allDone when port discovery runs
 * out. pollState, objId, objIds and indices are shared between those two methods. produceReport
 * writes this record and then every sub-object's report.
 */
package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

final class CiscoSys extends FibreSystemData {
	/**
	 * Each logged event id is this base plus an offset, e.g. 27607 for a missing EntityMib.
	 */
	private final static int baseEventId = 27000;
	/*---------------------------CiscoSys Data-----------------------------------*/
	final static int // Being used as an Array Subscript:
	    FULLSCAN = 0,
	    MAXPOWER = 1,
	    MODELTYPE = 2,
	    SERIALNUMBER = 3,
	    FIELD_COUNT = 4;

	/**
	 * Indexes into subObjects; SUBOBJECT_COUNT bounds the loop in showStorage.
	 */
	final static int // Being used as an Array Subscript:
	    ENTITY_MIB = 0,
	    PORT = 1,
	    SUBOBJECT_COUNT = 2;

	/**
	 * Static, so the SNMPFullscanPeriod setting is read only by the first instance built in this
	 * process.
	 */
	private static boolean configLoaded = false;

	/**
	 * Three hours in milliseconds until assign replaces it; a configured 3600 seconds becomes
	 * 3,600,000 ms.
	 */
	private static long fullScanPeriod = 1000L * 60L * 60L * 3L;

	private final static int defaultIndexLength = 9;

	/**
	 * Each discovery state sends one getNext on a table's first column to find the next row index;
	 * its paired state then fetches that row's columns.
	 */
	private enum PollState {
		entityMibDiscovery,
		entityMib,
		sensorDiscovery,
		sensor,
		sensorThresholdDiscovery,
		sensorThreshold,
		fruStart,
		fru,
		portDiscovery,
		port,
		complete
	}

	/*---------------------Snmp Sequence Definitions-----------------------------*/
	/**
	 * Mib Object for the "Cisco" Branch.
	 */
	final static MibObj cisco = new MibObj(MibObj.enterprises, 9);

	/**
	 * Mib Object for the Cisco "MGMT" Branch.
	 */
	final static MibObj mgmt = new MibTree(cisco, 9);

	/** Mib Object for "Cisco Sensor" Mibs. */
	final static MibObj sensor = new MibObj(mgmt, 91);

	/**
	 * Cisco's Field Replaceable Unit Mibs.
	 */
	final static MibObj fruControl = new MibObj(mgmt, 117);

	final static MibObj fcFeMib = new MibObj(mgmt, 289);

	/*----------------------------CiscoSys Variables-----------------------------*/
	private short[] reportOrder;

	/**
	 * Reset by startPoll, advanced by store, read by performPoll.
	 */
	private PollState pollState;

	/*--------------------------------CiscoSys Methods---------------------*/
	/**
	 * Create a new CiscoSys in memory.
	 */
	CiscoSys() {
		super('P');
		assign();
		((FieldDate) dBFields[FULLSCAN]).set(new Date(0));
		// findSpace and writeRecord are run under one lock so the space found is written before
		// another record can claim it.
		synchronized (DataStore.lock) {
			startAddress = DataStore.findSpace(type);
			DataStore.writeRecord(this);
		}
	}

	/**
	 * Constructor for initial load from the datastore file.
	 */
	CiscoSys(final RandomAccessFile file) throws IOException {
		super('P');
		assign();
		// Fields are read from the file in dBFields subscript order.
		FieldType.readFields(dBFields, file);
	}

	/**
	 * Both constructors call this before touching dBFields or subObjects.
	 */
	protected void assign() {
		dBFields = new FieldType[FIELD_COUNT];
		dBFields[FULLSCAN] = new FieldDate("Last Full Scan", new Date(0),
		    Util.displayTimestamp);
		dBFields[MAXPOWER] = new FieldInt("Max. Default Inline Power");
		dBFields[MODELTYPE] = new FieldString("Model Type", 20);
		dBFields[SERIALNUMBER] = new FieldString("Serial Number", 20);
		subObjects = new HashMap[CiscoSys.SUBOBJECT_COUNT];
		subObjects[ENTITY_MIB] = new HashMap(100, .75f);
		subObjects[PORT] = new HashMap(32, .75f);
		performFullScan = true;
		if (!configLoaded) {
			configLoaded = true;
			fullScanPeriod = 1000L * Config.getPint("SNMPFullscanPeriod", (int) (fullScanPeriod / 1000L));
		}
	}

	/**
	 * Report layout is scan date, 1-char pad, max power, 40-char pad; reportOrder is rebuilt as
	 * 0..3 on every call, so it is only valid after this runs.
	 */
	private FieldType[] buildReportFields() {
		final FieldType[] ft = new FieldType[4];
		ft[0] = dBFields[FULLSCAN];
		ft[1] = new FieldString("pad", 1);
		ft[2] = dBFields[MAXPOWER];
		ft[3] = new FieldString("pad", 40);
		reportOrder = new short[ft.length];
		for (short i = 0; i < ft.length; i++) {
			reportOrder[i] = i;
		}
		return ft;
	}

	/**
	 * On a full scan, takes model (column 14) and serial (column 12) from the first entity whose
	 * column 3 is "Chassis".
	 */
	CompareReturn compare(final DeviceFibre dev) {
		final CompareReturn cr = super.compare(dev);
		if (!performFullScan) {
			return cr;
		}
		final Integer[] v = getSet(ENTITY_MIB, true);
		EntityMib sub;
		for (int i = 0; i < v.length; i++) {
			sub = (EntityMib) getSub(ENTITY_MIB, v[i]);
			if (sub.field(3).equals("Chassis")) {
				dBFields[MODELTYPE].set(sub.field(14));
				dBFields[SERIALNUMBER].set(sub.field(12));
				dev.setField(MODELTYPE, dBFields[SERIALNUMBER].toString());
				break;
			}
		}
		return cr;
	}

	/**
	 * Entity pruning runs only when removeObsoleteControl is "yes" and this poll was a full scan.
	 */
	void deleteNotScanned() {
		super.deleteNotScanned();
		if (!"yes".equalsIgnoreCase(removeObsoleteControl)) {
			return;
		}
		if (!performFullScan) {
			return;
		}
		final Integer[] v = getSet(ENTITY_MIB, false);
		for (int i = 0; i < v.length; i++) {
			((EntityMib) getSub(ENTITY_MIB, v[i])).deleteNotScanned();
		}
		return;
	}

	/**
	 * Negative codes give fixed vendor strings or model/serial; all other codes go to the
	 * superclass.
	 */
	String field(final int field) {
		switch (field) {
		case -1:
			return "Cisco";
		case -2:
			return dBFields[MODELTYPE].toString();
		case -3:
			return dBFields[SERIALNUMBER].toString();
		case -4:
			return "cisco";
		default:
			return super.field(field);
		}
	}

	/**
	 * Returns null after logging event 27607 when the index is not stored.
	 */
	private EntityMib findEntityMib(final int index) {
		final EntityMib em = (EntityMib) subObjects[ENTITY_MIB].get(new Integer(
		    index));
		if (em == null) {
			LogEntry.add(baseEventId + 607, "Invalid EntityMib reference: " + index);
		}
		return em;
	}

	Date getLastFullScanDate() {
		return ((FieldDate) dBFields[FULLSCAN]).toDate();
	}

	byte getManufacturerType() {
		return 'C';
	}

	/**
	 * The first switch picks the MIB sequence for the state, the second sends the request; the
	 * result is always false.
	 */
	boolean performPoll(final Snmpmgr snmp) throws TelteTixException {
		MibObj[] mo = null;
		if (Config.debug(64)) {
			LogEntry.add(baseEventId + 408, "performPoll state: " + pollState);
		}
		switch (pollState) {
		case entityMibDiscovery:
		case entityMib:
			mo = EntityMib.sequence;
			break;
		case sensorDiscovery:
		case sensor:
			mo = CiscoMdsSensor.sequence;
			break;
		case sensorThresholdDiscovery:
		case sensorThreshold:
			mo = CiscoSensorThreshold.sequence;
			break;
		case portDiscovery:
		case port:
			mo = CiscoMdsPort.sequence;
		default:
			break;
		}
		switch (pollState) {
		case entityMibDiscovery:
		case sensorDiscovery:
		case sensorThresholdDiscovery:
		case portDiscovery:
			snmp.setObjCount(1);
			// Appending the current indices to the first column lets getNext return the next row
			// after the last one seen.
			snmp.setObjId(1, mo[0].getIdString() + getIndices());
			if (Config.debug(64 + 1024)) {
				LogEntry.add(baseEventId + 409, "Discovery: " + snmp.getObjId(1));
			}
			snmp.sendGetNextRequest();
			break;
		case entityMib:
		case sensor:
		case sensorThreshold:
		case port:
			// Requests every column of the sequence for the row already found by discovery.
			issue(objIds, mo, snmp, getIndices());
			break;
		case fruStart:
			snmp.setObjCount(1);
			snmp.setObjId(1, CiscoMdsFru.psGroup_seq.getIdString());
			snmp.sendGetNextRequest();
			break;
		case fru:
			snmp.setObjCount(1);
			// Continues the FRU walk from the last OID returned to store.
			snmp.setObjId(1, objId);
			snmp.sendGetNextRequest();
			break;
		default:
			LogEntry.add(baseEventId + 610, "(performPoll) Unhandled State: "
			    + pollState);
		}
		return false;
	}

	byte[] report() {
		return FieldType.reportLine("CSYA", buildReportFields(), reportOrder);
	}

	/**
	 * Writes the device header, this record, then each entity with its FRU, sensor and sensor
	 * thresholds, then each port; missing entries are skipped.
	 */
	boolean produceReport(final DeviceFibre dev, final char siteType) {
		boolean success;
		Integer[] v;
		final ReportFile rf = new ReportFile(dev, siteType);
		try {
			// /Write StartReport & name terminator
			rf.write(dev.reportBinary(siteType));
			// Write static portion of report.
			rf.setXferTypeOffset(dev.getXferTypeOffset());
			rf.write(report());
			// Nothing else static.
			v = getSet(ENTITY_MIB, true);
			for (int i = 0; i < v.length; i++) {
				final EntityMib em = (EntityMib) subObjects[ENTITY_MIB].get(v[i]);
				if (em == null) {
					continue;
				}
				rf.write(em.report());
				// Write out the FRUs...
				final CiscoMdsFru fru = em.getFru(false);
				CiscoMdsSensor sens = em.getSensor(false);
				if (fru != null) {
					rf.write(fru.report());
				}
				if (sens != null) {
					rf.write(sens.report());
					final Collection ct = sens.getThresholdCollection();
					if (ct != null) {
						CiscoSensorThreshold cst;
						for (final Iterator ci = ct.iterator(); ci.hasNext();) {
							cst = (CiscoSensorThreshold) ci.next();
							rf.write(cst.report());
						}
					}
				}
			}
			v = getSet(PORT, true);
			for (int i = 0; i < v.length; i++) {
				final CiscoMdsPort cmp = (CiscoMdsPort) subObjects[PORT].get(v[i]);
				if (cmp != null) {
					rf.write(cmp.report());
				}
			}
			success = true;
		} catch (final Exception e) {
			LogEntry.add(baseEventId + 602, "FAILED TO WRITE REPORT [" + rf + "]: " + e);
			success = false;
		}
		// Reached on success and failure alike because exceptions are caught above.
		rf.close(success);
		return success;
	}

	/**
	 * Writes this record, recurses into each entity, writes ports directly, then calls reWrite.
	 */
	public void reWriteAll() {
		DataStore.writeRecord(this);
		for (int i = 0; i < subObjects.length; i++) {
			final Integer[] v = getSet(i, false);
			for (int j = 0; j < v.length; j++) {
				switch (i) {
				case ENTITY_MIB:
					final EntityMib em = (EntityMib) subObjects[i].get(v[j]);
					em.reWriteAll();
					break;
				case PORT:
				default:
					final FibreSubObject fso = (FibreSubObject) subObjects[i].get(v[j]);
					if (fso != null) {
						DataStore.writeRecord(fso);
					}
				}
			}
		}
		reWrite();
	}

	/**
	 * Builds a throwaway instance from a null file; if that throws, a placeholder paragraph is
	 * returned. Type 0 gives the datastore layout, 1 the report layout.
	 */
	static String showLayout(final int type) {
		CiscoSys sys = null;
		try {
			sys = new CiscoSys(null);
		} catch (final Exception e) {
		}
		if (sys == null) {
			return "<p>No CiscoSys object!</p>\n";
		}
		switch (type) {
		case 0:
			return FieldType.layoutDataStore(sys.dBFields, sys.storeType(),
			    "Cisco Sys");
		case 1:
			return FieldType.layoutReport(sys.buildReportFields(), sys.reportOrder,
			    "CSYA", "Cisco Sys");
		default:
			return "<p>Bad Type: " + type + "</p>\n";
		}
	}

	/**
	 * Logs the storage address of this record and each sub-object, recursing into entities.
	 */
	void showStorage() {
		LogEntry.add(baseEventId + 201, "  " + showAddress() + " Cisco Sys");
		for (int i = 0; i < SUBOBJECT_COUNT; i++) {
			final Integer[] v = getSet(i, true);
			for (int j = 0; j < v.length; j++) {
				final FibreSubObject fso = getSub(i, v[j]);
				LogEntry.add(baseEventId + 202, "   " + fso.showAddress() + " " + fso);
				if (i == ENTITY_MIB) {
					((EntityMib) fso).showStorage();
				}
			}
		}
	}

	/**
	 * With a three-hour period and a scan two hours ago, dur is 7,200,000 ms and minutes is 60, so
	 * the scan is partial; three hours or more gives minutes of zero or less and a full scan.
	 */
	void startPoll() {
		final Date now = new Date();
		final long dur = now.getTime() - dBFields[FULLSCAN].toNumber();
		// The int cast applies to the difference before dividing, so a large gap would wrap; the
		// 24-hour check below overrides that case with -1.
		int minutes = (int) (fullScanPeriod - dur) / (1000 * 60);
		if (dur > (24L * 60L * 60L * 1000L)) {
			minutes = -1;
		}
		performFullScan = minutes <= 0;
		if (performFullScan) {
			((FieldDate) dBFields[FULLSCAN]).set(now);
			LogEntry.add(baseEventId + 105, "Perform Full Scan");
		} else {
			LogEntry.add(baseEventId + 106,
			    "Perform Partial Scan; Next Full Scan Due in " + minutes + " minutes");
			// On a partial scan, every stored entity is marked scanned before polling starts.
			final Integer[] v = getSet(ENTITY_MIB, false);
			for (int i = 0; i < v.length; i++) {
				((EntityMib) subObjects[ENTITY_MIB].get(v[i])).setScanned();
			}
		}
		// The entity table is indexed by a single number.
		setIndexLength(1);
		pollState = PollState.entityMibDiscovery;
	}

	/**
	 * Each reply is decoded into objIds and objValue, then the state decides which table takes it.
	 * Discovery states fall through to their fetch state so the discovered row is stored too.
	 */
	FibreSystemData.storeRtn store(final String objectId, final byte[] ov) {
		int i = 0;
		boolean found = false;
		EntityMib em = null;
		this.objId = objectId;
		objIds = SnmpMon.decodeIndex(objectId);
		objValue = new String(ov);
		int index, subscript;
		switch (pollState) {
		case entityMibDiscovery:
			// setIndices fails once the returned OID has left the table, which ends entity
			// polling.
			if (!setIndices(objIds)) {
				setIndexLength(1);
				pollState = PollState.sensorDiscovery;
				break;
			}
			pollState = PollState.entityMib;
		case entityMib:
			index = indices[0];
			em = (EntityMib) subObjects[ENTITY_MIB].get(new Integer(index));
			if (em == null) {
				em = new EntityMib(index, this);
				putSubObject(ENTITY_MIB, em);
			}
			// A false result means the row is finished, so the next request is discovery of the
			// following row.
			if (!em.store(objIds, objValue, indices)) {
				pollState = PollState.entityMibDiscovery;
			}
			break;
		case sensorDiscovery:
			if (!setIndices(objIds)) {
				// Thresholds are polled only on full scans and use two-part indices.
				if (performFullScan) {
					setIndexLength(2);
					pollState = PollState.sensorThresholdDiscovery;
					break;
				}
				setIndexLength(1);
				pollState = PollState.fruStart;
				break;
			}
			pollState = PollState.sensor;
		case sensor:
			em = null;
			if ((em = findEntityMib(indices[0])) != null) {
				found = em.storeSensor(objIds, objValue, indices);
			}
			if (!found) {
				pollState = PollState.sensorDiscovery;
			}
			break;
		case fruStart:
			pollState = PollState.fru;
		case fru:
			// The FRU walk ends when getNext returns an OID outside the FRU MIB.
			if (!CiscoMdsFru.mibObjects.inPath(objIds)) {
				setIndexLength(1);
				pollState = PollState.portDiscovery;
				break;
			}
			setIndices(objIds);
			index = indices[0];
			// Index 0 holds system-wide FRU values, stored straight into dBFields at the subscript
			// identify returns; a negative subscript is ignored.
			if (index == 0) {
				subscript = MibObj.identify(objIds, CiscoMdsFru.sysFruSequence, indices);
				if (subscript >= 0) {
					dBFields[subscript].set(objValue);
				}
				found = true;
			} else {
				em = null;
				if ((em = findEntityMib(index)) != null) {
					found = em.storeFru(objIds, objValue, indices);
				}
			}
			if (!found) {
				setIndexLength(1);
				pollState = PollState.portDiscovery;
			}
			break;
		case sensorThresholdDiscovery:
			if (!setIndices(objIds)) {
				setIndexLength(1);
				pollState = PollState.fruStart;
				break;
			}
			pollState = PollState.sensorThreshold;
		case sensorThreshold:
			em = null;
			if ((em = findEntityMib(indices[0])) != null) {
				found = em.storeThreshold(objIds, objValue, indices);
			}
			if (!found) {
				pollState = PollState.sensorThresholdDiscovery;
			}
			break;
		case portDiscovery:
			if (!setIndices(objIds)) {
				// Port discovery running out of rows ends the whole poll.
				return storeRtn.allDone;
			}
			pollState = PollState.port;
		case port:
			index = indices[0];
			CiscoMdsPort cmp = (CiscoMdsPort) subObjects[PORT].get(new Integer(index));
			if (cmp == null) {
				cmp = new CiscoMdsPort(index, this);
				putSubObject(PORT, cmp);
			}
			if (!cmp.store(objIds, objValue, indices)) {
				pollState = PollState.portDiscovery;
			}
			break;
		default:
			LogEntry.add(baseEventId + 601, "Invalid PollState: " + pollState);
		}
		// Any other outcome asks the caller to keep polling.
		return storeRtn.carryOn;
	}
}
