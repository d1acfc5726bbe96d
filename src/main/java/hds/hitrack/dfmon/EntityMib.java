/*
 * Holds one row of the SNMP entity physical table for a CiscoSys parent as a DataStore record of
 * 16 fields. store() fills the fields from walked MIB paths, and an optional CiscoMdsFru and
 * CiscoMdsSensor child are created on demand from the same INDEX. compare, delete, reWriteAll,
 * showStorage and deleteNotScanned each pass on to whichever children exist. Records read back
 * from the DataStore need hookUp() to reattach to their parent.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class EntityMib extends FibreSubObject {

	private static final int logCodeBase = 90000;


	static final int PARENT				= 0;
	static final int PARNR				= 1;
	static final int INDEX				= 2;
	static final int CLASS				= 3;
	static final int ISFRU				= 4;
	static final int STATUS				= 5;
	static final int REL_POSITION		= 6;
	static final int DESCRIPTION		= 7;
	static final int NAME				= 8;
	static final int HARDWARE_REV		= 9;
	static final int FIRMWARE_REV		= 10;
	static final int SOFTWARE_REV		= 11;
	static final int SERIAL_NUMBER		= 12;
	static final int MFG_NAME			= 13;
	static final int MODEL_NAME			= 14;
	static final int ASSET_ID			= 15;

	static final int FIELD_COUNT		= 16;
	/**
	 * PADTO80 equals FIELD_COUNT, so it names the one extra slot that reportFields() adds after
	 * the stored fields.
	 */
	static final int PADTO80			= 16;
	static final int REPORT_COUNT		= 17;

	private static final String reportTag = "CEMA";
	static final String chassisName			= "Chassis";

	/**
	 * The report lists columns in this order, not in field order, with the pad column placed after
	 * STATUS.
	 */
	private static final short[] reportColumns = {
		INDEX,PARNR,REL_POSITION,
		CLASS,ISFRU,STATUS,
		PADTO80,
		DESCRIPTION,NAME,HARDWARE_REV,FIRMWARE_REV,SOFTWARE_REV,
		SERIAL_NUMBER,MFG_NAME,MODEL_NAME,ASSET_ID };

	private static final String classLabels[]	= {null,"Other","Unknown","Chassis",
														"Backplane","Container","Power Supply",
														"Fan","Sensor","Module","Port","Stack"};

	private static final String fruLabels[]		= { null,"no","yes" };
	private static final String statusLabels[]	= {null,"Unknown","Up","Down"};
	static final int[] enumStateReport = {2,2,1,3};


	static final MibObj entityMib = new MibObj(MibObj.mib2,47);
	static final MibObj entityObjects = new MibTree(entityMib,1);
	static final MibObj physical = new MibTree(entityObjects,1);
	static final MibObj phyTable = new MibObj(physical,1);
	static final MibObj phySequence = new MibTree(phyTable,1);

	/**
	 * Each MibStore maps a table column to a field. store() treats a match on the last entry as
	 * the end of one entity's data.
	 */
	static final MibObj[] sequence = {
			new MibStore(phySequence,2,7,2),
			new MibStore(phySequence,4,1,2),
			new MibStore(phySequence,5,3,2),
			new MibStore(phySequence,6,6,2),
			new MibStore(phySequence,7,8,2),
			new MibStore(phySequence,8,9,2),
			new MibStore(phySequence,9,10,2),
			new MibStore(phySequence,10,11,2),
			new MibStore(phySequence,11,12,2),
			new MibStore(phySequence,12,13,2),
			new MibStore(phySequence,13,14,2),
			new MibStore(phySequence,15,15,2),
			new MibStore(phySequence,16,4,2),
			new MibStore(CiscoMdsFru.physicalSeq,1,5) };

	private CiscoMdsSensor sensor;
	private CiscoMdsFru fru;




	/**
	 * Under DataStore.lock, space is reserved before the fields exist, PARENT and INDEX are set,
	 * and the record is written. The address and the key values are therefore stored before
	 * another thread can claim the space.
	 */
	EntityMib(int key, CiscoSys parent) {
		super('R');

		this.parent = parent;

		synchronized (DataStore.lock) {
			startAddress = DataStore.findSpace(type);
			defineFields();
			((FieldLong) dBFields[PARENT]).set(this.parent.getStartAddress());
			((FieldInt) dBFields[INDEX]).set(key);
			DataStore.writeRecord(this);
		}

		resetState();
	}




	/**********************************************************************\
	*
	*		Construct object from last instance written to DataStore.
	*
	\**********************************************************************/
	EntityMib(RandomAccessFile bufRdr) throws IOException {
		super('R');

		defineFields();

		FieldType.readFields(dBFields, bufRdr);

		resetState();
	}






	/**
	 * Drops both children and derives caption and key from INDEX, so INDEX must already be filled
	 * in, by the constructor or by readFields.
	 */
	private void resetState() {
		sensor = null;
		fru = null;

		caption = "Entity ["+field(INDEX)+']';
		key = new Integer(field(INDEX));
		subType = 0;
	}



	private void defineFields() {
		dBFields									= new FieldType[FIELD_COUNT];
		dBFields[PARENT]						= new FieldLong("Parent DataStore Address");
		dBFields[PARNR]						= new FieldInt("Parent Number");
		dBFields[INDEX]						= new FieldInt("Index");
		dBFields[CLASS]						= new FieldEnum("Class",classLabels);
		dBFields[ISFRU]						= new FieldEnum("Is FRU",fruLabels);
		dBFields[STATUS]						= new FieldEnum("Status",statusLabels,enumStateReport);
		dBFields[REL_POSITION]				= new FieldInt("Relative Position");
		dBFields[DESCRIPTION]				= new FieldString("Description",40);
		dBFields[NAME]							= new FieldString("Name",40);
		dBFields[HARDWARE_REV]				= new FieldString("Hardware Revision",40);
		dBFields[FIRMWARE_REV]				= new FieldString("Firmware Revision",40);
		dBFields[SOFTWARE_REV]				= new FieldString("Software Revision",40);
		dBFields[SERIAL_NUMBER]				= new FieldString("Serial Number",40);
		dBFields[MFG_NAME]					= new FieldString("Manufacturer",40);
		dBFields[MODEL_NAME]					= new FieldString("Model Name",40);
		dBFields[ASSET_ID]					= new FieldString("Asset Id.",40);
	}



	/**
	 * Copies the 16 stored fields into a 17-slot array and fills the last slot with a 61-character
	 * pad string that is used only in reports.
	 */
	private FieldType[] reportFields() {
		FieldType[] rf = new FieldType[REPORT_COUNT];
		for (int i=0; i<FIELD_COUNT; i++)
			rf[i] = dBFields[i];

		rf[PADTO80] = new FieldString("pad",61);

		return rf;
	}



	void compare(CompareReturn cr) {
		super.compare(cr);
		if (sensor != null)
			sensor.compare(cr);
	}



	void delete() {
		if (fru != null)
			fru.delete();
		if (sensor != null)
			sensor.delete();
		super.delete();
	}



	void deleteFru() {
		fru = null;
	}



	void deleteSensor() {
		sensor = null;
	}


	/**
	 * A child whose resetScanned() returns false is deleted, and this record is rewritten. A
	 * sensor that was scanned passes the same check on to its own contents.
	 */
	void deleteNotScanned() {
		boolean saveUs = false;

		if (fru != null && !fru.resetScanned()) {
			LogEntry.add(EntityMib.logCodeBase+103, "Delete "+fru+": Not Scanned");
			fru.delete();
			saveUs = true;
		}

		if (sensor != null) {
			if (!sensor.resetScanned()) {
				LogEntry.add(EntityMib.logCodeBase+103, "Delete "+sensor+": Not Scanned");
				sensor.delete();
				saveUs = true;
			}
			else
				sensor.deleteNotScanned();
		}

		if (saveUs)
			DataStore.writeRecord(this);
	}



	/**
	 * With create false this may return null. With create true an existing fru is reused, so at
	 * most one fru is kept.
	 */
	CiscoMdsFru getFru(boolean create) {
		if (!create)
			return fru;
		else if (fru != null)
			return fru;

		fru = new CiscoMdsFru(fieldNum(INDEX),this);
		return fru;
	}



	CiscoMdsSensor getSensor(boolean create) {
		if (!create)
			return sensor;
		else if (sensor != null)
			return sensor;

		sensor = new CiscoMdsSensor(fieldNum(INDEX),this);
		return sensor;
	}



	/**
	 * Resolves the stored PARENT address back to the CiscoSys object and registers this entity
	 * under subType 0.
	 */
	void hookUp() {
		parent = (CiscoSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
		parent.putSubObject(subType,this);
	}



	byte[] report() {
		return FieldType.reportLine(EntityMib.reportTag,reportFields(),reportColumns);
	}



	void reWriteAll() {
		DataStore.writeRecord(this);
		if (sensor != null)
			sensor.reWriteAll();
		if (fru != null)
			DataStore.writeRecord(fru);
	}



	void setFru(CiscoMdsFru fru) {
		this.fru = fru;
	}



	void setSensor(CiscoMdsSensor sensor) {
		this.sensor = sensor;
	}



	void setScanned() {
		scanned = true;
	}



	/**
	 * Builds a blank instance only to describe its layout. Type 0 gives the DataStore layout, 1
	 * gives the report layout, and anything else gives an error paragraph. Any exception while
	 * building leaves cem null, which returns the "No EntityMib object" text.
	 */
	static String showLayout(int type) {

		EntityMib cem = null;
		try {
			cem = new EntityMib(null);
		} catch (Exception e) { }

		if (cem == null)
			return "<p>No EntityMib object!</p>\n";

		switch (type) {
			case 0:
				return FieldType.layoutDataStore(cem.dBFields, cem.storeType(), "Entity MIB");
			case 1:
				return FieldType.layoutReport(cem.dBFields, reportColumns, EntityMib.reportTag, "Entity MIB");
			default:
				return "<p>Bad Type: "+type+"</p>\n";
		}
	}



	void showStorage() {
		if (fru != null)
			LogEntry.add(202, "      "+fru.showAddress()+" "+fru);
		if (sensor != null)
			sensor.showStorage();
	}



	/**
	 * Returns false for a path that matches no sequence entry, and also after storing the field of
	 * the last entry. Any other matched field is stored, marks the entity scanned and returns
	 * true.
	 */
	boolean store(int[] path, String data, int[] state) {

		int fn = MibObj.identify(path,sequence,state);
		if (fn < 0) {
			if (Config.debug(64)) LogEntry.add(EntityMib.logCodeBase+401, "Invalid Object: "+SnmpMon.pathToString(path));
			return false;
		}
		dBFields[fn].set(data);
		scanned = true;
		return (fn != sequence[sequence.length-1].getFieldId());
	}



	/**
	 * Creates the fru lazily, keyed by this entity's INDEX, so fru data may arrive before any
	 * explicit getFru call.
	 */
	boolean storeFru(int[] path, String data, int[] state) {
		if (fru == null)
			fru = new CiscoMdsFru((int) dBFields[INDEX].toNumber(),this);
		return fru.store(path,data,state);
	}



	boolean storeSensor(int[] path, String data, int[] state) {
		if (sensor == null)
			sensor = new CiscoMdsSensor((int) dBFields[INDEX].toNumber(),this);
		return sensor.store(path,data,state);
	}



	/**
	 * Threshold data with no sensor is logged and discarded. It still returns true.
	 */
	boolean storeThreshold(int[] path, String data, int[] state) {
		if (sensor != null)
			return sensor.storeThreshold(path,data,state);

		// Sensor Extension without Sensor
		LogEntry.add(EntityMib.logCodeBase+602, "NO SENSOR OBJECT: "+SnmpMon.pathToString(path));
		return true;
	}



	public String toString() {
		return "EntityMib[" + dBFields[INDEX] + "] = " + dBFields[DESCRIPTION];
	}

}
