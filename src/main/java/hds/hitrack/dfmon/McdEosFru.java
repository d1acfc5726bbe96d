/*
 * Holds one field-replaceable-unit record taken from SNMP table columns, kept in the DataStore
 * file and reported as XML. A record is either created new (space allocated and written under
 * DataStore.lock) or rebuilt from a RandomAccessFile. Either way the INDEX field packs a unit code
 * above a 1-based position, and the caption, key, decodeType and XML position all derive from it.
 * store() fills fields from incoming MIB paths, and hookUp() later attaches the record to its
 * McdEosSys parent.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

// FRU object from McData EOS mibs

final class McdEosFru extends FibreSubObject {

    private static final int baseCode = 29000;

    // field indexes
    static final int INDEX          = 0;    // int: fru code << INDEX_BITCOUNT | 1-based index
    static final int PARENT         = 1;
    static final int STATUS         = 2;
    static final int PARTNUMBER     = 3;
    static final int SERIALNUMBER   = 4;
    static final int POWERONHOURS   = 5;
    static final int TESTDATE       = 6;
    static final int ERRORCODE      = 7;
    static final int OEMPARTNUMBER  = 8;
    static final int FIELD_COUNT    = 9;

    /**
     * With 10 bits, code 3 at position 2 packs to (3<<10)|2 = 3074.
     */
    static final int INDEX_BITCOUNT = 10;
    static final int INDEX_BITMASK  = 1023;
    
    // enumerated status values
    private static final String[] statusLabels = { "Unknown", "Active",
        "Backup", "Update Busy", "Failed" };

    // enumerated fru code values
    static final String[] enumFruCode = { null, "None",
            "Backplane", "Processor", "Switch Module",
            "Fan Tray-Front Bottom Fan", "Fan Tray-Front Top Fan", "Fan Tray-Rear Bottom Fan", "Fan Tray-Rear Bottom Fan",
            "Power Supply", "Power Transfer Module",
            "Line Module", "10G Optical Paddle", "2G Optical Paddle",
            "GBIC", "LMQ", "LMX", "LMO", "18", "19", "SWX", "21", "22", "Optics SFP", "Optics XFP" };

    // bits for status values
    private static final int[] statusBitWidths = { 4, 1, 4, 4, 3 };

    /**
     * Sets the XML element order in report(); INDEX and PARENT are left out.
     */
    private static final int[] reportFields = new int[] {
          STATUS, PARTNUMBER, SERIALNUMBER, POWERONHOURS, TESTDATE, ERRORCODE, OEMPARTNUMBER };

    // MIB objects
    static final MibObj table      = new MibObj (hds.hitrack.dfmon.McdEosSys.fru, 1);
    static final MibObj entry      = new MibTree(table, 1);
    /**
     * Maps table columns 3 to 9 onto field indexes; store() treats the last entry as the end of
     * one unit's data.
     */
    static final MibObj[] sequence = new MibObj[] {
        new MibStore ( entry, 3,  STATUS      ),
        new MibStore ( entry, 4,  PARTNUMBER ),
        new MibStore ( entry, 5,  SERIALNUMBER ),
        new MibStore ( entry, 6,  POWERONHOURS ),
        new MibStore ( entry, 7,  TESTDATE ),
        new MibStore ( entry, 8,  ERRORCODE ),
        new MibStore ( entry, 9,  OEMPARTNUMBER ),
    };

    //  constructors
    McdEosFru(int modType, long parentRef) {
        super('r');
        // findSpace and writeRecord sit in one block on the shared lock, so no other block
        // synchronized on it can run between allocating the space and writing the record.
        synchronized ( DataStore.lock ) {
            startAddress = DataStore.findSpace(type);
            initFields();
            ((FieldLong) dBFields[PARENT]).set(parentRef);
            ((FieldInt) dBFields[INDEX]).set(modType);
            DataStore.writeRecord(this);
        }
        // Runs after the fields are filled because the caption and key are read from INDEX.
        initIdentity();
    }

    // constructor to read data store
    McdEosFru(RandomAccessFile raf) throws IOException {
        super('r');
        initFields();
        // Fields are read in dBFields array order, so initFields must build the array first.
        FieldType.readFields(dBFields, raf);
        initIdentity();
    }

    private void initIdentity() {
        caption = toString();
        key = new Integer(fieldNum(INDEX));
        subType = 1;
    }

    private void initFields() {
        dBFields = new FieldType[FIELD_COUNT];
        dBFields[INDEX]          = new FieldInt  ("Index");
        dBFields[PARENT]         = new FieldLong ("Parent");
        dBFields[STATUS]         = new FieldEnum ("Status", statusLabels, statusBitWidths);
        dBFields[PARTNUMBER  ]   = new FieldString("Part Number", 64);
        dBFields[SERIALNUMBER]   = new FieldString("Serial Number", 64);
        dBFields[POWERONHOURS]   = new FieldInt("Power On Hours");
        dBFields[TESTDATE]       = new FieldString("Final Test Date", 16);
        dBFields[ERRORCODE]      = new FieldInt("Error Code");
        dBFields[OEMPARTNUMBER]  = new FieldString("OEM Part Number", 40);
    }

    /**
     * values[0] is the code and values[1] the 1-based position; a position above 1023 would spill
     * into the code bits.
     */
    static int buildIndex(int[] values) {
        // code, 1-based index
        return (values[0] << INDEX_BITCOUNT) | values[1];
    }

    // decode fru code
    String decodeType() {
        int fc = getCode();
        // Slot 0 of the table is null, so code 0 is handled here too; code 30 gives "Unknown-30".
        if (fc < 1 || fc >= enumFruCode.length) {
            return "Unknown-"+fc;
        } else {
            return enumFruCode[fc];
        }
    }

    int getCode() {
        // 3074 >> 10 = 3, masked to 3.
        return (int) (dBFields[INDEX].toNumber()>>INDEX_BITCOUNT) & INDEX_BITMASK;
    }

    int getIndex() {
        // 3074 & 1023 = 2, minus 1 gives position 1, so callers see a 0-based value.
        return ((int) dBFields[INDEX].toNumber() & INDEX_BITMASK) - 1;
    }

    void hookUp() {
        // The cast fails if the stored reference resolves to anything other than a McdEosSys.
        parent = (McdEosSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
        parent.putSubObject(1, this);
    }

    byte[] report() {

        StringBuilder sb = new StringBuilder(1000);
        // Position is written 0-based, as getIndex returns it.
        sb.append("<Fru Code=\"").append(decodeType()).append("\" Position=\"").append(getIndex()).append("\">\r\n");
        for (int i=0; i<reportFields.length; i++) {
            sb.append(Util.xmlField(dBFields[reportFields[i]]));
        }
        sb.append("</Fru>\r\n");
        // getBytes uses the platform default charset.
        return sb.toString().getBytes();
    }

    static String showLayout(int type) {

        McdEosFru fru = null;
        // Any exception from building a record with a null file is swallowed, and the placeholder
        // paragraph below is returned.
        try { fru = new McdEosFru(null); } catch (Exception e) { }
        if (fru == null) return "<p>No McData EOS Fru (McdEosFru) object!</p>\n";
        // Type 0 lays out the stored record, type 1 the XML report; anything else gives an error
        // paragraph.
        switch (type) {
            case 0:
                return FieldType.layoutDataStore(fru.dBFields, fru.storeType(),
                       "McData EOS FRU");
            case 1:
                return FieldType.layoutXMLreport(fru.dBFields, reportFields,
                       "Fru", "Report");
            default:
             return "<p>Bad Type: "+type+"</p>\n";
        }
    }

    boolean store(int[] idx, String value, int[] dataType) {

        // all correctly built objects get an index
        int inx = MibObj.identify(idx, sequence, dataType);
        // A negative result means the path matches no sequence entry; it is logged only when debug
        // flag 64 is set.
        if (inx < 0) {
            if (Config.debug(64))
                LogEntry.add(29431, "Invalid Object: "+SnmpMon.pathToString(idx));
            return false;
        }

        // store result
        scanned = true;
        dBFields[inx].set(value);

        // this sequence item spawns a new object - tell caller to start a new one
        return ( inx != sequence[sequence.length-1].getFieldId() );
    }

    // description
    public String toString() {
        // Packed index 3074 prints as "FRU [3, 1]".
        return "FRU ["+getCode()+", "+getIndex()+"]";
    }
}
