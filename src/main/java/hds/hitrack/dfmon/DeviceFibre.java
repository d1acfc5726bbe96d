/*
 * Models a monitored fibre device as a store record, with linked port and system-data records
 * reached through addresses kept in fields 12, 13 and 14. New devices are written under the store
 * lock, and existing ones are read field by field from the store file. Ports and system data are
 * then loaded lazily on first use. determineType maps the object ID found by an SNMP walk to a
 * type code in status bits 0x0FF0, and getDataRecord uses that code to choose which system-data
 * record to create. Reports come out as a fixed 221-byte binary line or an XML config fragment,
 * and both can hide the IP address through configuration.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;

final class DeviceFibre extends Device {

    private static final int logCodeBase = 41000;
    /**
     * Type codes live in the status word under mask 0x0FF0; the low nibble is read separately,
     * where 2 marks a communication error in both reports.
     */
    static final int statusTypeBrocade = 0x0010;
    static final int statusTypeBrocadeGeneric = 0x0110;
    static final int statusTypeCisco = 0x0020;
    static final int statusTypeInrange = 0x0030;
    static final int statusTypeMcData = 0x0040;
    static final int statusTypeMcDataEos = 0x0140;
    static final int statusTypeMcdNishan = 0x0240;
    static final int statusTypeNetApp = 0x0050;
    static final int statusTypeAdic = 0x0060;
    static final int statusTypeAdicI2k = 0x0161;
    static final int statusTypeArchivas = 0x0070;
    static final int statusTypeTitan = 0x0080;
    /**
     * Flag bits sit above the type mask, so they do not disturb the 0x0FF0 type field.
     */
    static final int statusCompareDone = 0x10000;
    static final int statusFCscanExceeded = 0x40000;
    static final int statusCreatedSerial = 0x80000;
    private static final String reportHeader = "HTKA";
    /**
     * Indexes of the two extra string fields that initFields places at the end of the field array.
     */
    static final int SECURITYID = 15;
    static final int TELNETID = 16;

    static final int MAX_FIELD = 17;
    static final int fieldType = -101;

    /**
     * Cached once per process from configuration by determineType, so later changes to that
     * setting are not seen.
     */
    private static String brocadeInrangeTest = null;

    private DevicePort primaryPort;
    private DevicePort secondaryPort;
    private FibreSystemData systemData;
    private int errorCount;
    private int warningCount;
    private String errorText;
    private boolean mibWalk;

    // Record type searched for in the store.
    private static char[] deviceType = { '\u0102' };

    DeviceFibre(String nameIn, String locIn, String serIn,
                String siteIdIn, String IPaddrA, String IPaddrB,
                String user) {
        super('\u0102');
        initFields();
        primaryPort = new DevicePort(IPaddrA, 2);
        if (IPaddrB.trim().length() > 0) {
            secondaryPort = new DevicePort(IPaddrB, 2);
        }
        else {
            secondaryPort = null;
        }
        // Holding the store lock keeps findSpace and the first writeRecord together, so no other
        // writer can take the same space in between.
        synchronized (DataStore.lock) {
            startAddress = DataStore.findSpace(type);
            dBFields[0].set(nameIn);
            dBFields[1].set(locIn);
            dBFields[2].set(serIn);
            dBFields[3].set(siteIdIn);
            dBFields[15].set(user);
            // Field 14 is set to 0 below, meaning no system data yet; getDataRecord later treats 0
            // as "create on demand".
            dBFields[4].set("New Entry");
            ((FieldLong) dBFields[12]).set(primaryPort.getStartAddress());
            ((FieldLong) dBFields[14]).set(0L);
            ((FieldLong) dBFields[13]).set(
                    secondaryPort == null ? 0L : secondaryPort.getStartAddress());
            ((FieldInt)dBFields[6]).set(8197);
            
            DataStore.writeRecord(this);
        }
    }

    // Read / Instantiate an existing record from the database.
    // --------------------------------------------------------
    DeviceFibre(RandomAccessFile bookIn) throws IOException {
        super('\u0102');
        initFields();
        // A null stream leaves the freshly initialised, empty fields in place.
        if (bookIn == null) {
            return;
        }
        // Fields are read in index order, so this order must match the order in which records were
        // written.
        for (int i = 0; i < dBFields.length; i++) {
            dBFields[i].read(bookIn);
        }
    }

    private void initFields() {
        super.assign(MAX_FIELD);
        // The base fields are replaced at these indexes by 20-character string fields; the
        // new-device constructor stores the user in the Security ID slot.
        dBFields[SECURITYID] = new FieldString(
                "Security ID.", 20);
        dBFields[TELNETID] = new FieldString(
                "Telnet ID.", 20);
        mibWalk = false;
        metrics = new DeviceMetrics();
    }

    void addPort(String ipAddr) {
        if (ipAddr == null) {
            ipAddr = "";
        }
        String addr = ipAddr.trim();
        // Blank or null input removes the secondary port: its record is deleted, address field 13
        // is cleared, and the device is rewritten.
        if (addr.length() < 1) {
            if (getPort(2) != null) {
                secondaryPort.delete();
            }
            secondaryPort = null;
            ((FieldLong) dBFields[13]).set(0L);
            DataStore.writeRecord(this);
        }
        else if (getPort(2) != null) {
            secondaryPort.setName(addr);
        }        
        else {
            secondaryPort = new DevicePort(
                    addr, 1);
            ((FieldLong) dBFields[13]).set(secondaryPort.getStartAddress());
            DataStore.writeRecord(this);
        }
    }

    // Delete entry.
    // -------------
    public void delete() {
        // Removes the primary port and the system data before the device record itself.
        if (primaryPort != null) {
            primaryPort.delete();
        }
        if (systemData != null) {
            systemData.delete();
        }
        super.delete();
    }

    // Delete system data
    void deleteData() {
        // Field 14 is cleared and written, so the next getDataRecord call builds a new system-data
        // record for the current type.
        if (systemData == null) {
            return;
        }
        systemData.delete();
        systemData = null;
        ((FieldLong) dBFields[14]).set(0L);
        DataStore.writeRecord(this);
    }

    // Get associated system data.
    // ---------------------------
    FibreSystemData getDataRecord() {
        if (systemData == null) {
            // An address of 0 means nothing is stored yet, so a record is created from the type
            // code instead of being loaded.
            long data = dBFields[14].toNumber();
            if (data == 0L) {
                switch (getStatus() & 0x0FF0) {
                // Type 0 means determineType has not succeeded yet, so there is nothing to create.
                case 0:
                    return null;
                case statusTypeBrocade:
                    systemData = new BrocadeSys();
                    break;
                case statusTypeBrocadeGeneric:
                case statusTypeInrange:
                    systemData = new FcConnUnit();
                    break;
                case statusTypeCisco:
                    systemData = new CiscoSys();
                    break;
                case statusTypeMcData:
                    systemData = new Ef6000Sys();
                    break;
                case statusTypeMcDataEos:
                    systemData = new McdEosSys();
                    break;
                case statusTypeMcdNishan:
                    systemData = new McdNishanSys();
                    break;
                case statusTypeNetApp:
                    systemData = new NetApp();
                    break;
                case statusTypeAdic:
                    systemData = new AdicSys();
                    break;
                case statusTypeArchivas:
                    systemData = new ArchivasSys();
                    break;
                case statusTypeTitan:
                    systemData = new TitanSys();
                    break;
                // Codes with no case here, such as 0x0161 masked to 0x0160, are logged and give
                // null with nothing created.
                default:
                    LogEntry.add(
                            41603,
                            "FAILED TO CREATE SYSTEMDATA: 0x" + Util.fmtHexValue(getStatus(), 8));
                    return null;
                }
                ((FieldLong) dBFields[14]).set(systemData.getStartAddress());
                DataStore.writeRecord(this);
            }
            else {
                systemData = (FibreSystemData)DataStore.getSpecific(data);
            }
        }
        return systemData;
    }

    // Get first / next from store.
    // ----------------------------------
    static Device getFirst() {
        return (DeviceFibre)DataStore.getNext(null, deviceType);
    }

    Device getNext() {
        return (DeviceFibre)DataStore.getNext(this, deviceType);
    }

    // Get port (1 == primary, 2 == secondary)
    // ---------------------------------------
    DevicePort getPort(int needed) {
        // Any value other than 1 or 2 is treated as a request for the primary port.
        if (needed != 1 && needed != 2) {
            // Default == primary port
            needed = 1;
        }
        if (needed == 1) {
            if (primaryPort == null) {
                primaryPort = (DevicePort)DataStore.getSpecific(dBFields[12].toNumber());
            }
            return primaryPort;
        }
        else {
            // No need to check for zero port address
            if (secondaryPort == null) {
                secondaryPort = (DevicePort)DataStore.getSpecific(dBFields[13].toNumber());
            }
            return secondaryPort;
        }
    }

    // Start object ID
    // ---------------
    String getStartObject() {
        // Only a device named mibwalk in any case switches to walk mode; renaming it in memory
        // stops later calls from matching again.
        if (dBFields[0].toString().equalsIgnoreCase("mibwalk")) {
            dBFields[0].set("MIB WALKER");
            mibWalk = true;
            // test object ID - if illegal, set default.
            StringTokenizer st = new StringTokenizer(dBFields[1].toString(), ".");
            while (st.hasMoreTokens()) {
                try {
                    Integer.parseInt(st.nextToken());
                }
                catch (NumberFormatException ex) {
                    LogEntry.add(
                            41105,
                            "Start Location: " + dBFields[1] + " illegal");
                    return "1.3.6.1.2.1.1.2";
                }
            }
            // An empty location yields no tokens and is returned unchanged as an empty string.
            return dBFields[1].toString();
        }
        // Default start location for snmp walk.
        return "1.3.6.1.2.1.1.2";
    }

    // Set the device type from the system object ID.
    boolean determineType(String start) {
         
        // Read lazily on first call and then reused by every device.
        if (brocadeInrangeTest == null) {
            brocadeInrangeTest = Config.getPString("BrocadeInrangeTest", "no");
        }

        // Longer prefixes are tested before their shorter forms (3764.1.10 before 3764.1.1,
        // 289.2.2.1.2.2 before 289), and the exact 9.12.3.1.3.514 comes before the 9. prefix;
        // reordering would send those IDs to the wrong type.
        if (start.startsWith("1.3.6.1.4.1.3764.1.10")) {
            // Adic type
            setStatus(0x0FF0, statusTypeAdic);
        }
        else if (start.startsWith("1.3.6.1.4.1.3764.1.1")) {
            // Adic I2K type
            setStatus(0x0FF0, statusTypeAdicI2k);
        }
        else if (start.startsWith("1.3.6.1.4.1.19312")
                || start.startsWith("1.3.6.1.4.1.8072")) {

            // Archivas type.
            setStatus(0x0FF0, statusTypeArchivas);
        }
        else if (start.startsWith("1.3.6.1.4.1.1588")) {
            // The cached switch decides whether this vendor prefix uses the generic code path or
            // its own specific one.
            if ("yes".equalsIgnoreCase(brocadeInrangeTest)) {
                // Brocade type using generic fibre functions
                setStatus(0x0FF0, statusTypeInrange);
            }
            else {
                // Brocade type using Brocade specific functions
                setStatus(0x0FF0, statusTypeBrocade);
            }
        }
        else if (start.equals("1.3.6.1.4.1.9.12.3.1.3.514")) {

            // Uses Inrange comms.
            setStatus(0x0FF0, statusTypeInrange);
        }
        else if (start.startsWith("1.3.6.1.4.1.9.")) {

            // Cisco
            setStatus(0x0FF0, statusTypeCisco);
        }
        else if (start.startsWith("1.3.6.1.4.1.824")) {

            // Uses Inrange comms.
            setStatus(0x0FF0, statusTypeInrange);
        }
        else if (start.startsWith("1.3.6.1.4.1.289.2.2.1.2.2")) {

            // McData EOS
            setStatus(0x0FF0, statusTypeMcDataEos);
        }
        else if (start.startsWith("1.3.6.1.4.1.289")) {

            // McData EFC
            setStatus(0x0FF0, statusTypeMcData);
        }
        else if (start.startsWith("1.3.6.1.4.1.4369")) {

            // McData Nishan
            setStatus(0x0FF0, statusTypeMcdNishan);
        }
        else if (start.startsWith("1.3.6.1.4.1.11096")) {

            // Titan
            setStatus(0x0FF0, statusTypeTitan);
        }
       else if (start.startsWith("1.3.6.1.4.1.789")) {

            // NetApp
            setStatus(0x0FF0, statusTypeNetApp);
        }
        else {

            // The status is left unchanged and nothing is written when no prefix matches.
            LogEntry.add(41100, "Failed to Determine Type: " + start);
            return false;
        }
        // The new type code is saved at once, so getDataRecord on a reloaded record sees it.
        DataStore.writeRecord(this);
        return true;
    }


    // Produce report from information contained within.
    // -------------------------------------------------
    void produceReport(char update) {
        // The report only loads an existing system-data record; unlike getDataRecord, it never
        // creates one.
        if (systemData == null) {
            long value = dBFields[14].toNumber();
            if (value != 0) {
                systemData = (FibreSystemData)DataStore.getSpecific(value);
            }
        }

        if (systemData == null) {
            LogEntry.add(41104, "No System Data available for report");
            return;
        }
        systemData.produceReport(this, update);
    }

    // Read all addresses for display input.
    // --------------------------------
    void readAll() {
        if (primaryPort == null) {
            primaryPort = (DevicePort) DataStore.getSpecific(dBFields[12].toNumber());
        }

        if (systemData != null) {
            // This will NOT add the data if nothing exists currently.
            systemData = (FibreSystemData) DataStore.getSpecific(dBFields[14].toNumber());
        }
    }

    // Write the report in BINARY format.
    // ----------------------------------
    byte[] reportBinary(char update) {
        // all binary reports are same current size.
        byte[] record = new byte[221];
        // Space-filled first, so fields shorter than their width and the unused gap before the
        // trailing CR LF stay blank.
        Arrays.fill(record, (byte) ' ');
        int offset = 4;

        // Fixed widths follow: header 4, timestamp 12, site ID 7, name 40, location 40, address
        // 40, transfer type 2, last seen 14, serial 20, manufacturer 1, model 15.
        Util.storeBytes(reportHeader, record, 0, offset);

        // write device data fields.
        // TODO constant for timestamp size
        // TODO constant for maximum fields size
        int offsetOut = storeField(
                3, record, Util.storeBytes(
                        Util.date2String(new Date(), Util.dateFormatReport), record, offset,
                        12), 7);

        offsetOut = storeField(0, record, offsetOut, 40);
        offsetOut = storeField(1, record, offsetOut, 40);
        // When HideIPaddresses is yes, the configured placeholder text takes the 40-byte address
        // slot.
        if ("yes".equalsIgnoreCase(Config.getPString("HideIPaddresses", "no"))) {
            String hidden = Config.getPString("HiddenIPtext", "(hidden)");
            offsetOut = Util.storeBytes(hidden, record, offsetOut, 40);
        }
        else {
            offsetOut = Util.storeBytes(getPort(1).getName(), record,
                    offsetOut, 40);
        }

        // Records where the 2-byte transfer-type marker starts, in the inherited offset field.
        xferTypeOffset = offsetOut;
        offset = offsetOut;
        // xfer type
        record[offset++] = 'F';
        // The second byte is E only when the status low nibble equals 2.
        record[offset++] = (getStatus() & 0x0F) == 2 ? (byte)'E' : (byte)' ';

        // Device field 'LAST SEEN'
        // TODO constant for date size
        offsetOut = storeField(2, record, Util.storeBytes(Util.date2String(getDate(7), Util.fullTimestamp),
                record, offset, 14),  20);

        // Without loaded system data, the manufacturer and model bytes remain spaces.
        if (systemData != null) {
            record[offsetOut++] = systemData.getManufacturerType();
            Util.storeBytes(systemData.field(-2), record, offsetOut, 15);
        }

        // terminate record
        record[219] = 13;
        // Bytes 219 and 220 end the line, so the fixed record length stays at 221.
        record[220] = 10;
        return record;
    }

    // Store a device field, padded to maxLen; returns the next offset.
    private int storeField(int index, byte[] record, int offsetIn, int maxLen) {
        Util.storeBytes(dBFields[index].toString(), record, offsetIn, maxLen);
        // Always advances by maxLen whatever the field's length, which keeps later offsets fixed.
        return offsetIn + maxLen;
    }

    String reportXML(char update) {
        // <?xml version="1.0"?>
        // <Report><Config><Unit> ... </Unit></Config>
         
        StringBuffer buf = new StringBuffer();
        // Falls back to Unknown when no system data is loaded; this method does not load it.
        String manName = (systemData == null ? "Unknown" : systemData.field(-1));
        String model = (systemData == null ? "Unknown" : systemData.field(-2));
        String siteIP = "yes".equalsIgnoreCase(Config.getPString("HideIPaddresses", "no")) ? Config
                .getPString("HiddenIPtext", "(hidden)") : getPort(1)
                .getName();

        // start config section
        buf.append("<?xml version=\"1.0\"?>\r\n");
        buf.append("<Report><Config><Unit>\r\n");
        buf.append(Util.xmlField("Type", model));
        buf.append(Util.xmlField("Serial", dBFields[2].toString()));
        buf.append(Util.xmlField("SiteID", dBFields[3].toString()));
        buf.append(Util.xmlField("SiteName", dBFields[0].toString()));
        buf.append(Util.xmlField("SiteLocation", dBFields[1].toString()));
        buf.append(Util.xmlField("SiteIPAddress", siteIP));
        buf.append(Util.xmlField("ReportTime", Util.date2String(new Date(), Util.fullTimestamp)));
        buf.append(Util.xmlField("LastCommunication",  Util.date2String(getDate(7), Util.fullTimestamp)));

        // xfer type
        xferTypeOffset = buf.length();
        // Its start is saved in xferTypeOffset, and the value is padded to a fixed width.
        buf.append("<XferType>FTP   </XferType>");

        buf.append(Util.xmlField("CommError",
                 ((getStatus() & 0x0F) == 2 ? "True" : "False")));
        buf.append(Util.xmlField("Vendor", manName));

        buf.append("</Unit></Config>\r\n");
        return buf.toString();
    }

    // Write to store (including changes etc.)
    // ---------------------------------------
    public long reWrite() {
        // Writes only the ports already loaded in memory, then the device.
        if (primaryPort != null) {
            DataStore.writeRecord(primaryPort);
        }
        if (secondaryPort != null) {
            DataStore.writeRecord(secondaryPort);
        }
        DataStore.writeRecord(this);
        return startAddress;
    }

    /**
     * Like reWrite, but it also writes the system-data record through its own reWriteAll.
     */
    void reWriteAll() {
        if (systemData != null) {
            systemData.reWriteAll();
        }
        DataStore.writeRecord(primaryPort);
        if (secondaryPort != null) {
            DataStore.writeRecord(secondaryPort);
        }
        DataStore.writeRecord(this);
    }

    void setErrorText(boolean error, String msg) {
         
        if (error) {
            errorCount++;
        }
        else {
            warningCount++;
        }
        // The first error replaces any earlier warning text; later errors keep the first error's
        // text.
        if (error && errorCount == 1) {

            // First error message.
            errorText = "Error: " + msg;
        }

        // A warning is kept only if it is the first one and no error has been seen. For example,
        // warning then error gives "Error: ...", while error then warning keeps the error.
        if (!error && errorCount == 0 && warningCount == 1) {
            errorText = "Warning: " + msg;
        }
    }

    void showStorage() {
        LogEntry.add(41210, "");
        LogEntry.add(41211, showAddress() + " Device Fibre: " + toString());

        // These calls load the port and system data lazily; getDataRecord can create and store a
        // new system-data record if none exists.
        getPort(1);
        getDataRecord();
        if (primaryPort != null) {
            primaryPort.showStorage("Port A");
        }
        if (systemData != null) {
            systemData.showStorage();
        }
    }
}
