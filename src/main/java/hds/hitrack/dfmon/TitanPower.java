package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

// Power Supply Register Object for the Titan.
final class TitanPower extends FibreSubXMLObject
{
    private static final int
        LOG_CODE_BASE = 90000;   //For uniqueness in Log.

    // To be used as indices into FieldType[].
    static final int
        PARENT      = 0,
        INDEX       = 1,
        STATUS      = 2,
        FIELD_COUNT = 3,    // Number of Fields.

        // Cluster node number is packed above the index in the INDEX field.
        INDEX_BITCOUNT = 12,
        INDEX_BITMASK  = 0xfff;

    // Some pseudo Fields.
    static final int
        CLUSTER = -1,
        CLINDEX = -2;

    // Enumeration lookup String(s).
    static final String
            [] enumStatus = {null, "Ok", "Failed", "Not Fitted", "Unknown"};

    // Value mapping for enumStatus.
    private static final int
        [] statusIndexMap = {0, 1, 3, 4, 4};
    // XML/HTML Fields arranged in view sequence.
    private static final int
        reportFields[] = {CLUSTER, CLINDEX, STATUS};
    private static final String tagName = "Psu";

    // Related SNMP OIDs.
    static final MibObj
        table  = new MibObj(TitanSys.env, 13),
        entry  = new MibTree(table, 1);
    static final MibObj[] sequence =
    {
            new MibStore(entry, 3, STATUS),
    };


    /**
     * Constructor.
     */
    TitanPower(int nodeIndex, TitanSys parent)
    {
        super('\u00a8');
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
    TitanPower(RandomAccessFile raf) throws IOException
    {
        super('\u00a8');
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
        subType = 0;
    }


    // Attach FieldType[] thing must be called before DataStore deserialization.
    private void createFields()
    {
        dBFields = new FieldType[FIELD_COUNT];
        dBFields[PARENT]  = new FieldLong("Parent DataStore Address");
        dBFields[INDEX]   = new FieldInt("Index");
        dBFields[STATUS]  = new FieldEnum("Status", enumStatus, statusIndexMap);
    }


    // Combines the cluster node number and the index.
    static int buildIndex(int[] oid)
    {
        return((oid[0] << INDEX_BITCOUNT) | oid[1]);
    }

    int getClusterNode()
    {
        return((int)(dBFields[INDEX].toNumber() >> INDEX_BITCOUNT) & INDEX_BITMASK);
    }

    int getIndex()
    {
        return((int)dBFields[INDEX].toNumber() & INDEX_BITMASK);
    }

    String field(int num)
    {
        switch(num)
        {
            default:
                    return(super.field(num));

            case CLUSTER:
                    return(Integer.toString(getClusterNode()));

            case CLINDEX:
                    return(Integer.toString(getIndex()));
        }
    }

    int fieldNum(int num)
    {
        switch(num)
        {
            default:
                    return(super.fieldNum(num));

            case CLUSTER:
                    return(getClusterNode());

            case CLINDEX:
                    return(getIndex());
        }
    }

    FieldView getFieldView(int n)
    {
        FieldType ft = null;

        switch(n)
        {
            default:
                return(super.getFieldView(n));

            case CLINDEX:
                ft = new FieldInt("Index", getIndex());
                break;

            case CLUSTER:
                ft = new FieldInt("Cluster", getClusterNode());
                break;
        }
        return(new FieldView(ft));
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
        FieldType ft = null;

        buff.append("<" + tagName + ">\r\n");    // Header
        for(int i=0; i < reportFields.length; i++)
        {
            switch(reportFields[i])
            {
                default:
                        ft = dBFields[reportFields[i]];
                        break;

                case CLINDEX:
                        ft = new FieldInt("Index", getIndex());
                        break;

                case CLUSTER:
                        ft = new FieldInt("Cluster", getClusterNode());
                        break;
            }
            buff.append(Util.xmlField(ft));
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
        TitanPower ps = null;
        FieldType ft[];

        try { ps = new TitanPower(null); } catch(Exception e) { }
        if(ps == null) return("<p>No TitanPower object!</p>\n");

        switch(type)
        {
            default:
                    return("<p>Bad Type: " + type + "</p>\n");

            case 0:
                return(FieldType.layoutDataStore(ps.dBFields, ps.storeType(), "Titan Power"));

            case 1:
                ft = new FieldType[reportFields.length];
                for(int i=0; i < reportFields.length; i++)
                {
                    switch(reportFields[i])
                    {
                        default:
                            ft[i] = ps.dBFields[reportFields[i]];
                            break;

                        case CLUSTER:
                            ft[i] = new FieldInt("Cluster", ps.getClusterNode());
                            break;

                        case CLINDEX:
                            ft[i] = new FieldInt("Index", ps.getIndex());
                            break;
                    }
                }
                return(FieldType.layoutXMLreport(ft, null, "Psu", "Power"));
        }
    } // End of showLayout()

    // Called by parent when an SNMP VarBind arrives.
    boolean store(int[] oid, String value, int[] startOffset)
    {
        // Which field is this OID for. If we do not know return -1.
        int dex = MibObj.identify(oid, sequence, startOffset);

        if(dex >= 0)
        {
            scanned = true;
            dBFields[dex].set(value);
            return(dex == STATUS);
        }
        else
        {
            if(Config.debug(64))
            {
                LogEntry.add((LOG_CODE_BASE + 612), "TitanPower.store() ILLEGAL INDEX: " + dex);
            }
            return(false);
        }
    } // End of store().

    // toString() for debug.
    public String toString() { return("Titan Power [" + dBFields[INDEX] + "] "); }

} // End of TitanPower.
