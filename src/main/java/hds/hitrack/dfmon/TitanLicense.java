package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

// Licensed Protocols Table Object for Titan.
final class TitanLicense extends FibreSubXMLObject
{
    private static final int
        LOG_CODE_BASE = 90000;   //For uniqueness in Log.

    // To be used as indices into FieldType[].
    static final int
        PARENT = 0,
        INDEX  = 1,
        KEYID  = 2,
        VALID  = 3,
        CIFS   = 4,
        NFS    = 5,
        FTP    = 6,
        HTTP   = 7,
        RAID   = 8,
        FIELD_COUNT = 9;    // Number of Fields.


    // Enumeration lookup String(s).
    static final String
            [] enumStatus = {null, "Enabled", "Disabled", "Unknown"},
            enumValid  = {null, "Valid", "Invalid", "Unknown"},
            enumRaid   = {null, "Single", "Multiple", "Unknown"};

    // Fields to be included in the XML report and their sequence.
    private static final int
        reportFields[] = {INDEX, KEYID, VALID, CIFS, NFS, FTP, HTTP, RAID};
    private static final String tagName = "License";


    static final MibObj
        license  = new MibObj(TitanSys.mgmt, 2),
        table    = new MibObj(license, 2),
        entry    = new MibTree(table, 1);
    static final MibObj[] sequence =
    {
            new MibStore(entry, 1, INDEX),
            new MibStore(entry, 2, KEYID),
            new MibStore(entry, 3, VALID),
            new MibStore(entry, 4, CIFS),
            new MibStore(entry, 5, NFS),
            new MibStore(entry, 6, FTP),
            new MibStore(entry, 7, HTTP),
            new MibStore(entry, 9, RAID)
    };


    /**
     * Constructor.
     */
    TitanLicense(int nodeIndex, TitanSys parent)
    {
        super('\u00ac');
        this.parent = parent;

        synchronized(DataStore.lock)
        {
            // Allocate space in the data store.
            startAddress = DataStore.findSpace(type);

            // Create and attach the Fields.
            createFields();

            // Set Fields which can not be networked in.
            ((FieldLong)dBFields[PARENT]).set(parent.getStartAddress());
            ((FieldInt)dBFields[INDEX]).set(nodeIndex);

            // Write the current settings of the Object to data store.
            DataStore.writeRecord(this);
        }

        // Set key, caption and subtype.
        initAfterLoad();
        // The parent/subtype may not be know yet, provides a hookUp() routine to
        // be called later when they are.
    } // End of second constructor.

    /**
     * Constructor.
     * Used when deserializing from datastore.
     *
     * @param raf RandomAccessFile open on the datafile.
     */
    TitanLicense(RandomAccessFile raf) throws IOException
    {
        super('\u00ac');
        parent = null;

        // Create and attach dBFields.
        createFields();

        // Deserialize dBFields from data store.
        FieldType.readFields(dBFields, raf);

        // Set key, caption and subtype.
        initAfterLoad();
        // The parent/subtype may not be know yet, provides a hookUp() routine to
        // be called later when they are.
    } // End of constructor.


    // Called post Constructor, either way.
    private void initAfterLoad()
    {
        key = new Integer(fieldNum(INDEX));
        caption = toString();
        subType = 6;
    }


    // Attach FieldType[] thing must be called before DataStore deserialization.
    private void createFields()
    {
        dBFields = new FieldType[FIELD_COUNT];
        dBFields[PARENT] = new FieldLong("Parent DataStore Address");
        dBFields[INDEX]  = new FieldInt("Index");
        dBFields[KEYID]  = new FieldString("License Key String", 120);
        dBFields[VALID]  = new FieldEnum("Key Valid", enumValid);
        dBFields[CIFS]   = new FieldEnum("CIFS", enumStatus);
        dBFields[NFS]    = new FieldEnum("NFS", enumStatus);
        dBFields[FTP]    = new FieldEnum("FTP", enumStatus);
        dBFields[HTTP]   = new FieldEnum("HTTP", enumStatus);
        dBFields[RAID]   = new FieldEnum("RAID", enumRaid);
    }

    /**
     * Sets parent and puts this object in the parent's table.
     * This should be called after retrieving existing records from the datastore.
     */
    void hookUp()
    {
        parent = (TitanSys)DataStore.getSpecific(dBFields[PARENT].toNumber());
        parent.putSubObject(subType, this);
    } // End of hookUp().

    // Method to serialize this object to an XML String.
    String produceReport()
    {
        StringBuffer buff = new StringBuffer(1000);

        buff.append("<" + tagName + ">\r\n");    // Header
        for(int i=0; i < reportFields.length; i++)
        {
            buff.append(Util.xmlField(dBFields[reportFields[i]]));
        }
        buff.append("</" + tagName + ">\r\n");   // Trailer
        return(buff.toString());
    } // End of produceReport()

    byte[] report()
    {
        return(null);
    } // End of report()


    // Build HTML summary table.
    static String showLayout(int type)
    {
        TitanLicense license = null;

        try { license = new TitanLicense(null); } catch(Exception e) { }
        if(license == null) return("<p>No TitanLicense object!</p>\n");
        switch(type)
        {
            default:
                    return("<p>Bad Type: " + type + "</p>\n");

            case 0:
                return(FieldType.layoutDataStore(license.dBFields, license.storeType(), "Titan License"));

            case 1:
                return(FieldType.layoutXMLreport(license.dBFields, reportFields, "License", "Licenses"));
        }
    } // End of showLayout()

    // Called by parent when an SNMP VarBind arrives.
    boolean store(int[] oid, String value, int[] startOffset)
    {
        // Which field is this OID for. If we do not know return.
        int dex = MibObj.identify(oid, sequence, startOffset);
        if(dex >= 0)
        {
            scanned = true;
            // Assign string SNMP encode number to correct FieldType.
            dBFields[dex].set(value);
            return(dex == RAID);
        }
        else
        {
            if(Config.debug(64))
            {
                LogEntry.add((LOG_CODE_BASE + 612), "TitanLicense.store() ILLEGAL INDEX: " + dex);
            }
            return(false);
        }
    } // End of store().

    // toString() for debug.
    public String toString() { return("TitanLicense [" + dBFields[INDEX] + "] "); }

} // End of TitanLicense.
