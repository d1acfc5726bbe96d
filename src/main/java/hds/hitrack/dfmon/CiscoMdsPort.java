/*
 * Keeps one port of a Cisco MDS fibre-channel switch as a fixed array of typed fields, which is
 * saved in the DataStore, filled from SNMP walks of the fcFe interface table and written out as
 * report lines. A new port is built from its interface index and owning switch, given record space
 * under DataStore.lock and written at once. A port read back from a file has only its fields until
 * hookUp finds the parent again through the stored address and registers the port under it. SNMP
 * values come in through store, which uses sequence to map each OID to a field slot, and
 * field(PORT_NUMBER) decodes the bit layout of the interface index into readable text.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
* Data object describing a Port on a Cisco Fabric Switch.
*/
final class CiscoMdsPort extends FibreSubObject {

    private static final int eventIdBase = 27000;

    /*
    * Array positions.
    */
    static final int FCPH_VERSION = 0;
    static final int ADMIN_MODE = 1;
    static final int OPER_MODE = 2;
    static final int IF_SPEED = 3;
    static final int BEACON = 4;
    static final int OPER_STATUS_CAUSE = 5;
    static final int ADMIN_TRUNK_MODE = 6;
    static final int OPER_TRUNK_MODE = 7;
    static final int BB_CREDIT_MODEL = 8;
    static final int TX_TYPE = 9;
    static final int CONNECTOR_TYPE = 10;
    static final int INDEX = 11;
    static final int FCBB_CREDIT = 12;
    static final int RX_DATA_SIZE = 13;
    static final int OPER_RXBB_CREDIT = 14;
    static final int CHANNEL_IF_INDEX = 15;
    static final int HOLD_TIME = 16;
    static final int ADMIN_RXBB_CREDIT = 17;
    static final int ADMIN_RXBB_CM_ISL = 18;
    static final int ADMIN_RXBB_CM_FX = 19;
    static final int PARENT = 20;
    static final int IF_WWN = 21;
    static final int OPER_STATUS_DESCR = 22;
    static final int SERIAL_NR = 23;
    static final int REVISION = 24;
    static final int VENDOR = 25;
    static final int SFP_SERIALID_DATA = 26;
    static final int PART_NUMBER = 27;
    /**
     * One more than the highest slot above, and it sizes dBFields in createFields, so a new field
     * needs a new slot below it and this value raised to match; FCPH_VERSION and FCBB_CREDIT have
     * no entry in sequence, so store never fills them.
     */
    static final int MAX_FIELDS = 28;

    /**
     * Negative, so it cannot clash with a dBFields slot; field() takes it as a request for the
     * decoded interface index rather than a stored value.
     */
    static final int PORT_NUMBER = -1;

    /*
    * Report layout.
    */
    private final short [] reportFieldOrder = {INDEX, IF_WWN, ADMIN_MODE,
      OPER_MODE, IF_SPEED, BEACON, CHANNEL_IF_INDEX, OPER_STATUS_CAUSE,
      OPER_STATUS_DESCR, ADMIN_TRUNK_MODE, OPER_TRUNK_MODE, BB_CREDIT_MODEL,
      HOLD_TIME, TX_TYPE, CONNECTOR_TYPE, SERIAL_NR, REVISION, VENDOR,
      SFP_SERIALID_DATA, PART_NUMBER, ADMIN_RXBB_CREDIT, ADMIN_RXBB_CM_ISL,
      ADMIN_RXBB_CM_FX, OPER_RXBB_CREDIT, RX_DATA_SIZE};


    /*----------------
    * Enums for translation of names to values.
    *---------------*/
    private static final String [] bbCreditModelNames = {
      null, "regular", "alternate"};

