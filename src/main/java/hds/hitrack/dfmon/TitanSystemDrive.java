package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

// A TitanSystemDrive is a database object that holds the characteristics of
//   a system drive in a Titan disk array.
//

final class TitanSystemDrive
    extends FibreSubXMLObject
{
    private static final int logBase = 90000;

    // Field indexes.
    static final int PARENT = 0;
    static final int INDEX = 1;
    static final int WWN = 2;
    static final int LUN = 3;
    static final int STATUS = 4;
    static final int CAPACITY = 5;
    static final int RAIDLEVEL = 6;
    static final int CACHEMODE = 7;
    static final int FIELD_COUNT = 8;

    // Status names.
    static final String[] enumStatus = {
        null,
        "Online",
        "Corrupt",
        "Failed",
        "Not Present",
        "Disconnected",
        "Offline",
        "Initializing",
        "Formatting",
        "Unknown"
    };
    
    // RAID levels.
    static final String[] enumRaid = {
        null,
        "RAID-0",	     	// Data striped
	"RAID-1",	     	// Data Mirrored
	"RAID-3",	     	// Data Striped with Parity
	"RAID-5",	     	// Block level striping with parity
	"RAID-10",	     	// Block level striped and mirrored
	"JBOD",	     		// Just a Bunch of Disks
	"RAID-30",	     	// Striped RAID-3 sets
	"RAID-50",	     	// Striped RAID-5 sets
	"Unknown"
    };

    // Write cache modes.
    static final String[] enumCache = {
        null,
        "Write-Through",
        "Write-Back",
        "Unknown"
    };

    // Individual state type severity.
    private static final int[] statusSeverity = {
        0,
        1,	// Online
        3,	// Corrupt
	3,	// Failed
	2,	// Not Present
	2,	// Disconnected
	2,	// Offline
	4,	// Initializing
	4,	// Formatting
	2	// Unknown
    };
    

    private static final int[] reportFields = {
	INDEX, WWN, LUN, STATUS, CAPACITY, RAIDLEVEL, CACHEMODE
    };

    private static final String typeName = "SystemDrive";

    // SNMP object definitions.
    static final MibObj table = new MibObj(TitanSys.drives, 2);
    static final MibObj entry = new MibTree(table, 1);

    // SNMP field access table.
    static final MibObj[] sequence = {
	new MibStore(entry, 1, INDEX),
	new MibStore(entry, 2, WWN),
	new MibStore(entry, 3, LUN),
	new MibStore(entry, 4, STATUS),
	new MibStore(entry, 5, CAPACITY),
	new MibStore(entry, 6, RAIDLEVEL),
	new MibStore(entry, 7, CACHEMODE)
    };


    // Constructor for a new object.
    TitanSystemDrive(
	int index,
	TitanSys sys)
    {
	super('\u00ab');
	parent = sys;

	synchronized (DataStore.lock) {
	    startAddress = DataStore.findSpace(type);
	    createFields();
	    ((FieldLong) dBFields[PARENT]).set(sys.getStartAddress());

	    ((FieldInt) dBFields[INDEX]).set(index);

	    DataStore.writeRecord(this);
	}

	initIdentity();
    }

    // Constructor for an object read from the data store file.
    TitanSystemDrive(RandomAccessFile was)
	throws IOException
    {
	super('\u00ab');
	parent = null;
	createFields();
	FieldType.readFields(dBFields, was);
	initIdentity();
    }

    // Set the SubObject identity parameters.
    private void initIdentity() {
	key = new Integer(fieldNum(INDEX));
	caption = toString();
	subType = 5;
    }

    // Allocate and initialize the field objects.
    private void createFields()
    {
	dBFields = new FieldType[FIELD_COUNT];

	dBFields[PARENT] = new FieldLong("Parent DataStore Address");
	dBFields[INDEX] = new FieldInt("Index");
	dBFields[WWN] = new FieldString("WWN", 30);
	dBFields[LUN] = new FieldInt("LUN");
	dBFields[STATUS] = new FieldEnum("Status", enumStatus, statusSeverity);
	dBFields[CAPACITY] = new FieldLong("Capacity");
	dBFields[RAIDLEVEL] = new FieldEnum("Raid Level", enumRaid);
	dBFields[CACHEMODE] = new FieldEnum("Cache Mode", enumCache);

    }

    // Settle linkages.
    void hookUp() {
	parent = (TitanSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
	parent.putSubObject(subType, this);
    }

    // Produce XML report.
    String produceReport() {
	StringBuffer buf = new StringBuffer(1000);

	buf.append("<").append(typeName).append(">\r\n");
	for (int power = 0; power < reportFields.length; power++) {
	    buf.append(Util.xmlField(dBFields[reportFields[power]]));
	}
	buf.append("</").append(typeName).append(">\r\n");
	return buf.toString();
    }

    // No binary report for this object.
    byte[] report() {
        return null;
    }


    // Display object layout.
    static String showLayout(int type) {
	TitanSystemDrive bht = null;

	try {
	    bht = new TitanSystemDrive(null);
	}
	catch (Exception oops) {
	}

	if (bht == null) {
	    return "<p>No TitanSystemDrive object!</p>\n";
	}

	switch (type) {
	case 0:
	    return FieldType.layoutDataStore(
		bht.dBFields, bht.storeType(), "Titan System Drive");

	case 1:
	    return FieldType.layoutXMLreport(
		bht.dBFields, reportFields, "SystemDrive", "SystemDrives");
	}

	return "<p>Bad Type: " + type + "</p>\n";
    }

    // Store an SNMP value; returns true when the cache mode field is stored.
    boolean store(int[] oid, String data, int[] oidindex) {
	int index = MibObj.identify(oid, sequence, oidindex);

	if (index >= 0) {
	    scanned = true;
	    dBFields[index].set(data);
	    return index == CACHEMODE;
	}
	else {
	    if (Config.debug(64)) {
		LogEntry.add(logBase + 612,
		    "TitanSysDrive.store() ILLEGAL INDEX: " + index);
	    }
	    return false;
	}
    }

    // Object identity string.
    public String toString() {
	return "TitanSystemDrive [" + dBFields[INDEX] + "] ";
    }
}
