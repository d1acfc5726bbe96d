/*
 * Keeps one storage entry belonging to an ArchivasSys as a fixed-layout DataStore record whose
 * values sit in dBFields, indexed by the field constants. A record is either created new,
 * allocating space and writing itself under DataStore.lock, or read back from a RandomAccessFile,
 * in which case hookUp must run later to resolve the parent from the stored address. store fills
 * fields from SNMP values matched against sequence, and produceReport writes the REPORT_FIELDS
 * subset as XML. showLayout builds a throwaway instance only to describe that layout.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class ArchivasStorage extends FibreSubObject
{
    private static final int DEFAULT_CODE_BASE = 90000;

    static final int PARENT     = 0;      // Parent object DataStore address
    static final int INDEX      = 1;      // index in system 
    static final int NUMBER     = 2;
    static final int TYPE       = 3;
    static final int MODEL      = 4;
    static final int SERIAL     = 5; 
    static final int FIRMWARE   = 6;
    static final int USAGE      = 7; 
    static final int AVAILABLE  = 8;
    static final int CAPACITY   = 9; 
    static final int CHANUNIT   = 10; 
    static final int STATUS     = 11;
    /**
     * The constants double as positions in dBFields, and FIELD_COUNT sizes that array, so a new
     * field needs a new constant below it and a slot in createFields.
     */
    static final int FIELD_COUNT = 12;

    static final String[] enumType = new String[]
	{null, "IDE-ATA", "SCSI", "Loop" };

    static final String[] enumStatus = new String[]
	{"Unavailable", "Broken", "Suspended" ,"Initialized", "Available" };    

    // This conversion array includes one entry for each integer value
    // in the range 0 to enumStatus.length-1...
    private static final int[] STATUS_MAP = 
	{ 4, 3, 2,  2, 1 };    

    // This array includes only the fields reported in the XML report
    // Does NOT include parent address
    private static final int[] REPORT_FIELDS =
	{ INDEX, NUMBER, TYPE, MODEL, SERIAL, FIRMWARE, USAGE, AVAILABLE,
	  CAPACITY, CHANUNIT, STATUS };
    
    private static final String XML_TAG = "Storage";

    //----------------------------------------------------------------
    // Static table mapping for SNMP
    //----------------------------------------------------------------

    static final MibObj table  = new MibObj(ArchivasSys.archivas, 7);
    /**
     * sequence maps table columns 2 to 11 onto field indices; PARENT and INDEX have no entry here.
     */
    static final MibObj entry  = new MibTree(table, 1);
    static final MibObj[] sequence =  {
	new MibStore(entry, 2, NUMBER),
	new MibStore(entry, 3, TYPE),
	new MibStore(entry, 4, MODEL),
	new MibStore(entry, 5, SERIAL),
	new MibStore(entry, 6, FIRMWARE),
	new MibStore(entry, 7, USAGE),
	new MibStore(entry, 8, AVAILABLE),
	new MibStore(entry, 9, CAPACITY),
	new MibStore(entry, 10, CHANUNIT),
	new MibStore(entry, 11, STATUS) };

    //----------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------

    ArchivasStorage(int index, ArchivasSys parent)
    {
	super('\u00a2');
	this.parent = parent;
	// Space allocation and the record write happen inside one lock, and the fields must exist
	// before PARENT and INDEX are set and the record is written.
	synchronized(DataStore.lock) 
	{
	    startAddress = DataStore.findSpace(type);
	    createFields();
	    ((FieldLong)dBFields[PARENT]).set(parent.getStartAddress());
            ((FieldInt)dBFields[INDEX]).set(index);
	    DataStore.writeRecord(this);
	}
	// Runs last because the key and the caption both read the INDEX and NUMBER fields already set.
	initKeyAndCaption();
    }

    ArchivasStorage(RandomAccessFile raf) throws IOException
    {
	super('\u00a2');
	// The parent stays null until hookUp resolves it from the stored PARENT address.
	parent = null;
	createFields();
	// Field values are read from the file in dBFields order, which createFields fixes.
	FieldType.readFields(dBFields, raf);
	initKeyAndCaption();
    }
    
    private void initKeyAndCaption()
    {
	// The key is the INDEX value alone.
	key = new Integer(fieldNum(INDEX));
	caption = toString();
	// 'subtype' field is used for subcategory mapping. 
	subType = 1;
    }

    private void createFields()
    {
	dBFields = new FieldType[FIELD_COUNT];
	dBFields[PARENT] = new FieldLong("Parent DataStore Address");
	dBFields[INDEX]  = new FieldInt("Index");
	dBFields[NUMBER] = new FieldInt("Node Number");
	dBFields[TYPE] = new FieldEnum("Storage Type", enumType);
	dBFields[MODEL] = new FieldString("Model", 30);
	dBFields[SERIAL] = new FieldString("Vendor", 30); 
	dBFields[FIRMWARE] = new FieldString("Firmware", 30); 	
	dBFields[USAGE] = new FieldLong("Usage"); 
	dBFields[AVAILABLE] = new FieldLong("Availability"); 
	dBFields[CAPACITY] = new FieldLong("Capacity"); 
	dBFields[CHANUNIT] = new FieldString("Channel Unit",30);
	dBFields[STATUS] = new FieldEnum("Status", enumStatus, STATUS_MAP);
    }

    void hookUp()
    {
	// The stored address is looked up in DataStore; the cast fails if that record is not an
	// ArchivasSys.
	parent = (ArchivasSys) DataStore.getSpecific(dBFields[PARENT]
						     .toNumber());
	// The entry is registered with its parent under subType 1, set in initKeyAndCaption.
	parent.putSubObject(subType, this);
    }

    /**
     * Builds an XML string describing this storage entry in supported format.
     */
    String produceReport()
    {
	StringBuffer buff = new StringBuffer(1000);
	buff.append("<" + XML_TAG + ">\r\n");
	// PARENT is left out because REPORT_FIELDS starts at INDEX.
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
	ArchivasStorage dummy = null;
	// Any construction failure is swallowed, leaving dummy null and giving the message below.
	try { dummy = new ArchivasStorage(null); } catch(Exception e) {}
	if(dummy == null) {
	    return "<p>No ArchivasStorage object!</p>\n";
	}
	// Type 0 gives the DataStore layout and type 1 the XML layout; for example type 2 returns
	// "<p>Bad Type: 2</p>".
	switch(type){
	case 0:
	    return FieldType.layoutDataStore(dummy.dBFields, 
					     dummy.storeType(), 
					     "Archivas Storage");
	case 1:
	    return FieldType.layoutXMLreport(dummy.dBFields, 
					     REPORT_FIELDS, XML_TAG, 
					     "StorageList");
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

	// The last position of the index, the row key, is replaced with 0 so the identifier matches
	// the column alone; this changes the caller's array.
	index[index.length-1] = 0; // truncate key index
	int field = MibObj.identify(index, sequence);
	if(field >= 0) {
	    // scanned is set only when a known column was matched.
	    scanned = true;
	    dBFields[field].set(value);
	    return (field == STATUS);
	}
	// A negative result is logged only when debug flag 64 is on, and nothing is stored.
	if(Config.debug(64)) {
	    LogEntry.add(90612,
			 "ArchivasStorage.store() "
			 +"ILLEGAL INDEX: "+field);
	}
	return false;
    }

    /**
     * @return Identifying string for this entry.
     */
    public String toString() {
	// The caption uses the string forms of the INDEX and NUMBER fields.
	return new StringBuffer("Archivas Storage [").append(dBFields[INDEX])
	    .append("] ").append(dBFields[NUMBER]).toString();
    }
}
