package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class ArchivasNode extends FibreSubObject
{
    private static final int DEFAULT_CODE_BASE = 90000;

    static final int PARENT     = 0;      // Parent object DataStore address
    static final int INDEX      = 1;      // index in system 
    static final int IPADDRESS  = 2; 
    static final int USAGE      = 3; 
    static final int AVAILABLE  = 4;
    static final int CAPACITY   = 5;
    static final int BOOTTIME   = 6;
    static final int STATUS     = 7;
    static final int FIELD_COUNT = 8;

    static final String[] enumStatus = new String[]
	{"Unavailable", null, null, null, "Available" };    

    // This conversion array includes one entry for each integer value
    // in the range 0 to enumStatus.length-1...
    private static final int[] STATUS_MAP = 
	{ 3, 0, 0, 0, 1 };    

    // This array includes only the fields reported in the XML report
    // Does NOT include parent address
    private static final int[] REPORT_FIELDS =
	{ INDEX, IPADDRESS, USAGE ,AVAILABLE,CAPACITY,BOOTTIME,
	  STATUS };
    
    private static final String XML_TAG = "Server";

    //----------------------------------------------------------------
    // Static table mapping for SNMP
    //----------------------------------------------------------------

    static final MibObj table  = new MibObj(ArchivasSys.archivas, 6);
    static final MibObj entry  = new MibTree(table, 1);
    static final MibObj[] sequence =  {
	new MibStore(entry, 2, IPADDRESS),
	new MibStore(entry, 3, USAGE),
	new MibStore(entry, 4, AVAILABLE),
	new MibStore(entry, 5, CAPACITY),
	new MibStore(entry, 6, BOOTTIME),
	new MibStore(entry, 7, STATUS)  };

    //----------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------

    ArchivasNode(int index, ArchivasSys parent)
    {
	super('\u00a1');
	this.parent = parent;
	synchronized(DataStore.lock) 
	{
	    startAddress = DataStore.findSpace(type);
	    createFields();
	    ((FieldLong)dBFields[PARENT]).set(parent.getStartAddress());
            ((FieldInt)dBFields[INDEX]).set(index);
	    DataStore.writeRecord(this);
	}
	initKeyAndCaption();
    }

    ArchivasNode(RandomAccessFile raf) throws IOException
    {
	super('\u00a1');
	parent = null;
	createFields();
	FieldType.readFields(dBFields, raf);
	initKeyAndCaption();
    }
    
    private void initKeyAndCaption()
    {
	key = new Integer(fieldNum(INDEX));
	caption = toString();
	// 'subtype' field is used for subcategory mapping. 
	subType = 0;
    }

    private void createFields()
    {
	dBFields = new FieldType[FIELD_COUNT];
	dBFields[PARENT] = new FieldLong("Parent DataStore Address");
	dBFields[INDEX]  = new FieldInt("Number");    
	dBFields[IPADDRESS] = new FieldString("Node IP Address", 18);
	dBFields[USAGE] = new FieldLong("Used Capacity"); 
	dBFields[AVAILABLE] = new FieldLong("Available Capacity"); 
	dBFields[CAPACITY] = new FieldLong("Total Capacity"); 
	dBFields[BOOTTIME] = new FieldString("Node Boot Time", 25); 
	dBFields[STATUS] = new FieldEnum("Status", enumStatus, STATUS_MAP);
    }

    void hookUp()
    {
	parent = (ArchivasSys) DataStore.getSpecific(dBFields[PARENT]
						     .toNumber());
	parent.putSubObject(subType, this);
    }

    /**
     * Builds an XML string describing this node in supported format.
     */
    String produceReport()
    {
	StringBuffer buff = new StringBuffer(1000);
	buff.append("<" + XML_TAG + ">\r\n");
	for(int i=0; i<REPORT_FIELDS.length; ++i)
	    buff.append(Util.xmlField(dBFields[REPORT_FIELDS[i]]));	
	buff.append("</" + XML_TAG + ">\r\n");
	return buff.toString();
    }

    byte[] report()
    {
	return null;
    }

    //----------------------------------------------------------------
    // Display and input processing
    //----------------------------------------------------------------

    /** 
     * Describes the layout of this DataStore record type for display.
     */
    static String showLayout(int type) 
    {
	ArchivasNode dummy = null;
	try { dummy = new ArchivasNode(null); } catch(Exception e) {}
	if(dummy == null) {
	    return "<p>No ArchivasNode object!</p>\n";
	}
	switch(type){
	case 0:
	    return FieldType.layoutDataStore(dummy.dBFields, 
					     dummy.storeType(), 
					     "Archivas Node");
	case 1:
	    return FieldType.layoutXMLreport(dummy.dBFields, 
					     REPORT_FIELDS, XML_TAG, 
					     "NodeList");
	default:
	    return new StringBuffer("<p>Bad Type: ").append(type)
		.append("</p>\n").toString();
	}
    }

    /**
     * Stores value corresponding to given MibObj at the specified index. 
     * @return true if the stored field is the status field.
     */
    boolean store(int[] index, String value) {

	index[index.length-1] = 0; // truncate key index
	int field = MibObj.identify(index, sequence);
	if(field >= 0) {
	    scanned = true;
	    dBFields[field].set(value);
	    return (field == STATUS);
	}
	if(Config.debug(64)) {
	    LogEntry.add(90612,
			 "ArchivasNodee.store() "
			 +"ILLEGAL INDEX: "+field);
	}
	return false;
    }

    /**
     * @return Identifying string for this entry.
     */
    public String toString() {
	return new StringBuffer("Archivas Node [").append(dBFields[INDEX])
	    .append("] ").append(dBFields[IPADDRESS]).toString();
    }
}
