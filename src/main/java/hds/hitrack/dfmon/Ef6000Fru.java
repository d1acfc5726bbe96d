package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class provides a Java abstraction for a Fibre Element field
 * replaceable unit (FRU). It keeps a pointer to the parent Ef6000Sys.
 *
 */

final class Ef6000Fru extends FibreSubObject{
    private static final int errorCodeBase = 28000;

    // Field numbers as stored in Data Store
    static final int PARENT = 0,
		INDEX = 1,		// Used as 2nd key
		CODE = 2,		
    	POSITION = 3,
	STATUS = 4,
	PART_NUMBER = 5,
	SERIAL_NUMBER = 6,
	POWERON_TIME = 7,
	TEST_DATE = 8,
	FIELD_COUNT = 9;

    //  The FRU index is a MIB Int encoded as follows:
    //  bits 16-19 hold the MIB code, bits 8-15 the FRU type code,
    //  the low order byte is the instance or position within switch.

    static final int MIBMASK = 0x000F0000,
        MIBSHIFT = 16,
        TYPEMASK = 0x0000ff00,
        TYPESHIFT = 8,
        INSTMASK = 0x000000ff;


    // List of fields to save in the Snmp Report.
    private static final short reportFieldIds[] = { CODE, POSITION, STATUS,
	PART_NUMBER, SERIAL_NUMBER };

    private static final String reportName = "E60F";

    // Default FRU type names
    private static final String[] fruTypeNames = {
	null,
	"Backplane",
	"CPU",
	"Serial Crossbar",
	"Center Fan",
	"Fan",
	"Power Supply",
	"Reserved(Not Used)",
	"Longwave, Single-Mode, LC connector, 1 Gig",
	"Shortwave, Multi-Mode, LC Connector, 1 Gig",
	"Mixed, LC Connector, 1 Gig",
	"SFO Pluggable, 1 Gig",
	"SFO Pluggable, 2 Gig",
	"Longwave, Single-Mode, MT-RJ Connector, 1 Gig",
	"Shortwave, Multi-Mode, MT-RJ Connector, 1 Gig",
	"Mixed, MT-RJ Connector, 1 Gig",
	"F-Port, Internal, 1 Gig",
	"XPM Port Module, 10 Gig",
	"IPM Port Module",
	"QPM Port Module, 4 Gig",
    };

    // Names used when the MIB code is 3
    private static final String[] fruCodeNames = {
	null, null, "CPU", null,
	null, "Fan", "Power Supply", null,
	null, null, null, null,
	null, "Thermal Sensor", null, null,
	"No GBIC Present", "Copper DB9 GBIC", "Copper HSSDC GBIC",
	    "Optical Long Wave 1G GBIC",
	"Serial ID GBIC", "Optical Short Wave 1G GBIC",
	    "Optical Long Wave 2G GBIC",
	"Optical Short Wave 2G GBIC"  
    };

    // Names used when the MIB code is 1
    private static final String[] fruModuleNames = {
	null,
	"Backplane",
	"CPU",
	"Message Path Controller",
	"Central Memory",
	"Fan",
	"Power Supply",
	"Operator Panel",
	"G Port Module: Short Wave, Multimode (GSM)",
	"G Port Module: Long Wave Single-Mode (GLS)",
	"G Port Module: Long Wave Mixed-Mode (GLX)",
	"L Port Module: Short Wave, Multimode (LSM)",
	"G Port Module: Combo GSM/GLS (GXX)",
    };

    private static final String[] statusNames = {
    	"unknown",
    	"Active",
    	"Backup",
    	"Update Busy",
    	"Failed"
    };

    // Report level for each status value
    private static final int[] statusReportTypes = {
    	1,
    	1,
    	1,
    	3,
    	3
    };
    
    // Ef6000Fru objects can show up under multiple ProductMIBs.
    // getFruMib() is called to retrieve the MibObj [] array
    // matching the ProductMIB.

