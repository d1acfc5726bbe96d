package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class provides a Java abstraction for the dbase record fields
 * of a fibre port on an Ef6000 fibre element.<p>
 * The record holds the address of the parent <code>Ef6000Sys</code>
 * record, which serves as the hookup/parent field.<p>
 *
 */
 
final class Ef6000Port extends FibreSubObject {
    private static final int errorCodeBase = 28000;
	
    // Field numbers as stored in Data Store
    static final int PARENT = 0,
		INDEX = 1,		// Used as 2nd key
		STATE = 2,		// Physical attachment
		OP_STATUS = 3,		// Operational status
		ADMIN_STATUS = 4,	// Administrative status
		CONNECTOR = 5,
		DISTANCE = 6,
		TYPE = 7,
		MEDIA = 8,
		SPEED = 9,
		FIELD_COUNT = 10;

    // REPORT_INDEX counts from 0; INDEX counts from 1
    static final int REPORT_INDEX = FIELD_COUNT,
		REPORT_COUNT = REPORT_INDEX + 1;
    
    // Fields of the report, including the REPORT_INDEX
    private static final short reportFieldIds[] = { REPORT_INDEX, STATE, OP_STATUS,
	    ADMIN_STATUS, CONNECTOR, DISTANCE, TYPE, MEDIA, SPEED};
    
    private static final String reportName = "E60P";

    static final String [] portPhyState = {
			null, "Not Installed", "Available", "Blocked",
			"Unavailable", "Link Failure", "Link Fail LOL",
			"Internal Diagnostics", "External Loop",
			"Port Fail", "SR", "LR", "Inaccessible",
			"Inactive", "Unaddressable", "Degraded",
			"Disabled", "Invalid Attach", "Segmented" };
	
    static final String [] portOpStatus = { null, "Online", "Offline",
			"Testing", "Faulty" };
	
    static final String [] portAdminStatus = { null, "Online",
			"Offline", "Testing" };
	
    static final String [] portConnector = { null, "Unknown", "lc", "mt-rj", "mu", "Internal"};
	
    static final String portType[] = { null, "Unknown", "Long Distance (LL-V)",
			"Longwave Laser (LL)", "Shortwave Laser OFC (SL)",
			"Shortwave Laser no-OFC (SN)", "Longwave Laser (LC)" };
		
    static final String portDistance[] = {"Unknown", "Long", "Intermediate",
			"Short", "Very Long" };
    static final String portMedia[] = {"Single Mode", "Multi-Mode 50",
			"Multi-Mode 62.5", "Copper"};
    static final String portSpeed[] = { "100M", "200M", "400M", "1000" };
    
    // These values describe the level of error associated with a particular value.
    static final int [] portStateReport= {4, 4, 1, 4, 4, 4, 4, 1, 1, 4, 1, 1, 2, 2, 2, 3, 2, 2, 4};
    static final int [] opStatusReport = {4, 1, 4, 4, 3};
    static final int [] adminStatusReport = {4, 1, 4, 4};
	
    // Bit masks for the bit fields
    private static byte distanceBit0 = 0x01;
    private static byte distanceBit1 = 0x10;
    private static byte distanceBit2 = 0x20;
    private static byte distanceBit3 = 0x40;
    private static byte distanceBit4 = (byte)0x80;
    
    private static byte mediaBit0 = 0x01;
    private static byte mediaBit1 = 0x04;
    private static byte mediaBit2 = 0x08;
    private static byte mediaBit3 = (byte)0x80; // Actual value is unsigned byte 0x80

    private static byte speedBit0 = 0x01;
    private static byte speedBit1 = 0x04;
    private static byte speedBit2 = 0x10;
    private static byte speedBit3 = 0x40;
    
    private static final byte [] distanceBits = { distanceBit0, distanceBit1,
    	distanceBit2, distanceBit3, distanceBit4 };

    private static final byte [] mediaBits = { mediaBit0, mediaBit1,
	mediaBit2, mediaBit3 };
    
    private static final byte [] speedBits = { speedBit0, speedBit1, speedBit2,
	speedBit3 };
    
    // Ef6000Port objects can show up under multiple ProductMIBs.
    // getPortMib() is called to retrieve the MibObj [] array
    // matching the ProductMIB.
	