    /**
     * Passed to FieldEnum together with operStatusCauseLevels, and the two are matched by
     * position, so adding or removing a cause here needs a matching entry in the levels table.
     */
    private static final String[] operStatusCauseNames = {
      null, "Other", "None", "HW Failure", "Loopback Diag Failure",
      "Error Disabled", "SW Failure", "Link Failure", "Offline",
      "Non Participating", "Initializing", "VSAN Inactive", "Admin Down",
      "Channel Admin Down", "Channel Oper Suspended",
      "Channel Config in Progress", "RCF in Progress",
      "ELP Failure Isolation", "ESC Failure Isolation",
      "Domain Overlap Isolation", "Domain Addr Assign Failure Isolation",
      "Domain Other Side Port Isolation", "Domain Invalid RCF Received",
      "Domain Manager Disabled", "Zone Merge Failure Isolation",
      "VSAN Mismatch Isolation", "Parent Down", "SRC Port Not Bound",
      "Interface Removed", "FCOT Not Present", "FCOT Vendor Not Supported",
      "Incompatible Admin Mode", "Incompatible Admin Speed",
      "Suspended by Mode", "Suspended by Speed", "Suspended by WWN",
      "Domain Max ReTx Failure", "EPP Failure", "Port VSAN Mismatch Isolation",
      "Loopback Isolation", "Upgrade in Progress",
      "Incompatible Admin Rx BB Credit",
      "Incompatible Admin Rx Buffer Size", "Port Channel Members Down",
      "Zone Remote No Resp Isolation", "First port Up as E-Port",
      "First Port Not Up", "Peer FC IP Port Closed Connection",
      "Peer FC IP Port Reset Connection", "FC IP Port Max Re-Tx",
      "FC IP Port Keep-Alive Timer Expire", "FC IP Port Persist Timer Expire",
      "FC IP Port Src Link Down", "FC IP Port Src Admin Down",
      "FC IP Port Admin Cfg Change", "FC IP Src Port Removed",
      "FC IP Src Module Not Online", "Invalid Config.", "Port Bind Failure",
      "Port Fabric Bind Failure", "No Common VSAN Isolation",
      "FICON VSAN Down", "Invalid Attachment", "Port Blocked",
      "Incompatible Admin Port Rx BB-credit Perf. Buffers",
      "Too Many invalid FLOGIs", "Denied Due to Port Binding",
      "ELP Failure Rev MisMatch", "ELP Failure Class F-Param Error",
      "ELP Failure Class N-Param Error",
      "ELP Failure Unknown Flow Ctl. Code",
      "ELP Failure Invalid Flow Ctl. Code", "ELP Failure Invalid Port Name",
      "ELP Failure Invalid Switch Name",
      "ELP Failure R_A_TOV or E_D_TOV MisMatch",
      "ELP Failure Loopback Detected", "ELP Failure Invalid Tx BB Credit",
      "ELP Failure Invalid PayLoad Size", "Bundle Mis-Config",
      "Bit-Err Rate Threshold Exceeded",
      "Link Fail - Link Reset", "Link Fail - Port Init Fail",
      "Link Fail - Port Unusable", "Link Fail - Loss of Signal",
      "Link Fail - Loss of Sync", "Link Fail - NOS Rcvd",
      "Link Fail - OLS Rcvd", "Link Fail - Debounce Timeout",
      "Link Fail - LR Rcvd B2B", "Link Fail - Credit Loss",
      "Link Fail - Rx-Q Overflow", "Link Fail - Too Many INTR",
      "Link Fail - LIP Rcvd B2B", "Link Fail - Credit Loss B2B",
      "Link Fail - OPN Timeout B2B", "Link Fail - OPN Returned B2B",
      "Link Fail - LIP F8 Rcvd.", "Link Fail - Line Card Port Shutdown",
      "FCSP Authentication Failure", "FCOT Checksum Error", "Ohms Ext LB Test",
      "Invalid Fabric Bind Exch.", "TOV MisMatch", "FiCon Not Enabled",
      "FiCon No Port Number", "FiCon Being Enabled"};

    /**
     * Serves both the ADMIN_MODE and OPER_MODE fields, so a change here alters both.
     */
    private static final String [] adminModeNames = {
      null, "Auto", "F", "FL", "E", "B", "FX", "SD",
      "TL", "N", "NL", "NX", "TE", "FV", "Down"};

    private static final String [] ifSpeedNames = {
      null, "Auto", "1 Gbit", "2 Gbit"};

    /**
     * Shared by the admin and oper trunk mode fields.
     */
    private static final String [] trunkModeNames = {
      null, "Non Trunk", "Trunk", "Auto"};

    private static final String [] transmitterTypeNames = {
      null, "Unknown", "Long Wave Laser", "Short Wave Laser",
      "LongWave Laser Cost Reduced", "Electrical"};

    private static final String [] connectorTypeNames = {
      null, "Unknown", "Other", "GBIC", "Embedded", "GLM",
      "GBIC with Serial ID", "GBIC without Serial ID",
      "SFP with Serial ID", "SFP without Serial ID"};

    /**
     * Each entry belongs to the operStatusCauseNames entry at the same position and goes to the
     * same FieldEnum.
     */
    private static final int [] operStatusCauseLevels = {1, 1, 1, 3, 2, 2, 3, 2, 4, 1, 1, 4, 4, 4, 4, 1, 4, 2, 2, 1, 4, 4, 4, 4, 4, 4,
      4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2, 4, 2,
      2, 2, 4, 4, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
      2, 2, 2, 2, 2, 2, 2, 2};


