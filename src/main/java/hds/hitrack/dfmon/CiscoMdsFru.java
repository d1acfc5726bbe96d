/*
 * Represents one Cisco MDS field-replaceable unit (power supply, module and fan tray status) as a
 * persistent 'Q' record linked to a parent EntityMib. SNMP values are matched against the
 * `sequence` OID table by `store`, which fills typed fields and sets the scanned flag. Records are
 * created and written under `DataStore.lock`, or read back from a file; in the second case
 * `hookUp` must later resolve the parent from its stored address. Reports add two fields taken
 * from the parent objects to the stored ones, and `showLayout` describes both the record layout
 * and the report layout.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class CiscoMdsFru extends FibreSubObject {
	/**
	 * Log codes used here are offsets from this base: 27020 for an unresolved parent and 27021 for
	 * a missing system object.
	 */
	private static final int  logCodeBase = 27000;
	//data stored
	static final int POWER_REDUNDANCY = 0;
	static final int FRU_POWERADMINSTATUS = 1;
	static final int FRU_POWEROPERSTATUS = 2;
	static final int FRU_CURRENT = 3;
	static final int FANTRAY_OPERSTATUS = 4;
	static final int TOTAL_AVAILABLECURRENT = 5;
	static final int TOTAL_DRAWNCURRENT = 6;
	static final int FRU_TOTALINLINE_CURRENT = 7;
	static final int FRU_DRAWNINLINE_CURRENT = 8;
	static final int TOTAL_SYSTEMCURRENT = 9;
	static final int DRAWN_SYSTEMCURRENT = 10;
	static final int INDEX = 11;
	static final int MODULE_ADMINSTATUS = 12;
	static final int MODULE_OPERSTATUS = 13;
	static final int MODULE_RESETREASON = 14;
	static final int MODULE_LASTCHANGE = 15;
	static final int MODULE_LASTCLEARCONFIG = 16;
	static final int MODULE_RESETDESCRIPTION = 17;
	static final int PARENT_ENTITYMIB = 18;
	static final int POWER_UNITS = 19;
	/**
	 * Sizes the persisted field array, so only indices 0 to 19 are read, written, and reachable
	 * through `field` and `fieldNum`.
	 */
	static final int FIELD_COUNT = 20;
	// (Additional field used for reporting)
	static final int PHYSICAL_STATUS = 21;
	/**
	 * Together with `PHYSICAL_STATUS`, exists only in the array built by `reportFields`, whose
	 * size is `REPORT_COUNT`.
	 */
	static final int MAX_DEFAULTINLINEPOWER = 22;
	//Report size
	static final int REPORT_COUNT = 23;
	//data sizes
	static final int DATE_LENGTH = 20;
	/**
	 * Fixed widths passed to the `FieldString` fields for power units and reset description.
	 */
	static final int POWERUNITS_LENGTH = 30;
	static final int MODULERESET_LENGTH = 40;
	/**
	 * Column order of the report line; the two module timestamps and the parent address are stored
	 * but not reported.
	 */
	private static final short reportFieldOrder [] = {
		INDEX,  
		POWER_REDUNDANCY,
		POWER_UNITS,
		TOTAL_AVAILABLECURRENT,
		TOTAL_DRAWNCURRENT,
		FRU_POWERADMINSTATUS,
		FRU_POWEROPERSTATUS,
		FRU_CURRENT,
		MAX_DEFAULTINLINEPOWER,
		TOTAL_SYSTEMCURRENT,
		DRAWN_SYSTEMCURRENT,
		FRU_TOTALINLINE_CURRENT,
		FRU_DRAWNINLINE_CURRENT,
		MODULE_ADMINSTATUS,
		MODULE_OPERSTATUS,
		MODULE_RESETREASON,
		FANTRAY_OPERSTATUS,
		MODULE_RESETDESCRIPTION,
		PHYSICAL_STATUS
	};
	/**
	 * Label arrays are indexed by the raw SNMP enumeration value shown in each trailing comment,
	 * so slot 0 is a placeholder; for example, a power redundancy value of 2 maps to "Redundant".
	 */
	private static final String  powerRedundancyLabels[] = {
		null,
		"Not Supported",	// .1
		"Redundant",		// .2
		"Combined"			// .3
	};
	private static final String  powerAdminLabels[]  =   {
		null,
		"On",			// .1
		"Off",			// .2
		"Inline Auto",	// .3
		"Inline On"		// .4
	};
	private static final String  powerOperLabels[]  =   {
		null,
		"Off Env Other",	// 1 .1
		"On",				// 2 .2
		"Off Admin",		// 3 .3
		"Off Denied",		// 4 .4
		"Off Env Power",	// 5 .5
		"Off Env Temp",		// 6 .6
		"Off Env Fan",		// 7 .7
		"Failed",			// 8 .8
		"On, But Fan Failed"// 9 .9
	};
	private static final String  moduleAdminLabels[] = {
		null,
		"Enabled",			// .1
		"Disabled",			// .2
		"Reset",			// .3
		"Out Of Service Admin" // .4
	};
	private static final String  moduleOperLabels[] = {
		null,
		"Unknown",			// .1
		"Ok",				// .2
		"Disabled",			// .3
		"Ok But Diag Failed", // .4
		"Boot",				// .5
		"Self Test",		// .6
		"Failed",			// .7
		"Missing",			// .8
		"Mismatch With Parent", // .9
		"Mismatch Config",	// .10
		"Diag Failed",		// .11
		"Dormant",			// .12
		"Out Of Service Admin", // .13
		"Out Of Service Env Temp", // .14
		"Powered Down",		// .15
		"Powered Up",		// .16
		"Power Denied",		// .17
		"Power Cycled",		// .18
		"OK, But Power Over Warning", // .19
		"OK, But Power Over Critical" // .20
	};
	/**
	 * Unlike the other label arrays, slot 0 holds "-" rather than null, so a reset reason of 0
	 * still has a printable label.
	 */
	private static final String  moduleResetLabels[] = {
		"-",	// 0  -------------
		"Unknown",	// .1
		"Power Up", // .2
		"Parity Error", // .3
		"Clear Config Reset", // .4
		"Manual Reset", // .5
		"WatchDog Timeout Reset", // .6
		"Resource Overflow Reset", // .7
		"Missing Task Reset", 	// .8
		"Low Voltage Reset",	// .9
		"Controller Reset",		// .10
		"System Reset",			// .11
		"Switchover Reset",		// .12
		"Upgrade Reset",		// .13
		"Downgrade Reset",		// .14
		"Cache Error Reset",	// .15
		"Device Driver Reset",	// .16
		"Software Exception Reset", // .17
		"Restore Config Reset",		// .18
		"Abort Rev Reset",			// .19
		"Burn Boot Reset",			// .20
		"Standby Cd Healthier Reset", // .21
		"Non Native Config Clear Reset", // .22
		"Memory Protection Error Reset"	// .23
	};
	private static final String  fanTrayOperLabels[] = {
		null,
		"Unknown",	// .1
		"Up",	 	// .2
		"Down"		// .3
	};
	//Reporting status stamps
	static final int reportPowerOperType[] = {
		2,
		2,
		1,
		4,
		2,
		3,
		3,
		3,
		3,
		2
	};
	/**
	 * Holds one stamp per `moduleOperLabels` entry (21 of each) and is paired with that array in
	 * `initFields`; the 10-entry power array above matches `powerOperLabels` in the same way, so a
	 * label added to either list needs a stamp added too.
	 */
	static final int reportModuleOperType[] = {
		2,
		4,
		1,
		2,
		2,
		4,
		4,
		3,
		2,
		2,
		4,
		3,
		4,
		4,
		3,
		4,
		1,
		2,
		4,
		2,
		2
	};
	/**
	 * Builds the OID hierarchy under `CiscoSys.fruControl`, with power at .1, module at .2, fan at
	 * .4 and physical at .5 of this node.
	 */
	static final MibObj mibObjects = new MibTree(CiscoSys.fruControl, 1);
	static final MibObj fruPower = new MibTree(mibObjects, 1);
	static final MibObj module = new MibObj(mibObjects, 2);
	static final MibObj fan = new MibObj(mibObjects, 4);
	static final MibObj physical = new MibObj(mibObjects, 5);
	static final MibObj ps_group = new MibObj(fruPower, 1);
	static final MibObj ps_status = new MibObj(fruPower, 2);
	static final MibObj ps_value = new MibObj(fruPower, 4);
	static final MibObj psGroup_seq = new MibTree(ps_group, 1);
	static final MibObj psStatus_seq = new MibTree(ps_status, 1);
	static final MibObj psValue_seq = new MibTree(ps_value, 1);
	static final MibObj moduleTable = new MibObj(module, 1);
	static final MibObj moduleSeq = new MibTree(moduleTable, 1);
	static final MibObj fanTray_table = new MibObj(fan, 1);
	static final MibObj fanTray_seq = new MibObj(fanTray_table, 1);
	static final MibObj physicalTable = new MibObj(physical,1);
	static final MibObj physicalSeq = new MibObj(physicalTable, 1);
	/**
	 * Maps each column under a table entry node to the field index it fills; `store` relies on the
	 * fan tray status being the last entry.
	 */
	static final  MibObj sequence [] = {
		new MibStore(psGroup_seq, 1, POWER_REDUNDANCY),
		new MibStore(psGroup_seq, 2, POWER_UNITS),
		new MibStore(psGroup_seq, 3, TOTAL_AVAILABLECURRENT),
		new MibStore(psGroup_seq, 4, TOTAL_DRAWNCURRENT),
		new MibStore(psStatus_seq, 1, FRU_POWERADMINSTATUS),
		new MibStore(psStatus_seq, 2, FRU_POWEROPERSTATUS),
		new MibStore(psStatus_seq, 3, FRU_CURRENT),
		new MibStore(psValue_seq, 1, TOTAL_SYSTEMCURRENT),
		new MibStore(psValue_seq, 2, DRAWN_SYSTEMCURRENT),
		new MibStore(psValue_seq, 3, FRU_TOTALINLINE_CURRENT),
		new MibStore(psValue_seq, 4, FRU_DRAWNINLINE_CURRENT),
		new MibStore(moduleSeq, 1, MODULE_ADMINSTATUS),
		new MibStore(moduleSeq, 2, MODULE_OPERSTATUS),
		new MibStore(moduleSeq, 3, MODULE_RESETREASON),
		new MibStore(moduleSeq, 4, MODULE_LASTCHANGE),
		new MibStore(moduleSeq, 5, MODULE_LASTCLEARCONFIG),
		new MibStore(moduleSeq, 6, MODULE_RESETDESCRIPTION),
		new MibStore(fanTray_seq, 1, FANTRAY_OPERSTATUS)
	};
	/**
	 * Null for a record read from a file until `hookUp` resolves it.
	 */
	private EntityMib entityMib;
	/**
	 * Sets the parent address and index before writing, because `writeRecord` persists the current
	 * field values at the slot just found.
	 */
	CiscoMdsFru(int index, EntityMib mib) {
		super('Q');
		entityMib = mib;
		initFields();
		((FieldLong)dBFields[PARENT_ENTITYMIB]).set(entityMib.getStartAddress());
		((FieldInt)dBFields[INDEX]).set(index);
		// Holding the lock across both calls keeps another writer from claiming the same free slot
		// between the search and the write.
		synchronized(DataStore.lock) {
			startAddress = DataStore.findSpace(type);
			DataStore.writeRecord(this);
		}
	}
	/**
	 * Leaves `entityMib` null, so `hookUp` must run before `delete` or `reportFields` can reach
	 * the parent.
	 */
	CiscoMdsFru(RandomAccessFile f) throws IOException {
		super('Q');
		initFields();
		FieldType.readFields(dBFields, f);
	}
	/**
	 * Every index below `FIELD_COUNT` gets a field, so `readFields` and `writeFields` always see a
	 * full array.
	 */
	private void initFields() {
		dBFields = new FieldType[FIELD_COUNT];
		dBFields[POWER_REDUNDANCY] = new FieldEnum("Power Redundancy Mode", powerRedundancyLabels);
		dBFields[FRU_POWERADMINSTATUS] = new FieldEnum("FRU Power Admin. Status", powerAdminLabels);
		dBFields[FRU_POWEROPERSTATUS] = new FieldEnum("FRU Power Oper. Status", powerOperLabels,
			reportPowerOperType);
		dBFields[MODULE_ADMINSTATUS] = new FieldEnum("Module Admin. Status", moduleAdminLabels);
		dBFields[MODULE_OPERSTATUS] = new FieldEnum("Module Oper. Status", moduleOperLabels,
			reportModuleOperType);
		dBFields[MODULE_RESETREASON] = new FieldEnum("Module Reset Reason", moduleResetLabels);
		dBFields[FANTRAY_OPERSTATUS] = new FieldEnum("Fan Tray Oper. Status", fanTrayOperLabels);
		dBFields[TOTAL_AVAILABLECURRENT] = new FieldInt("Total Available Current");
		dBFields[TOTAL_DRAWNCURRENT] = new FieldInt("Total Drawn Current");
		dBFields[FRU_TOTALINLINE_CURRENT] = new FieldInt("FRU Total Inline Current");
		dBFields[FRU_DRAWNINLINE_CURRENT] = new FieldInt("FRU Drawn Inline Current");
		dBFields[FRU_CURRENT] = new FieldInt("FRU Current");
		dBFields[INDEX] = new FieldInt("Index");
		dBFields[TOTAL_SYSTEMCURRENT] = new FieldInt("Total System Current");
		dBFields[DRAWN_SYSTEMCURRENT] = new FieldInt("Drawn System Current");
		dBFields[MODULE_LASTCHANGE] = new FieldLong("Module Status Last Change Time");
		dBFields[MODULE_LASTCLEARCONFIG] = new FieldLong("Module Last Clear Config Time");
		dBFields[PARENT_ENTITYMIB] = new FieldLong("Parent EntityMIB Address");
		dBFields[POWER_UNITS] = new FieldString("Power Units", POWERUNITS_LENGTH);
		dBFields[MODULE_RESETDESCRIPTION] = new FieldString("Reset Description", MODULERESET_LENGTH);
	}
	/**
	 * Shares the stored field objects rather than copying them, then adds the two report-only
	 * fields taken from the parent EntityMib and its parent system.
	 */
	private FieldType []reportFields() {
		int i;
		FieldType []ret = new FieldType[REPORT_COUNT];
		for(i = 0; i < FIELD_COUNT; i++)
			ret[i] = dBFields[i];
		ret[MAX_DEFAULTINLINEPOWER] = new FieldInt("Max. Default Inline Power");
		ret[PHYSICAL_STATUS] = new FieldByte("Physical Status");
		FibreSystemData sys = null;
		if(entityMib != null)
			sys = entityMib.getParent();
		// Without a system object, both extra fields keep their initial values; the log text also
		// records whether `entityMib` itself was null.
		if(sys == null) {
			LogEntry.add(logCodeBase+21, "Null System Object!"+((entityMib == null) ?
				"  And Null EntityMib Parent" : ""));
		} else {
			((FieldInt)ret[MAX_DEFAULTINLINEPOWER]).set(sys.fieldNum(1));
			((FieldByte)ret[PHYSICAL_STATUS]).set(entityMib.fieldNum(5));
		}
		return ret;
	}
	// DataStoreEntry methods
	public void compare(CompareReturn out) {
	}
	/**
	 * Writes the fields in array order, the same order in which the file constructor reads them
	 * back.
	 */
	void dataStoreWrite(RandomAccessFile f) throws IOException {
		FieldType.writeFields(dBFields, f);
	}
	/**
	 * Removes this record and then clears the back-link held by the parent EntityMib.
	 */
	void delete() {
		deleteDirect();
		if(entityMib != null)
			entityMib.deleteFru();
	}
	public DataStoreEntry getDataStoreEntry() {
		return this;
	}
	/**
	 * Keys the record by its unit index.
	 */
	public Integer getKey() {
		return new Integer((int)dBFields[INDEX].toNumber());
	}
	/**
	 * Rejects an index outside the stored range with "NO FIELD: f", so report-only indices 21 and
	 * 22 are not reachable here.
	 */
	String field(int f) {
		if(f < 0 || f >= FIELD_COUNT)
			return "NO FIELD: "+f;
		if(dBFields[f] == null)
			return "NULL: "+f;
		return dBFields[f].toString();
	}
	/**
	 * Sentinels: -2 for an index outside the stored range and -1 for an unset field; otherwise the
	 * field value is truncated to int.
	 */
	int fieldNum(int f) {
		if(f < 0 || f >= FIELD_COUNT)
			return -2;
		if(dBFields[f] == null)
			return -1;
		return (int)dBFields[f].toNumber();
	}
	/**
	 * Resolves the parent from the address saved at creation; on success it registers this object
	 * so the parent can reach its FRU.
	 */
	void hookUp() {
		long addr = dBFields[PARENT_ENTITYMIB].toNumber();
		entityMib = (EntityMib)DataStore.getSpecific(addr);
		if(entityMib == null) {
			// The address is logged as 8 hex digits.
			LogEntry.add(logCodeBase+20, "Null EntityMib object: 0x"+Util.fmtHexValue(addr, 8));
		} else
			entityMib.setFru(this);
	}
	byte[] report() {
		return FieldType.reportLine("CFRA", reportFields(), reportFieldOrder);
	}
	/**
	 * Reads and clears in one step, so each scan pass sees only whether `store` filled a value
	 * since the last call.
	 */
	public boolean resetScanned() {
		boolean ret = scanned;
		scanned = false;
		return ret;
	}
	static String showLayout(int type) {
		CiscoMdsFru f = null;
		// Builds a throwaway instance through the file constructor with no file; if that throws,
		// `f` stays null and the message below is returned.
		try { 
			f = new CiscoMdsFru(null); 
		} catch(Exception ex) { }
		if(f == null)
			return "<p>No CiscoMdsFru object!</p>\n";
		switch(type) {
			case 0:
				return FieldType.layoutDataStore(f.dBFields, f.storeType(), "Cisco MDS FRU");
			case 1:
				// The throwaway instance has no EntityMib, so building the report fields here also
				// writes the 27021 log entry.
				return FieldType.layoutReport(f.reportFields(), reportFieldOrder, "CFRA", "Cisco MDS FRU");
			default:
				return "<p>Bad Type: "+type+"</p>\n";
		}
	}
	// SNMP
	boolean store(int[]varB, String v, int base[]) {
		// `identify` returns the matched field index, or a negative value for an OID outside the
		// table; unmatched varbinds are skipped and still return true.
		int i = MibObj.identify(varB, sequence, base);
		if(i < 0)
			return true;
		dBFields[i].set(v);
		scanned = true;
		// Returns false only once the fan tray status (field 4) has been stored; for example, a
		// match on column 2 of the power status entry sets field 2 and returns true.
		return i != sequence[sequence.length-1].getFieldId();
	}
	/**
	 * A separate one-entry table that maps column 3 under the power node to the power admin status
	 * field.
	 */
	static final MibObj[] sysFruSequence = {
		new MibStore(fruPower, 3, FRU_POWERADMINSTATUS),
	};
	/**
	 * Produces text of the form "Cisco FRU [" followed by the index field's text and a closing
	 * bracket.
	 */
	public String toString() {
		StringBuffer b = new StringBuffer("Cisco FRU [");
		b.append(dBFields[INDEX]);
		b.append(']');
		return b.toString();
	}
}