    // NOTE: The MIB objects here do not include indexes; these are
    // stripped when receiving responses.

    final static MibObj e6Table = new MibObj(Ef6000Sys.e6Port, 1);
    final static MibObj e5Table = new MibObj(Ef6000Sys.e5Port, 1);
    final static MibObj e6Sequence = new MibTree(e6Table, 1);
    final static MibObj e5Sequence = new MibTree(e5Table, 1);
    
    final static MibObj [] e6Port = {
	new MibStore(e6Sequence, STATE, 2),
	new MibStore(e6Sequence, OP_STATUS, 3),
	new MibStore(e6Sequence, ADMIN_STATUS, 4),
	new MibStore(e6Sequence, CONNECTOR, 5),
	new MibStore(e6Sequence, DISTANCE, 6),
	new MibStore(e6Sequence, TYPE, 7),
	new MibStore(e6Sequence, MEDIA, 8),
	new MibStore(e6Sequence, SPEED, 9) 
    };

    final static MibObj [] e5Port = {
	new MibStore(e5Sequence, STATE, 2),
	new MibStore(e5Sequence, OP_STATUS, 3),
	new MibStore(e5Sequence, ADMIN_STATUS, 4),
	new MibStore(e5Sequence, CONNECTOR, 5),
	new MibStore(e5Sequence, DISTANCE, 6),
	new MibStore(e5Sequence, TYPE, 7),
	new MibStore(e5Sequence, MEDIA, 8),
	new MibStore(e5Sequence, SPEED, 9) 
    };

    Ef6000Port (int slot, Ef6000Sys parent) {
	super('"');
	this.parent = parent;
	// Create new Ef6000 record in data store
	synchronized (DataStore.lock) {
	    startAddress = DataStore.findSpace (type);
	    createFields();
	    ((FieldLong) dBFields[PARENT]).set(parent.getStartAddress());
	    ((FieldInt) dBFields[INDEX]).set(slot);
	    DataStore.writeRecord(this);
	}
	initFromRecord();
    }

    // Constructor reading a record from the data store file
    Ef6000Port (RandomAccessFile raf) throws IOException {
	super('"');
	parent = null;
	createFields();
	FieldType.readFields(dBFields, raf);
	initFromRecord();
    }

    private void initFromRecord() {
	// The caption shows the index counting from 0
	caption = "Port [" + (dBFields[INDEX].toNumber() - 1) + ']';
	key = new Integer(fieldNum(INDEX));
	subType = 1;		// Port Index
    }

    private void createFields() {
	dBFields = new FieldType[FIELD_COUNT];
	dBFields[PARENT] = new FieldLong("Parent EF600Sys Address");
	// Index here counts 1..n; it is shown to the user as 0..n-1
	dBFields[INDEX] = new FieldInt("Index");
	dBFields[STATE] = new FieldEnum("State", portPhyState, portStateReport);
	dBFields[OP_STATUS] = new FieldEnum("Oper. Status", portOpStatus, opStatusReport);
	dBFields[ADMIN_STATUS] = new FieldEnum("Admin. Status", portAdminStatus, adminStatusReport);
	dBFields[CONNECTOR] = new FieldByte("Connector Type");
	dBFields[DISTANCE] = new FieldBitField("Distance", distanceBits, portDistance);
	dBFields[TYPE] = new FieldEnum("Type", portType);
	dBFields[MEDIA] = new FieldBitField("Media", mediaBits, portMedia);
	dBFields[SPEED] = new FieldBitField("Speed", speedBits, portSpeed);
    }

    // Supplement with report index
    private FieldType[] buildReportFields(){
	FieldType[] fRet = new FieldType[REPORT_COUNT];
	for(int i = 0; i < FIELD_COUNT; i++) {
	    fRet[i] = dBFields[i];
	}
	fRet[REPORT_INDEX] = new FieldByte ("Report Index");

	// Compensate for Index starting at 1
	int reportIndex = (int)fRet[INDEX].toNumber() - 1;

	// Store values above 127 as signed bytes
	if (reportIndex > 127) {
	    ((FieldByte)fRet[REPORT_INDEX]).set(reportIndex - 256);
	} else {
	    ((FieldByte)fRet[REPORT_INDEX]).set(reportIndex);
	}
	return fRet;
    }
    
