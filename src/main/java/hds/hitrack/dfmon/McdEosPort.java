/*
 * Represents one port of a McData EOS system as a persisted record of ten typed fields, filled
 * from SNMP MIB values, stored in the DataStore and reported as XML. A new port is built from its
 * index and parent reference and written under DataStore.lock, or rebuilt from a RandomAccessFile.
 * hookUp then attaches it to its McdEosSys parent. store takes each incoming MIB value, maps its
 * path through sequence to a field slot, and tells the caller when a port is complete. report and
 * showLayout render only the slots listed in reportFields.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class McdEosPort extends FibreSubObject {

    private static final int baseCode = 29000;

    // fields
    static final int INDEX       = 0;
    static final int PARENT      = 1;
    static final int TYPE        = 2;
    static final int STATUS      = 3;
    static final int CONNECTOR   = 4;
    static final int DISTANCE    = 5;
    static final int XCEIVERTYPE = 6;
    static final int MEDIA       = 7;
    static final int SPEEDCAP    = 8;
    static final int REASONCODE  = 9;
    /**
     * FIELD_COUNT sizes dBFields in initFields, so it must stay one more than the highest slot
     * constant above.
     */
    static final int FIELD_COUNT =10;

    private static final String[] statusLabels = { null, "Up", "Down", "Failed", "Optics Not Present" };
    private static final String[] connectorNames = { null, "Unknown", "lc", "mt-rj", "mu", "hssdc-ii" };
    private static final String[] distanceNames = { "Unknown", "Medium Long Distance", "Long Distance", "Intermediate Distance",
                                         "Short Distance", "Very Long Distance" };
    private static final String[] xceiverNames = { "Unknown", "Elec Intra Enclosure", "Elec Inter Enclosure",
                                         "Long-Wave Laser LL", "Short-Wave Laser OFC", "Short-Wave Laser no-OFC",
                                         "Long-Wave Laser-LC" };
    private static final String[] mediaNames = { "Twin Axial Pair", "Shielded Twisted Pair", "Miniature Coax", "Video Coax",
                                         "Multi-Mode 62.5m", "Multi-Mode 50m", "Extended Bandwidth Multi-Mode 50m",
                                         "Single Mode" };
    private static final String[] speedCapNames = { "100 MBs", "200 MBs", "400 MBs", "1200 MBs" };
    private static final String[] reasonNames = new String[] { null,
        "None", "Unknown", "ASIC Out Of Service", "Tx Fault", "Too Many Ints",
        "Rx Async FIFO Perr", "Rx Sync FIFO Perr", "Rx Async Data FIFO Overrun", "Rx Async Status FIFO Overrun",
        "Tx Data FIFO Perr", "Tx Rewrite FIFO Perr",
        "Tx FIFO Underrun", "Tx CRC Error", "Too Many GBIC Events",
        "PFI Rx Errors", "PFI Rx Errors Internal",
        "Too Many Disparity Errors",
        "Invalid 10GPaddle Config."
    };
    private static final String[] portTypeNames = { null, "Unknown", "1F-FC", "2G-FC", "1G2G-FC", "10G-FC" };

    // bits for status values
    private static final int[] statusBitWidths = { 0, 1, 4, 3, 4 };

    /**
     * Sets the element order in report and in layoutXMLreport; INDEX and PARENT are left out, and
     * the index appears instead as an attribute of the Port element.
     */
    private static final int[] reportFields = new int[] {
          TYPE, STATUS, CONNECTOR, DISTANCE, XCEIVERTYPE, MEDIA, SPEEDCAP, REASONCODE };

    /**
     * Each mask array matches its name array in length: distance 6, xceiver 7, media 8, speed cap
     * 4.
     */
    private static final short[] distanceBits = { 128, 16, 8, 4, 2, 1 };
    private static final short[] xceiverBits = { 128, 64, 32, 16, 8, 4, 2 };
    private static final short[] mediaBits = { 128, 64, 32, 16, 8, 4, 2, 1 };
    private static final short[] speedCapBits = { 128, 32, 8, 2 };

    // MIB objects
    static final MibObj table      = new MibObj (hds.hitrack.dfmon.McdEosSys.port, 1);
    static final MibObj entry      = new MibTree (table, 1);
    /**
     * Maps MIB column numbers under entry to field slots; column 4 has no item. REASONCODE is
     * last, and store treats it as the end of one port's values.
     */
    static final MibObj[] sequence = new MibObj[] {
        new MibStore ( entry,  2,  TYPE        ),
        new MibStore ( entry,  3,  STATUS      ),
        new MibStore ( entry,  5,  CONNECTOR   ),
        new MibStore ( entry,  6,  DISTANCE    ),
        new MibStore ( entry,  7,  XCEIVERTYPE ),
        new MibStore ( entry,  8,  MEDIA       ),
        new MibStore ( entry,  9,  SPEEDCAP    ),
        new MibStore ( entry, 10,  REASONCODE  ),
    };

    //  constructors
    McdEosPort(int modType, long parentRef) {
        super('u');
        // findSpace and writeRecord run under the same lock, so the space found is the space this
        // record is written to.
        synchronized ( DataStore.lock ) {
            startAddress = DataStore.findSpace(type);
            initFields();
            ((FieldLong) dBFields[PARENT]).set(parentRef);
            ((FieldInt) dBFields[INDEX]).set(modType);
            DataStore.writeRecord(this);
        }
        // Runs after the fields are set, because caption and key are read from them.
        initIdentity();
    }

    // constructor to read data store
    McdEosPort(RandomAccessFile raf) throws IOException {
        super('u');
        // The field objects must exist before readFields fills them from the file in slot order.
        initFields();
        FieldType.readFields(dBFields, raf);
        initIdentity();
    }

    private void initIdentity() {
        caption = toString();
        key = new Integer(fieldNum(INDEX));
        subType = 2;
    }

    private void initFields() {
        dBFields = new FieldType[FIELD_COUNT];
        dBFields[INDEX]       = new FieldInt    ("Index");
        dBFields[PARENT]      = new FieldLong   ("Parent");
        dBFields[TYPE]        = new FieldEnum   ("Port Type", portTypeNames);
        dBFields[STATUS]      = new FieldEnum   ("Status", statusLabels, statusBitWidths);
        dBFields[CONNECTOR]   = new FieldEnum   ("Connector", connectorNames);
        dBFields[DISTANCE]    = new FieldBitField("Distance", distanceBits, distanceNames);
        dBFields[XCEIVERTYPE] = new FieldBitField("Xceiver Type", xceiverBits, xceiverNames);
        dBFields[MEDIA]       = new FieldBitField("Media", mediaBits, mediaNames);
        dBFields[SPEEDCAP]    = new FieldBitField("Speed Cap", speedCapBits, speedCapNames);
        dBFields[REASONCODE]  = new FieldEnum   ("Reason", reasonNames);
    }

    /**
     * Takes the first index component as is, keeping it 1-based; report and toString subtract one
     * when displaying it.
     */
    static int buildIndex(int[] values) {
        // 1-based index
        return values[0];
    }

    void hookUp() {
        // Finds the parent by the reference stored in PARENT; the cast assumes that record is a
        // McdEosSys.
        parent = (McdEosSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
        parent.putSubObject(3, this);
    }

    byte[] report() {

        StringBuilder sb = new StringBuilder(1000);
        // The stored index is 1-based, so INDEX 3 is written as Index="2".
        sb.append("<Port Index=\"").append(fieldNum(INDEX)-1).append("\">\r\n");
        for (int i=0; i<reportFields.length; i++) {
            sb.append(Util.xmlField(dBFields[reportFields[i]]));
        }
        sb.append("</Port>\r\n");
        return sb.toString().getBytes();
    }

    static String showLayout(int type) {

        McdEosPort port = null;
        // Builds a port with no file only to get its field layout; any exception leaves port null
        // and yields the message below.
        try { port = new McdEosPort(null); } catch (Exception e) { }
        if (port == null) return "<p>No McData EOS Port (McdEosPort) object!</p>\n";
        // Type 0 describes the data store layout and type 1 the XML report; any other value is
        // rejected.
        switch (type) {
            case 0:
                return FieldType.layoutDataStore(port.dBFields, port.storeType(),
                       "McData EOS Port");
            case 1:
                return FieldType.layoutXMLreport(port.dBFields, reportFields,
                       "Port", "Report");
            default:
                 return "<p>Bad Type: "+type+"</p>\n";
        }
    }

    boolean store(int[] idx, String value, int[] dataType) {

        // all correctly built objects get an index
        int inx = MibObj.identify(idx, sequence, dataType);
        // A negative result means the path matched no item in sequence; it is logged only when
        // debug flag 64 is on.
        if (inx < 0) {
            if (Config.debug(64))
                LogEntry.add(29451, "Invalid Object: "+SnmpMon.pathToString(idx));
            return false;
        }

        // store result
        scanned = true;
        // inx is used directly as the dBFields slot. After storing, store returns false when the
        // item just stored is REASONCODE, which tells the caller to start a new port; any other
        // stored item returns true.
        dBFields[inx].set(value);

        // this sequence item spawns a new object - tell caller to start a new one
        return ( inx != sequence[sequence.length-1].getFieldId() );
    }

    // description
    public String toString() {
        // Shows the zero-based number, so INDEX 1 gives "Port 0", matching report.
        return "Port "+(dBFields[INDEX].toNumber()-1);
    }
}
