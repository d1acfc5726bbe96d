/*
 * Holds one row of the library's SNMP partition table as a fixed-layout DataStore record and
 * renders it as an XML fragment. AdicSys creates it with the row index when a poll reaches a new
 * row. AdicSys then feeds each reply to store(), which fills the matching field and signals when
 * the last column, NEXTCHANGER, has arrived. An object reloaded from the store file has no parent
 * until hookUp() resolves it from the saved address and registers the partition with that parent.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class AdicPartition extends FibreSubObject
{
    private static final int logCodeBase = 90000;

    /**
     * Slots in dBFields. MibObj.identify() returns these same numbers for the sequence entries, so
     * store() indexes dBFields directly with its result. FIELD_COUNT sizes the array.
     */
    static final int PARENT = 0;
    static final int INDEX = 1;
    static final int NAME = 2;
    static final int SERIAL = 3;
    static final int MODEL = 4;
    static final int ENTRY = 5;
    static final int TYPE = 6;
    static final int LIST = 7;
    static final int ONLINE = 8;
    static final int SLOTS = 9;
    static final int IMPEXP = 10;
    static final int DRIVES = 11;
    static final int NEXTELEM = 12;
    static final int NEXTIE = 13;
    static final int NEXTDRIVE = 14;
    static final int NEXTCHANGER = 15;
    static final int FIELD_COUNT = 16;

    /**
     * Field order for the XML report. PARENT is left out, so the internal store address never
     * appears in the report.
     */
    private static final int[] fieldIndexes = { INDEX, NAME, SERIAL, 
        MODEL, ENTRY, TYPE, LIST, ONLINE, SLOTS, IMPEXP, DRIVES, 
        NEXTELEM, NEXTIE, NEXTDRIVE, NEXTCHANGER };

    private static final String partitionTagName = "Partition";

    static final MibObj table =
	new MibObj(AdicSys.partition, 2);
    static final MibObj entry =
	new MibTree(table, 1);
    static final MibObj sequence[] =
    {
        new MibStore(entry, 2, NAME),
        new MibStore(entry, 3, SERIAL),
        new MibStore(entry, 4, MODEL),
        new MibStore(entry, 5, ENTRY),
        new MibStore(entry, 6, TYPE),
        new MibStore(entry, 7, LIST),
        new MibStore(entry, 8, ONLINE),
        new MibStore(entry, 9, SLOTS),
        new MibStore(entry, 10, IMPEXP),
        new MibStore(entry, 11, DRIVES),
        new MibStore(entry, 12, NEXTELEM),
        new MibStore(entry, 13, NEXTIE),
        new MibStore(entry, 14, NEXTDRIVE),
        new MibStore(entry, 15, NEXTCHANGER)
    };

    /**
     * Reserves space, builds the fields and fills the parent address and index, all under
     * DataStore.lock and before writeRecord, so the record is written complete. initIdentity runs
     * afterwards because it reads INDEX.
     */
    AdicPartition(int index, AdicSys parentSys)
    {
        super('\u0082');
        parent = parentSys;
// new object
        synchronized (DataStore.lock)
        {
            startAddress = DataStore.findSpace(type);
            createFields();
            ((FieldLong) dBFields[PARENT]).set(parentSys.getStartAddress());
            ((FieldInt) dBFields[INDEX]).set(index);
            DataStore.writeRecord(this);
        }
        initIdentity();
    }

    AdicPartition(RandomAccessFile f)
        throws IOException
    {
        super('\u0082');
        parent = null;
	createFields();
        FieldType.readFields(dBFields, f);
        initIdentity();
    }

    /**
     * The key is the SNMP row index, the same Integer that AdicSys.store() uses to look partitions
     * up, so a row that is polled again reuses its existing object.
     */
    private void initIdentity()
    {
        key = new Integer(fieldNum(INDEX));
        caption = toString();
	subType = AdicSys.PARTITION;
    }

    private void createFields()
    {
        dBFields = new FieldType[FIELD_COUNT];

        dBFields[PARENT] = new FieldLong("Parent DataStore Address");
        dBFields[INDEX] = new FieldInt("Index");
        dBFields[NAME] = new FieldString("Name", 20);
        dBFields[SERIAL] = new FieldString("Serial Nr", 20);
        dBFields[MODEL] = new FieldString("Model", 20);
        dBFields[ENTRY] = new FieldShort("Assigned LUN");
        dBFields[TYPE] = new FieldString("Media Domain", 20);
        dBFields[LIST] = new FieldString("Supported Media", 40);
        dBFields[ONLINE] = new FieldEnum("Status", AdicSys.enumOnline,
            AdicSys.reportOnline);
        dBFields[SLOTS] = new FieldShort("Slot Count");
        dBFields[IMPEXP] = new FieldShort("Import Export Count ");
        dBFields[DRIVES] = new FieldShort("Drive Count");
        dBFields[NEXTELEM] = new FieldShort("Next Storage");
        dBFields[NEXTIE] = new FieldShort("Next ImportExort");
        dBFields[NEXTDRIVE] = new FieldShort("Next Drive");
        dBFields[NEXTCHANGER] = new FieldShort("Next Changer");
    }

    void hookUp()
    {
        // Works only once the parent AdicSys record has been loaded into DataStore.
        parent = (AdicSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
        parent.putSubObject(subType, this);
    }

/**
* Creates a string of XML records for the data since the last poll
* @return String containing the contents of the records
*/
    String produceReport()
    {
        // Wrapped in Partition tags with CRLF line ends; AdicSys nests this fragment inside its
        // PartitionList element.
        StringBuffer buf = new StringBuffer(1000);
        buf.append('<').append(partitionTagName).append(">\r\n");
        int field;
        for (int ix = 0; ix < fieldIndexes.length; ++ix)
        {
            field = fieldIndexes[ix];
            buf.append(Util.xmlField(dBFields[field]));
        }
        buf.append("</").append(partitionTagName).append(">\r\n");
        return buf.toString();
    }
/**
* Record report; not implemented for partitions
* @return always null
*/
    byte[] report()
    {
        return null;
    }

    /**
     * Type 0 lays out the stored record and type 1 the XML report. A throwaway object built from a
     * null file supplies the field definitions; if building it throws, the fallback paragraph is
     * returned.
     */
    static String showLayout(int type)
    {
        AdicPartition obj = null;
        try { obj = new AdicPartition((RandomAccessFile) null); }
        catch (Exception e) { ; }
        if (null == obj)
            return "<p>No AdicPartition object!</p>\n";
        switch (type)
        {
            case 0 :
                return FieldType.layoutDataStore(obj.dBFields, obj.storeType(),
                    "Adic Partition");

            case 1 :
                return FieldType.layoutXMLreport(obj.dBFields, fieldIndexes,
                    partitionTagName, "PartitionList");

            default :
                return "<p>Bad Type: " + type + "</p>\n";
        }
    }

    /**
    * Stores the given <CODE>value</CODE> in the field identified by
    * <CODE>ids</CODE>.
    * @param ids int[] containing OID trailers
    * @param value String containing OID value
    * @return boolean indicating if this is the last item loaded
    */
    boolean store(int[] ids, String value)
    {
	int index;
        // Overwrites the caller's trailing row index with 0 before matching, so every row of a
        // column matches the same sequence entry.
        ids[ids.length - 1] = 0;
	index = MibObj.identify(ids, sequence);
	if (index >= 0)
	{
	    // Returning true on NEXTCHANGER, the last column in sequence, tells AdicSys to look for
	    // the next partition row.
	    scanned = true;
	    dBFields[index].set(value);
	    return (index == NEXTCHANGER);
	}
	// else
	if (Config.debug(64))
	    LogEntry.add((logCodeBase + 612),
	      "AdicPartition.store() ILLEGAL INDEX: " + index);
	// Unmatched ids change no field and never end the row.
	return false;
    }

    public String toString()
    {
        return "Adic Partition [" + dBFields[INDEX] + "] " +
            dBFields[NAME];
    }
}