    // Override these methods which look up repeating index fields
    // to pick up 0-based indexes

    String field(int dbFieldIndex) {
	String value;

	if (dbFieldIndex == REPORT_INDEX) {
	    value = String.valueOf(fieldNum(dbFieldIndex));
	} else {
	    value = super.field(dbFieldIndex);
	}
	return value;
    }

    int fieldNum(int dbFieldIndex) {
	if ( dbFieldIndex == REPORT_INDEX) {
	    return super.fieldNum(INDEX) - 1;
	} else {
	    return super.fieldNum(dbFieldIndex);
	}
    }
	
    FieldView getFieldView(int dbFieldIndex) {
	FieldView fv;
	if ( dbFieldIndex == REPORT_INDEX) {
	    fv = super.getFieldView(INDEX);
	    fv.value = field(dbFieldIndex);
	} else {
	    fv = super.getFieldView(dbFieldIndex);
	}
	return fv;
    }


    
    // Returns the MibObj array matching the ProductMIB
    static MibObj [] getPortMib(int productMib) {
	switch (productMib) {
			case 1:
				return e5Port;
			case 2:
				return e6Port;
			default:
				LogEntry.add(errorCodeBase + 611, "INVALID ProductMIB: " + productMib);
				return e6Port;
		}
    }

    static MibObj getPortSeq(int productMib) {
	switch (productMib) {
			case 1:
				return e5Sequence;
			case 2:
				return e6Sequence;
			default:
				LogEntry.add(errorCodeBase + 611, "INVALID ProductMIB: " + productMib);
				return e6Sequence;
		}
    }
    
    void hookUp() {
		parent = (Ef6000Sys) DataStore.getSpecific(dBFields[PARENT].toNumber());
		parent.putSubObject(subType, this);
    }
    
    // Optimize report by skipping ports with neither State nor Type
    boolean isValid() {
		if(dBFields[STATE].toNumber() == 0 &&
		   dBFields[TYPE].toNumber() == 0) {
			return false;
		} else {
		    return true;
		}
    }
    
    byte [] report() {
	if (isValid()) {
	    return FieldType.reportLine(reportName, buildReportFields(),
					reportFieldIds);
	} else {
	    return null;
	}
    }
    
    /**
       showLayout returns an HTML page showing the field names and types
       stored in this class.  Its in a static method, unlike other data
       accessor methods, so that it can display fields without using them.
       It takes some runtime penalty to construct the port object,
       but this is only done when the page is wanted.
       @param type 0 shows the data store layout, 1 the report layout.
       @return a string containing an HTML page to add to the response
    */
    static String showLayout(int type) {
	Ef6000Port fPort = null;
		
	try {
	    fPort = new Ef6000Port( (RandomAccessFile)null);
	} catch (Exception e) {	
	}

	if (fPort == null) {
	    return "<p>No Ef6000Port object!</p>\n";
	} else {
		switch (type) {
			case 0:
				return FieldType.layoutDataStore(fPort.dBFields, fPort.storeType(),"McData Ef6000 Port");
			case 1:
				return FieldType.layoutReport(fPort.buildReportFields(),
						reportFieldIds, reportName, "McData Ef6000 Port");
			default :
				return "<p>Bad Type: " + type + "</p>\n";
		}
	}
    }

    /**
       Store a retrieved OID value in this port object.

       @param objId contained the full OID retrieved.  The OID without
          index values is identified with the table containing this
          port's field.

       @param value the value returned by this OID as a string.
       @param productMib to reference the OidList within a PortType
       @return true if this field is the end of a table entry and this
          Port is now about to be added to the data store.

    */
    boolean store(int[] objId, String value, int productMib) {
	objId[objId.length - 1] = 0;		// Strip off first index
	int id = MibObj.identify(objId, getPortMib(productMib));
	if (id >= 0) {
	    scanned = true;
	    dBFields[id].set(value);		
	    return id == SPEED;			// To write this port
	} else {
	    if (Config.debug(64)) {
		LogEntry.add(errorCodeBase + 612,
		    "Ef6000Port: ILLEGAL ObjId: " + SnmpMon.pathToString(objId));
	    }
	    return false;
	}
    }

    public String toString() {
	return "EF6000 PORT Index[" + (dBFields[INDEX].toNumber() - 1) + "]";
    }
}