    private static int[] cachedIndexTable = null;

    /*
    * Static MIB object definitions.
    */
    static final MibObj fcfeObjects = new MibTree(CiscoSys.fcFeMib, 1);
    static final MibObj fcfeConfig = new MibTree(fcfeObjects, 1);
    static final MibObj configName = new MibObj(fcfeConfig, 1);
    static final MibObj ifTable = new MibObj(fcfeConfig, 2);
    /**
     * Row node of the interface table; the column numbers in sequence are arcs beneath it.
     */
    static final MibObj entry = new MibTree(ifTable, 1);

    /**
     * Each MibStore ties a table column to a dBFields slot, and identify returns that slot.
     * Columns 11 to 14 are not listed. OPER_TRUNK_MODE (column 10) sits last on purpose, because
     * store takes the field of the last entry as the end of a row.
     */
    static final MibObj [] sequence = {
      new MibStore(entry, 1, IF_WWN, 2),
      new MibStore(entry, 2, ADMIN_MODE),
      new MibStore(entry, 3, OPER_MODE),
      new MibStore(entry, 4, IF_SPEED, 2),
      new MibStore(entry, 5, BEACON, 2),
      new MibStore(entry, 6, CHANNEL_IF_INDEX, 2),
      new MibStore(entry, 7, OPER_STATUS_CAUSE),
      new MibStore(entry, 8, OPER_STATUS_DESCR),
      new MibStore(entry, 9, ADMIN_TRUNK_MODE),
      new MibStore(entry, 15, BB_CREDIT_MODEL, 2),
      new MibStore(entry, 16, HOLD_TIME, 2),
      new MibStore(entry, 17, TX_TYPE, 2),
      new MibStore(entry, 18, CONNECTOR_TYPE, 2),
      new MibStore(entry, 19, SERIAL_NR, 2),
      new MibStore(entry, 20, REVISION, 2),
      new MibStore(entry, 21, VENDOR, 2),
      new MibStore(entry, 22, SFP_SERIALID_DATA, 2),
      new MibStore(entry, 23, PART_NUMBER, 2),
      new MibStore(entry, 24, ADMIN_RXBB_CREDIT, 2),
      new MibStore(entry, 25, ADMIN_RXBB_CM_ISL, 2),
      new MibStore(entry, 26, ADMIN_RXBB_CM_FX, 2),
      new MibStore(entry, 27, OPER_RXBB_CREDIT, 2),
      new MibStore(entry, 28, RX_DATA_SIZE, 2),
      new MibStore(entry, 10, OPER_TRUNK_MODE)};


    /**
     * Create a new port object and write it to the data store.
     * @param portIndex interface index of the port
     * @param parent owning switch
    */
    CiscoMdsPort(int portIndex, CiscoSys parent) {

        // createFields must run before anything touches dBFields, because it allocates the array.
        super('U');
        this.createFields();
        this.parent = parent;
        ((FieldInt) dBFields[INDEX]).set(portIndex);
        ((FieldLong) dBFields[PARENT]).set(this.parent.getStartAddress());

        // Finding space and writing the record share one lock, so no other writer can claim the
        // same space between the two calls.
        synchronized (DataStore.lock) {
            startAddress = DataStore.findSpace(type);
            DataStore.writeRecord(this);
        }
        // Runs after INDEX is set, because the caption and key are built from it.
        initIdentity();
    }


    /**
     * Instantiate subclass with content read from data store.
     * @param f data store file
    */
    CiscoMdsPort(RandomAccessFile f) throws IOException {

        super('U');
        this.createFields();
        // Fills every slot from the file's current position; initIdentity then takes the key from
        // the stored INDEX.
        FieldType.readFields(dBFields, f);
        initIdentity();
    }


    /**
     * Set instance caption, key and sub type.
     */
    private void initIdentity() {

        // The key is parsed back from the text of INDEX with Integer(String), which throws
        // NumberFormatException unless field(INDEX) gives decimal digits.
        caption = (new StringBuffer("Port [")).append(field(INDEX))
          .append(']').toString();
        key = new Integer(field(INDEX));
        subType = 1;
    }


