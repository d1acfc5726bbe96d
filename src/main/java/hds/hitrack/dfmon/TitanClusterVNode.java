package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

// Cluster Virtual Node Table.
final class TitanClusterVNode extends FibreSubXMLObject
{
    private static final int
        LOG_CODE_BASE = 90000;   //For uniqueness in Log.

    // To be used as indices into FieldType[].
    static final int
        PARENT   = 0,
        INDEX    = 1,
        NAME     = 2,
        IPADDR   = 3,
        STATUS   = 4,
        ADMIN    = 5,
        HOSTEDBY = 6,
        FIELD_COUNT = 7;    // Number of Fields.

    static final String
        [] enumStatus = {null, "Unknown", "Online", "Offline"},
        enumAdmin  = {"False", "True", "Unknown"};

    private static final int
        [] statusIndexMap = {0, 4, 1, 2};
    private static final int
        reportFields[] = {NAME, IPADDR, STATUS, ADMIN, HOSTEDBY};
    private static final String tagName = "Vnode";


    static final MibObj
        table = new MibObj(TitanSys.clustering, 11),
        entry = new MibTree (table, 1);
    static final MibObj[] sequence =
    {
            new MibStore(entry, 1, INDEX),
            new MibStore(entry, 2, NAME),
            new MibStore(entry, 3, IPADDR),
            new MibStore(entry, 4, STATUS),
            new MibStore(entry, 5, ADMIN),
            new MibStore(entry, 6, HOSTEDBY),
    };


    /**
     * Constructor.
     * Creates a new record in the datastore.
     */
    TitanClusterVNode(int nodeIndex, TitanSys parent)
    {
        super('\u00aa');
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
    TitanClusterVNode(RandomAccessFile raf) throws IOException
    {
        super('\u00aa');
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


    private void initAfterLoad()
    {
        key = new Integer(fieldNum(INDEX));
        caption = toString();
        subType = 4;
    }


    // Attach FieldType[] thing must be called before DataStore deserialization.
    private void createFields()
    {
        dBFields = new FieldType[FIELD_COUNT];
        dBFields[PARENT]   = new FieldLong("Parent DataStore Address");
        dBFields[INDEX]    = new FieldInt("Node");
        dBFields[NAME]     = new FieldString("Name", 30);
        dBFields[IPADDR]   = new FieldString("IP Addr", 30);
        dBFields[STATUS]   = new FieldEnum("Status", enumStatus, statusIndexMap);
        dBFields[ADMIN]    = new FieldEnum("Admin", enumAdmin);
        dBFields[HOSTEDBY] = new FieldShort("Hosted By");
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
        TitanClusterVNode vn = null;

        try { vn = new TitanClusterVNode(null); } catch(Exception e) { }
        if(vn == null) return("<p>No TitanClusterVNode object!</p>\n");

        switch(type)
        {
            default:
                    return("<p>Bad Type: " + type + "</p>\n");

            case 0:
                return(FieldType.layoutDataStore(vn.dBFields, vn.storeType(), "Titan VNode"));

            case 1:
                return(FieldType.layoutXMLreport(vn.dBFields, reportFields, "Vnode", "ClusterVNode"));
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
            return(dex == HOSTEDBY);
        }
        else
        {
            if(Config.debug(64))
            {
                LogEntry.add((LOG_CODE_BASE + 612), "TitanClusterVNode.store() ILLEGAL INDEX: " + dex);
            }
            return(false);
        }
    } // End of store().

    // toString() for debug.
    public String toString() { return("TitanClusterVNode [" + dBFields[INDEX] + "] "); }

} // End of TitanClusterVNode.