    // NOTE: The MIB objects here do not include indexes; these are
    // stripped when receiving responses.

    final static MibObj e6Table = new MibObj(Ef6000Sys.e6Fru, 1);
    final static MibObj e5Table = new MibObj(Ef6000Sys.e5Fru, 1);
	final static MibObj e1Table = new MibObj(Ef6000Sys.e1Fru, 1);

    final static MibObj e6Sequence = new MibTree(e6Table, 1);
    final static MibObj e5Sequence = new MibTree(e5Table, 1);
    final static MibObj e1Sequence = new MibTree(e1Table, 1);
    
    static MibObj [] e6Fru = {
	new MibStore(e6Sequence, 3, 4),
	new MibStore(e6Sequence, 4, 5),
	new MibStore(e6Sequence, 5, 6),
	new MibStore(e6Sequence, 6, 7),
	new MibStore(e6Sequence, 7, 8),
    };


    static MibObj [] e5Fru = {
	new MibStore(e5Sequence, 3, 4),
	new MibStore(e5Sequence, 4, 5),
	new MibStore(e5Sequence, 5, 6),
	new MibStore(e5Sequence, 6, 7),
	new MibStore(e5Sequence, 7, 8),
    };

    static MibObj [] e1Fru = {
		new MibStore(e1Sequence, 3, 4),
		new MibStore(e1Sequence, 4, 5),
		new MibStore(e1Sequence, 5, 6),
		new MibStore(e1Sequence, 6, 7),
		new MibStore(e1Sequence, 7, 8),
	    };
    
    
    Ef6000Fru (int slot, Ef6000Sys parent) {
	super('!');
	this.parent = parent;

	// Create new Ef6000 record in data store
	synchronized (DataStore.lock) {
	    startAddress = DataStore.findSpace (type);

	    createFields();
	    ((FieldLong) dBFields[PARENT]).set(parent.getStartAddress());
	    ((FieldInt) dBFields[INDEX]).set(slot);

	    DataStore.writeRecord(this);
	    // This sets up caption and key
	    initFromRecord();
	}
    }
    
    // Constructor reading a record from the data store file
    Ef6000Fru (RandomAccessFile raf) throws IOException {
	super('!');
	parent = null;
	createFields();
	FieldType.readFields(dBFields, raf);
	initFromRecord();
    }

    private void initFromRecord() {
	int mibCode = getMibCode(fieldNum(INDEX));
		
	key = new Integer (fieldNum(INDEX));
	subType = 0;
	switch (mibCode) {
	case 1:
	    ((FieldEnum)dBFields[CODE]).setValues(fruModuleNames);
	    break;
	case 3:
	    ((FieldEnum)dBFields[CODE]).setValues(fruCodeNames);
	    break;
	default:
	    break;
	}
	int object = (int)getCode(fieldNum(INDEX));
	((FieldEnum) dBFields[CODE]).set(object);
	int position = getInstance(fieldNum(INDEX)) - 1;
	((FieldByte)dBFields[POSITION]).set(position);
	caption = "FRU ["
	    + getCode(fieldNum(INDEX)) + ','
	    + position + ']';
    }

    private void createFields() {
	dBFields = new FieldType [FIELD_COUNT];
	dBFields[PARENT] = new FieldLong("Parent Ef6000Sys Address");
	dBFields[INDEX] = new FieldInt ("Index");
	// CODE names may be replaced during initFromRecord()
	// depending on the MIB code
	dBFields[CODE] = new FieldEnum("FRU Type", fruTypeNames);
	dBFields[POSITION] = new FieldByte ("FRU Position");
	// Status report requested
	dBFields[STATUS] = new FieldEnum("Status", statusNames, statusReportTypes);
	dBFields[POWERON_TIME] = new FieldShort("Power On Time");
	dBFields[PART_NUMBER] = new FieldString("Part Number", 64);
	dBFields[SERIAL_NUMBER] = new FieldString("Serial Number", 64);
	dBFields[TEST_DATE] = new FieldString("Test Date", 64);
	scanned = false;
    }

    
    static int buildIndex(int mibCode, int interiorNode, int rawKey) {
		return mibCode << MIBSHIFT | interiorNode << TYPESHIFT | rawKey;
    }
    