    /**
     * Create the dBFields array for this instance.
     */
    private void createFields() {

        // All 28 slots get an object here, so code that walks the whole array meets no null slot.
        dBFields = new FieldType[MAX_FIELDS];
        dBFields[FCPH_VERSION] = new FieldByte("FCPH Version");
        dBFields[ADMIN_MODE] = new FieldEnum("Admin. Mode", adminModeNames);
        dBFields[OPER_MODE] = new FieldEnum("Oper. Mode", adminModeNames);
        dBFields[IF_SPEED] = new FieldEnum("I/F Speed", ifSpeedNames);
        // Beacon uses the shared SNMP truth-value names instead of a table of its own.
        dBFields[BEACON] = new FieldEnum("Beacon", SnmpMon.enumTruthValue);
        dBFields[OPER_STATUS_CAUSE] = new FieldEnum("Oper. Status Cause",
          operStatusCauseNames, operStatusCauseLevels);
        dBFields[ADMIN_TRUNK_MODE] = new FieldEnum("Admin. Trunk Mode",
          trunkModeNames);
        dBFields[OPER_TRUNK_MODE] = new FieldEnum("Oper. Trunk Mode",
          trunkModeNames);
        dBFields[BB_CREDIT_MODEL] = new FieldEnum("BB Credit Model",
          bbCreditModelNames);
        dBFields[TX_TYPE] = new FieldEnum("Transmitter Type",
          transmitterTypeNames);
        dBFields[CONNECTOR_TYPE] = new FieldEnum("Connector Type",
          connectorTypeNames);
        dBFields[INDEX] = new FieldInt("Index");
        dBFields[FCBB_CREDIT] = new FieldInt("FC BB Credit");
        dBFields[RX_DATA_SIZE] = new FieldInt("Rx Data Size");
        dBFields[OPER_RXBB_CREDIT] = new FieldInt("Oper Rx BB Credit");
        dBFields[CHANNEL_IF_INDEX] = new FieldInt("Channel I/F Index");
        dBFields[HOLD_TIME] = new FieldInt("Hold Time");
        dBFields[ADMIN_RXBB_CREDIT] = new FieldInt("Admin Rx BB Credit");
        dBFields[ADMIN_RXBB_CM_ISL] = new FieldInt("Admin Rx BB Credit Mode ISL");
        dBFields[ADMIN_RXBB_CM_FX] = new FieldInt("Admin Rx BB Credit Mode Fx");
        dBFields[PARENT] = new FieldLong("Parent CiscoSys Address");
        // Each string field takes a width of 40.
        dBFields[IF_WWN] = new FieldString("I/F WWN", 40);
        dBFields[OPER_STATUS_DESCR] = new FieldString(
          "Oper Status Description", 40);
        dBFields[SERIAL_NR] = new FieldString("Serial Nr.", 40);
        dBFields[REVISION] = new FieldString("Revision", 40);
        dBFields[VENDOR] = new FieldString("Vendor", 40);
        dBFields[SFP_SERIALID_DATA] = new FieldString("SFP Serial ID Data", 40);
        dBFields[PART_NUMBER] = new FieldString("Part Number", 40);
    }


    String field(int i) {
        if (i == PORT_NUMBER) {
            // The index is cast to int, so only its low 32 bits are decoded.
            int ifIndex = (int) dBFields[INDEX].toNumber();
            // the top byte of the interface index selects the interface group
            int ifGroup = ifIndex >> 24;
            switch (ifGroup) {
                case 4:
                    // Builds the text from three masked bit ranges: bits 20 to 23 shifted by 19,
                    // bits 8 to 19 shifted by 12, and the low byte as the channel number.
                    return "Port-Channel: sub-" + ((ifIndex & 0xf00000) >> 19)
                            + "arg-" + ((ifIndex & 0xfff00) >> 12)
                            + "channel-num" + (ifIndex & 0xff);
                case 2:
                case 1: {
                    // Linecard is 5 bits and port is 7 bits; both are shown plus one.
                    int linecard = (ifIndex & 0xf80000) >> 19;
                    int port = (ifIndex & 0x7f000) >> 12;
                    int subIf = ifIndex & 0xfff;
                    String type = (ifGroup == 1) ? "Physical FC" : "Physical Eth";
                    String portName = type + ": Linecard-"
                            + (linecard + 1) + " Port-"
                            + (port + 1);
                    // The suffix is added only when the low 12 bits are non-zero, so a plain
                    // physical port has none.
                    if (subIf != 0) {
                        portName += " SubIF-" + subIf;
                    }
                    return portName;
                }
                // Groups 5 and 11 decode linecard and port as in groups 1 and 2, but show no
                // sub-interface.
                case 5:
                case 11: {
                    String type;
                    int linecard = (ifIndex & 0xf80000) >> 19;
                    int port = (ifIndex & 0x7f000) >> 12;
                    if (ifGroup == 5) {
                        type = "Management-Sup";
                    }
                    else {
                        type = "iSCSI";
                    }
                    return type + ": Linecard-" + (linecard + 1) + " Port-" + (port + 1);
                }
                // The low 12 bits are shown plus one as the VSAN number, like linecard and port.
                case 8:
                    return "VSAN: Linecard-" + (((ifIndex & 0xf80000) >> 19) + 1)
                            + " Port-" + (((ifIndex & 0x7f000) >> 12) + 1)
                            + " VSAN-" + ((ifIndex & 0xfff) + 1);
                case 15:
                case 10: {
                    // Unlike the other groups, the tunnel id is shown without adding one.
                    int tnlId = (ifIndex & 0xfff);
                    String prefix = (ifGroup == 10) ? "FCip" : "fcmpls-tnnl";
                    return prefix + ": Tunnel-" + tnlId;
                }
                // Any other group, including the negative groups noted above, falls back to the
                // index as 8 hex digits.
                default:
                    return Util.fmtHexValue(ifIndex, 8);
            }
        }
        else {
            // All real slot numbers go to the shared field formatting.
            return (super.field(i));
        }
    }


