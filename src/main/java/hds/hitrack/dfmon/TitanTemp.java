package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

// A TitanTemp object is a database object that represents a temperature
//   sensor in a Titan disk array.
//
// The table indexes are two integers, so we combine them
//   into one, with 12 bits for each part.
//

final class TitanTemp
    extends FibreSubXMLObject
{
    private static final int logBase = 90000;

    // Field indexes.
    static final int PARENT = 0;
    static final int INDEX = 1;
    static final int STATUS = 2;
    static final int VALUEC = 3;
    static final int FIELD_COUNT = 4;

    // Status names.
    static final String[] enumStatus = {
        null,
	"Ok",
        "Warning",
        "Severe",
        "Sensor Failed",
	"Sensor Warning",
        "Unknown"
    };

    // Individual warning severity.
    private static final int[] statusSeverity = {
        0,
	1,	// Ok
        3,	// Warning
        3,	// Severe
	2,	// Sensor Failed
        2,	// Sensor Warning
	4	// Unknown
    };
    

    // Pseudo field indexes for the cluster node and index parts
    //   of the INDEX field.
    static final int CLUSTER = -1;
    static final int CLINDEX = -2;
    static final int INDEX_BITCOUNT = 12;
    static final int INDEX_BITMASK = (1<<INDEX_BITCOUNT) - 1;

    // Fields displayed in XML output.
    private static final int[] reportFields = {
	CLUSTER, CLINDEX, STATUS, VALUEC
    };

    private static final String typeName = "Sensor";

    // SNMP object.
    static final MibObj table = new MibObj(TitanSys.env, 9);
    static final MibObj entry = new MibTree(table, 1);

    // SNMP field access table.
    static final MibObj[] sequence = {
	new MibStore(entry, 3, STATUS),
	new MibStore(entry, 4, VALUEC)
    };


    // Constructor for a new object.
    TitanTemp(
	int index,
	TitanSys sys)
    {
	super('\u00a7');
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
    TitanTemp(RandomAccessFile was)
	throws IOException
    {
	super('\u00a7');
	parent = null;
	createFields();
	FieldType.readFields(dBFields, was);
	initIdentity();
    }

    // Set the SubObject identity parameters.
    private void initIdentity() {
	key = new Integer(fieldNum(INDEX));
	caption = toString();
	subType = 1;
    }

    // Allocate and initialize the field objects.
    private void createFields()
    {
	dBFields = new FieldType[FIELD_COUNT];

	dBFields[PARENT] = new FieldLong("Parent DataStore Address");
	dBFields[INDEX] = new FieldInt("Index");
	dBFields[STATUS] = new FieldEnum("Status", enumStatus, statusSeverity);
	dBFields[VALUEC] = new FieldInt("Value");
    }


    // Pack cluster node and item index bits into a single value.
    static int buildIndex(int[] iNdEx) {
	// Support 4096 components of a type in a cluster cabinet.
	return (iNdEx[0]<<INDEX_BITCOUNT) |
	    iNdEx[1];
    }

    // Extract the cluster node number.
    int getClusterNode() {
	return ((int)(dBFields[INDEX].toNumber()>>INDEX_BITCOUNT) &INDEX_BITMASK);
    }

    // Extract the index value.
    int getIndex() {
	return ((int)(dBFields[INDEX].toNumber()) & INDEX_BITMASK);
    }


    // Get the string representation of a field.
    String field(int power) {
	switch (power) {
	case CLUSTER: return Integer.toString(getClusterNode());
	case CLINDEX: return Integer.toString(getIndex());
	default: return super.field(power);
	}
    }

    // Get binary field value.
    int fieldNum(int power) {
	switch (power) {
	case CLUSTER: return getClusterNode();
	case CLINDEX: return getIndex();
	default: return super.fieldNum(power);
	}
    }

    // Get a view of a field.
    FieldView getFieldView(int power) {
	switch (power) {
	case CLUSTER:
	    return new FieldView(new FieldInt("Cluster", getClusterNode()));

	case CLINDEX:
	    return new FieldView(new FieldInt("Index", getIndex()));

	default:
	    return super.getFieldView(power);
	}
    }


    // Settle linkages.
    void hookUp() {
	parent = (TitanSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
	parent.putSubObject(subType, this);
    }

    // Produce XML report.
    String produceReport() {
	StringBuffer buf = new StringBuffer(1000);
	FieldType field = null;

	buf.append("<").append(typeName).append(">\r\n");
	for (int power = 0; power < reportFields.length; power++) {
	    switch (reportFields[power]) {
	    case (CLINDEX):
		field = new FieldInt("Index", getIndex());
		break;

	    case (CLUSTER):
		field = new FieldInt("Cluster", getClusterNode());
		break;
	
	    default:
		field = dBFields[reportFields[power]];
	    	break;
	    }
	    buf.append(Util.xmlField(field));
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
	TitanTemp btt = null;

	int index;
	FieldType[] fill;

	try {
	    btt = new TitanTemp(null);
	}
	catch (Exception oops) {
	}

	if (btt == null) {
	    return "<p>No TitanTemp object!</p>\n";
	}

	switch (type) {
	case 0:
	    return FieldType.layoutDataStore(
		btt.dBFields, btt.storeType(), "Titan Temp");

	case 1:
	    fill = new FieldType[reportFields.length];
	    for (index = 0; index < reportFields.length; index++) {
		switch (reportFields[index]) {
		case (CLINDEX):
		    fill[index] = new FieldInt("Index", btt.getIndex());
		    break;
		case (CLUSTER):
		    fill[index] = new FieldInt("Cluster", btt.getClusterNode());
		    break;
	    	default:
		    fill[index] = btt.dBFields[reportFields[index]];
	    	    break;
	    	}
	    }
	    return FieldType.layoutXMLreport(
		fill, null, typeName, "Temperature");
	}

	return "<p>Bad Type: " + type + "</p>\n";
    }

    // Store an SNMP value; returns true when the value field is stored.
    boolean store(int[] oid, String data, int[] oidindex) {
	int index = MibObj.identify(oid, sequence, oidindex);

	if (index >= 0) {
	    scanned = true;
	    dBFields[index].set(data);
	    return index == VALUEC;
	}
	else {
	    if (Config.debug(64)) {
		LogEntry.add(logBase + 612,
		    "TitanFan.store() ILLEGAL INDEX: " + index);
	    }
	    return false;
	}
    }

    // Object identity string.
    public String toString() {
	return "TitanTemp [" + dBFields[INDEX] + "] ";
    }
}