    // Returns the MibObj array matching the ProductMIB
    static MibObj [] getFruMib(int productMib) {
	switch (productMib) {
	case 1:
	    return e5Fru;
	case 2:
	    return e6Fru;
	case 3:
		return e1Fru;
	default:
	    LogEntry.add(errorCodeBase + 601, "INVALID ProductMIB: " + productMib);
	    return e6Fru;
	}
    }

    static MibObj getFruSeq(int productMib) {
	switch (productMib) {
	case 1:
	    return e5Sequence;
	case 2:
	    return e6Sequence;
	case 3:
		return e1Sequence;
	default:
	    LogEntry.add(errorCodeBase + 601, "INVALID ProductMIB: " + productMib);
	    return e6Sequence;
	}
    }
    
    static int getCode(int i) {
	return (i & TYPEMASK) >> TYPESHIFT;
    }
	
    static int getInstance(int i) {
	return i & INSTMASK;
    }

    static int getMibCode(int i) {
	return (i & MIBMASK) >> MIBSHIFT;
    }
	
    void hookUp() {
	parent = (Ef6000Sys) DataStore.getSpecific(dBFields[PARENT].toNumber());
	parent.putSubObject(subType, this);
    }

    byte [] report() {
	return FieldType.reportLine(reportName, dBFields, reportFieldIds);
    }

    /**
       showLayout returns an HTML page showing the field names and types
       stored in this class.  Its in a static method, unlike other data
       accessor methods, so that it can display fields without using them.
       It takes some runtime penalty to construct the FRU object,
       but this is only done when the page is wanted.
       @param type 0 shows the data store layout, 1 the report layout.
       @return a string containing an HTML page to add to the response
    */
    static String showLayout(int type) {
	Ef6000Fru fru = null;
	String title = "McData (Ef6000) FRU";

	try {
	    fru = new Ef6000Fru((RandomAccessFile)null);
	} catch (Exception e) {
	}
	if (fru == null) {
	    return "<p>No Ef6000Fru object!</p>\n";
	} else {
	    switch (type) {
	    case 0:
		return FieldType.layoutDataStore(fru.dBFields,
		    fru.storeType(), title);

	    case 1:
		return FieldType.layoutReport(fru.dBFields,
		    reportFieldIds, reportName, title);

	    default:
		return "<p>Bad Type: " + type + "</p>\n";
	    }
	}
    }
    
    /**
       Store a retrieved OID value in this FRU object.
       
       @param objId contained the full OID retrieved.  The OID without
          index values is identified with the table containing this
          FRU's field.
          Used only in case an error message needs to be printed.
       @param value the value returned by this OID as a string.
       @param productMib to reference the OidList within a PortType
       @return true if this field is the end of a table entry and this
          FRU is now about to be added to the data store.

    */

    boolean store(int[] objId, String value, int productMib) {
	objId[objId.length - 1] = 0;		// Strip off first index
	objId[objId.length - 2] = 0;		// Strip off second index
	int id = MibObj.identify(objId, getFruMib(productMib));
	if (id >= 0) {
	    scanned = true;
	    dBFields[id].set(value);		
	    return id == TEST_DATE;		// To write this FRU
	} else {
	    if (Config.debug(64)) {
		LogEntry.add(errorCodeBase + 602,
		    "Ef6000Fru ILLEGAL ObjId: " + SnmpMon.pathToString(objId));
	    }
	    return false;
	}
    }

    public String toString() {
	return "EF6000 FRU Index[" + dBFields[INDEX] + "] Code["
	    + dBFields[CODE] + "] Position [" + dBFields[POSITION] + ']';
    }
}
