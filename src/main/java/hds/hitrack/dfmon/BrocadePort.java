/*
 * Represents one port of the system held by BrocadeSys as a persisted sub-object, holding its
 * parent's record address, its index and the port states reported over SNMP. A new port allocates
 * and writes its record at once. A port read back from the file has no parent until hookUp
 * resolves it by address and registers the port with it. store files each column value from a port
 * table walk and reports when the last column has arrived, and produceReport emits the fields as a
 * Port XML element with a zero-based port number.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

//---------------------------------------------------------------------------------------------------------
//
//                                       Brocade Port Treatment
//
//---------------------------------------------------------------------------------------------------------
final class BrocadePort extends FibreSubObject {

/**
 * Base for this class's log codes, so the store failure message logs as 40611.
 */
private final static int logCodeBase = 40000;

    // Field array indexes
    static final int PARENT = 0;
    static final int INDEX = 1;
    static final int TYPE = 2;
    static final int PHYSTATE = 3;
    static final int OPSTATUS = 4;
    static final int ADMSTATUS = 5;
    static final int LINKSTATE = 6;
    static final int TXTYPE = 7;
    static final int CAPACITY = 8;
    static final int FIELD_COUNT = 9;
    /**
     * PORT_NR is not stored: it is a report-only slot just past the stored fields, so report
     * arrays have REPORT_COUNT (10) slots.
     */
    static final int PORT_NR = FIELD_COUNT;
    static final int REPORT_COUNT = 1 + FIELD_COUNT;

    /**
     * In most tables slot 0 is null, so labels start at 1; operStatusLabels instead labels value 0
     * as well.
     */
    private static final String adminStatusLabels[] = {
            null, "Enabled", "Disabled", "Loopback", "Faulty"
        };
    private static final String linkStateLabels[] = {
            null, "Enabled", "Disabled", "Loopback"
        };
    private static final String operStatusLabels[] = {
            "Unknown", "Online", "Offline", "Testing", "Faulty"
        };
    private static final String physStateLabels[] = {
            null, "No Card", "No GBIC", "Laser Fault", "No Light", "No Sync", "In Sync",
            "Port Fault", "Diag Fault", "Lock Ref"
        };
    private static final String txTypeLabels[] = {
            null, "Unknown", "Long Wave Laser", "Short Wave Laser", "Long Wave LED", "Copper"
        };
    private static final String portTypeLabels[] = {
            null, "Stitch", "Flannel", "Loom", "Bloom", "Rdbloom", "Wormhole", "Other",
            "Unknown"
        };
    /**
     * One entry per operStatusLabels value, passed with those labels to the OPSTATUS field.
     */
    private static final int operStatusIndex[] = {
            4, 1, 4, 2, 3
        };
    /**
     * PORT_NR comes first, followed by the state fields; PARENT and INDEX are left out of the
     * report.
     */
    private static final int reportFieldOrder[] = {PORT_NR, TYPE, PHYSTATE, OPSTATUS, ADMSTATUS, LINKSTATE, TXTYPE,
                                                   CAPACITY};
    private static final String portTag = "Port";

    //
    // Used to identify objects and to find subObjects
    //
    static final MibObj table = new MibObj(BrocadeSys.fcPort, 2);
    /**
     * The sequence below maps columns 2 to 7 of this entry to TYPE through TXTYPE, ending with
     * TXTYPE, which store treats as the last column; CAPACITY has no column, so store never sets
     * it.
     */
    static final MibObj entry = new MibTree(table, 1);

    //
    // Used to retrieve the various items of an entry
    //
    static final MibObj sequence[] = {
            new MibStore(entry, 2, TYPE),
            new MibStore(entry, 3, PHYSTATE),
            new MibStore(entry, 4, OPSTATUS),
            new MibStore(entry, 5, ADMSTATUS),
            new MibStore(entry, 6, LINKSTATE),
            new MibStore(entry, 7, TXTYPE),
        };

	/**
	 * Creates and writes a new record for port unit under DataStore.lock, saving the parent's
	 * address so a reloaded port can find it again; init runs after the lock is released.
	 */
	BrocadePort(int unit,BrocadeSys parent) {
        super('2');

        this.parent = parent;
        synchronized(DataStore.lock) {
                startAddress = DataStore.findSpace(type);
                assign();
                ((FieldLong)dBFields[PARENT]).set(parent.getStartAddress());
                ((FieldInt)dBFields[INDEX]).set(unit);
                DataStore.writeRecord(this);
            }			// synchronized(DataStore.lock)

        init();
    }

	/**
	 * Reload path: parent stays null until hookUp.
	 */
	BrocadePort(RandomAccessFile raf) throws IOException {
		super('2');
		parent = null;
		assign();
		FieldType.readFields(dBFields,raf);
        init();
	}

    /**
     * key comes from the stored index and subType is fixed at 1; hookUp registers the port with
     * its parent under that subtype.
     */
    private void init() {
        caption = toString();
        key = new Integer(fieldNum(INDEX));
        subType = 1;
    }

    /**
     * scanned is cleared here and set only when store accepts a value.
     */
    void assign() {
        dBFields = new FieldType[FIELD_COUNT];

        dBFields[PARENT] = new FieldLong("Parent");
        dBFields[INDEX] = new FieldInt("Index");
        dBFields[TYPE] = new FieldEnum("Port Type",portTypeLabels);
        dBFields[PHYSTATE] = new FieldEnum("Physical State",physStateLabels);
        dBFields[OPSTATUS] = new FieldEnum("Operational Status",operStatusLabels,operStatusIndex);
        dBFields[ADMSTATUS] = new FieldEnum("Admin. Status",adminStatusLabels);
        dBFields[LINKSTATE] = new FieldEnum("Link State",linkStateLabels);
        dBFields[TXTYPE] = new FieldEnum("Tx Type",txTypeLabels);
        dBFields[CAPACITY] = new FieldInt("Capacity");

        scanned = false;
    }

    /**
     * PORT_NR has no stored field, so its view is built from the computed zero-based index.
     */
    FieldView getFieldView(int index) {
        if (index != PORT_NR)
            return (super.getFieldView(index));

        return (new FieldView(indexField()));
    }

    /**
     * Finds the parent through the address saved in PARENT and registers this port with it.
     */
    void hookUp() {
        parent = (BrocadeSys)DataStore.getSpecific(dBFields[PARENT].toNumber());
        parent.putSubObject(subType,this);
    }

    /**
     * Copies the stored fields into a larger array, adds the computed index at PORT_NR and writes
     * only the slots listed in reportFieldOrder.
     */
    String produceReport() {
        StringBuffer pReport = new StringBuffer(1000);
        FieldType reportFields[] = new FieldType[REPORT_COUNT];

        //
        //  Add the additional field
        //
        for (int ix = 0; ix < dBFields.length; ix++)
            reportFields[ix] = dBFields[ix];

        reportFields[FIELD_COUNT] = indexField();

        pReport.append("<" + portTag + ">\r\n");
        for (int ix = 0; ix < reportFieldOrder.length; ix++) {
            pReport.append(Util.xmlField(reportFields[reportFieldOrder[ix]]));
        }
        pReport.append("</" + portTag + ">\r\n");
        return (pReport.toString());
    }

    /**
     * Encodes the report with the platform default charset.
     */
    byte[] report() {
        return (produceReport().getBytes());
    }
    
    
	/**
	 * Gets the field schema from a throwaway instance built through the file constructor with a
	 * null file; if that constructor throws, a placeholder paragraph is returned.
	 */
	static String showLayout(int layoutType) {
		BrocadePort bPort = null;

		try { bPort = new BrocadePort(null); }
			catch(Exception nullEx) { }

		if(bPort == null)
			return("<p>No BrocadePort object!</p>\n");

		switch(layoutType) {
			case 0:
				return(FieldType.layoutDataStore(bPort.dBFields,bPort.storeType(),"Brocade Port"));

			case 1:
				FieldType reportFields[] = new FieldType[REPORT_COUNT];

				//
				//  Add the additional field
				//
				for (int ix = 0; ix < bPort.dBFields.length; ix++)
					reportFields[ix] = bPort.dBFields[ix];

				reportFields[FIELD_COUNT] = new FieldInt("Port Number");
				reportFields[FIELD_COUNT] = bPort.indexField();
				return (FieldType.layoutXMLreport(reportFields,reportFieldOrder,portTag,"PortList"));
		}

		return("<p>Bad Type: " + layoutType + "</p>\n");
	}

    /**
     * Port numbers are zero-based, so a stored index of 1 becomes 0, as in toString.
     */
    private FieldInt indexField() {
        FieldInt fIndex = new FieldInt("Index");
        fIndex.set((int) dBFields[INDEX].toNumber() - 1);
        return (fIndex);
    }

    boolean store(int[] oid, String objValue) {
        int ix;

        // Zeroes the last OID element, the row index, so identify matches the column alone; this
        // changes the caller's array in place.
        oid[oid.length - 1] = 0;
        ix = MibObj.identify(oid, sequence);
        if (ix >= 0) {
            scanned = true;
            dBFields[ix].set(objValue);
            return (ix == TXTYPE); // true if at end of fields
        }
        // Unmatched OIDs are logged only in debug mode and leave the fields unchanged.
        if (Config.debug(64)) {
            LogEntry.add(logCodeBase + 611, "BrocadePort.store() ILLEGAL INDEX: " + ix);
        }
        return (false);
    }

    /**
     * Shows the zero-based port number: a stored index of 3 gives "Port 2".
     */
    public String toString() {
        return ("Port " + (dBFields[INDEX].toNumber() - 1));
    }
}
