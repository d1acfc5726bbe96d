package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

// Fan Register Table entry for the Titan SNMP agent.
final class TitanFan extends FibreSubXMLObject
{
    private static final int
        LOG_CODE_BASE = 90000;   //For uniqueness in Log.

    // To be used as indices into FieldType[].
    static final int
        PARENT      = 0,
        INDEX       = 1,
        FITTED      = 2,
        SPEEDSTAT   = 3,
        SPEED       = 4,
        FIELD_COUNT = 5,    // Number of Fields.

        // Used for reporting cluster node, sometimes.
        INDEX_BITCOUNT = 12,
        INDEX_BITMASK  = 0xfff;

    // Some pseudo Fields.
    static final int
        CLUSTER = -1,
        CLINDEX = -2;

    // Enumeration lookup String(s).
    static final String
        [] enumFitted = {null, "Ok", "Ok, ID Wrong", "Not Fitted", "Unknown"},
        enumSpeed  = {null, "Ok", "Warning", "Severe", "Unknown"};

    private static final int
        [] fittedIndexMap = {0, 1, 2, 4, 4},
        speedIndexMap  =  {0, 1, 2, 3, 4};
    // XML + HTML report select Fields and sequence.
    private static final int
        reportFields[] = {CLUSTER, CLINDEX, FITTED, SPEEDSTAT, SPEED};
    private static final String tagName = "Fan";


    static final MibObj
        table = new MibObj(TitanSys.env, 11),
        entry = new MibTree(table, 1);
    static final MibObj[] sequence =
    {
        new MibStore(entry, 3, FITTED),
        new MibStore(entry, 4, SPEEDSTAT),
        new MibStore(entry, 5, SPEED)
    };


    /**
     * Constructor.
     */
    TitanFan(int nodeIndex, TitanSys parent)
    {
        super('\u00a6');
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
    TitanFan(RandomAccessFile raf) throws IOException
    {
        super('\u00a6');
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
        subType = 2;
    }


    // Attach FieldType[] thing must be called before DataStore deserialization.
    private void createFields()
    {
        dBFields = new FieldType[FIELD_COUNT];
        dBFields[PARENT]    = new FieldLong("Parent DataStore Address");
        dBFields[INDEX]     = new FieldInt("Index");
        dBFields[FITTED]    = new FieldEnum("Fitted Status", enumFitted, fittedIndexMap);
        dBFields[SPEEDSTAT] = new FieldEnum("Speed Status", enumSpeed, speedIndexMap);
        dBFields[SPEED]     = new FieldInt("Speed");
    }

    static int buildIndex(int[] oid)
    {
        // Cluster node number in high bits of INDEX field, index
        // within node in low bits.
        return((oid[0] << INDEX_BITCOUNT) | oid[1]);
    }

    // Cluster node is stored in bits just above index.
    int getClusterNode()
    {
        return((int)(dBFields[INDEX].toNumber() >> INDEX_BITCOUNT) &
                    INDEX_BITMASK);
    }

    // Index is the least bits of INDEX field.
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
        TitanFan fn = null;
        FieldType ft[];

        try { fn = new TitanFan(null); } catch(Exception e) { }
        if(fn == null) return("<p>No TitanFan object!</p>\n");

        switch(type)
        {
            default:
                    return("<p>Bad Type: " + type + "</p>\n");

            case 0:
                return(FieldType.layoutDataStore(fn.dBFields, fn.storeType(), "Titan Fan"));

            case 1:
                ft = new FieldType[reportFields.length];
                for(int i=0; i < reportFields.length; i++)
                {
                    switch(reportFields[i])
                    {
                        default:
                            ft[i] = fn.dBFields[reportFields[i]];
                            break;

                        case CLUSTER:
                            ft[i] = new FieldInt("Cluster", fn.getClusterNode());
                            break;

                        case CLINDEX:
                            ft[i] = new FieldInt("Index", fn.getIndex());
                            break;
                    }
                }
                return(FieldType.layoutXMLreport(ft, null, "Fan", "Fans"));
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
            // Assign string SNMP encode number to correct FieldType.
            dBFields[dex].set(value);
            return (dex == SPEED);
        }
        else
        {
            if(Config.debug(64))
            {
                LogEntry.add((LOG_CODE_BASE + 612), "TitanFan.store() ILLEGAL INDEX: " + dex);
            }
            return(false);
        }
    } // End of store().

    // toString() for debug.
    public String toString() { return("TitanFan [" + dBFields[INDEX] + "] "); }

} // End of TitanFan.