    /**
     * Used for ports read from a file, whose parent is not set by the file constructor; it needs
     * the CiscoSys at the stored address to be obtainable through DataStore.getSpecific. The
     * subType of 1 set in initIdentity selects where the port is filed under its parent.
     */
    void hookUp() {

        parent = (CiscoSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
        parent.putSubObject(subType, this);
    }


    /**
     * Create a report data line with fields in a logical sequence.
     * @return a byte array with the line content.
    */
    byte[] report() {

        // Uses the same "CPTA" tag and field order that showLayout documents, so reports and
        // layout text stay in step.
        return (FieldType.reportLine("CPTA", dBFields,
          reportFieldOrder));
    }


    /**
     * Return a string with field layout information for this class.
     * @param oType type of output format
     * @return the answer, formatted according to the value of oType.
    */
    static String showLayout(int oType) {

        // A throwaway instance is built only to get its field array; if the file constructor
        // throws on the null file, t stays null and the fallback message is returned.
        CiscoMdsPort t = null;

        try {
            t = new CiscoMdsPort((RandomAccessFile) null);
        }
        catch (Exception e) {
        }
        if (t == null) {
            return ("<p>No CiscoMdsPort object!</p>\n");
        }
        switch (oType) {
            // 0 describes the DataStore record layout, 1 describes the report line layout, and any
            // other value returns an error paragraph.
            case 0:
                return (FieldType.layoutDataStore(t.dBFields, t.storeType(),
                "Cisco MDS Port"));
            case 1:
                return (FieldType.layoutReport(t.dBFields, t.reportFieldOrder,
                "CPTA", "Cisco MDS Port"));
            default:
                return ("<p>Bad Type: " + oType + "</p>\n");
        }
    }


    /**
     * Store SNMP information into this instance's variables as defined in
     * this class's MIB sub-tree.
     * @param p MIB object path
     * @param v object's value, as SNMP transmission string
     * @param pIdx passed on to MibObj.identify
     * @return true if additional MIB objects may be associated with
     * the object's parent, false if none is expected.
    */
    boolean store(int p[], String v, int[] pIdx) {

        int myOid;
        int myField;
        // Returns the dBFields slot of the matching sequence entry, or a negative value when the
        // path is not in the table.
        myOid = MibObj.identify(p, sequence, pIdx);
        if (myOid < 0) {
            // Unknown objects are logged only when debug flag 64 is set; returning false tells the
            // caller to expect nothing more for this parent.
            if (Config.debug(64)) {
                LogEntry.add(27410, (new StringBuffer(
                  "Invalid Object: ")).append(SnmpMon.pathToString(p)).toString());
            }
            return false;
        }
        myField = myOid;
        // The raw SNMP string is handed to the field, which converts it by its own type.
        dBFields[myField].set(v);
        // Marks this port as updated by the current scan.
        scanned = true;
        // Returns true for every column except the last one in sequence, so storing
        // OPER_TRUNK_MODE ends the row; for example, storing ADMIN_MODE returns true.
        return (myField != sequence[sequence.length - 1].getFieldId());
    }


    public String toString() {

        // Shows the decoded port text and the record address as 8 hex digits.
        return "Cisco MDS Port: " + field(PORT_NUMBER) + " DataStore Address 0x"
          + Util.fmtHexValue(getStartAddress(), 8);
    }
}
