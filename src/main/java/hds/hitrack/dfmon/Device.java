package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Container for information about a device.
 * Each sub-class adds its own specific fields to the common ones.
 */
abstract class Device extends DataStoreEntry {

    /**
     * Lock object shared by all devices.
     */
    static Object globalLock = new Object();

    protected FieldType[] dBFields;
    int pollStatus;
    protected int useByPeriod;

    protected int xferTypeOffset;
    protected List callHomeList;

    DeviceMetrics metrics;

    protected static final int cId = 21000;

    /**
     * Mask for the basic status value.
     */
    static final int statusMask1 = 0xf;
    /**
     * Basic status values live in the low four bits (statusMask1), so at most 16 of them fit.
     */
    static final int statusDeleted = 0;
    static final int statusOkay = 1;
    static final int statusCommFailed = 2;
    static final int statusNotMonitored = 3;
    static final int statusDriveFailed = 4;
    static final int statusNewEntry = 5;
    static final int statusDriveFailedReport = 6;

    /**
     * The status int is split into fields: bits 4-11 type, 12-15 generic class, 16-30
     * device-specific. statusALL covers all of them but leaves the sign bit clear.
     */
    static final int statusTypeMask = 0xff0;
    static final int statusTypeUnknown = 0x000;
    static final int statusGenericMask = 0xf000;
    static final int statusGenericDF = 0x1000;
    static final int statusGenericFibre = 0x2000;
    static final int statusGenericSoftware = 0x3000;

    static final int statusDeviceSpecificMask = 0x7fff0000;
    static final int statusALL = 0x7fffffff;

    /**
     * Negative pseudo indexes never collide with real array slots; getField handles them in its
     * fallback branch.
     */
    static final int fieldLogId = -2;
    static final int fieldReference = -4;
    static final int fieldXferTypeOffset = -6;

    static final int NAME = 0;
    static final int LOCATION = 1;
    static final int SERIALNR = 2;
    static final int SITEID = 3;
    static final int STATUSDETAIL = 4;
    static final int TRIGGER = 5;
    static final int STATUS = 6;
    static final int LASTCOMMUNICATION = 7;
    static final int LASTSUCCESSFUL = 8;
    static final int CREATEDATE = 9;
    static final int MODIFYDATE = 10;
    static final int REPORTDATE = 11;
    static final int IP1ADDRESS = 12;
    static final int IP2ADDRESS = 13;
    static final int DATAADDRESS = 14;
    static final int MAX_BASE = 15;

    /**
     * Only records whose type is in this list are visited by getFirst and getNextAny.
     */
    private static final char[] deviceTypes = {
            '\u0101',
            '\u0102',
            '\u0103',
            '\u0131',
            '\u0132'
    };

    protected Device(char t) {

        super(t);
    }

    /**
     * Creates the group of fields common to all devices.
     * Call from each sub-class to set the common table base.
     *
     * @param size The size of the field array, including the sub-class's own fields.
     */
    protected void assign(int size) {

        // Sub-classes pass a size of at least MAX_BASE and fill the slots from MAX_BASE up; every
        // slot must be filled before dataStoreWrite or getByName runs.
        dBFields = new FieldType[size];

        dBFields[NAME] = new FieldString("Name", 40);
        dBFields[LOCATION] = new FieldString("Location", 40);
        dBFields[SERIALNR] = new FieldString("Serial Nr", 40);
        dBFields[SITEID] = new FieldString("Site ID", 7);
        dBFields[STATUSDETAIL] = new FieldString("Status Detail", 40);
        dBFields[TRIGGER] = new FieldString("Report Trigger", 40);
        dBFields[STATUS] = new FieldInt("Status");
        dBFields[LASTCOMMUNICATION] = new FieldDate("Last Communication", 0L);
        dBFields[LASTSUCCESSFUL] = new FieldDate("Last Successful", 0L);
        dBFields[CREATEDATE] = new FieldDate("Create Date");
        dBFields[MODIFYDATE] = new FieldDate("Modify Date", 0L);
        dBFields[REPORTDATE] = new FieldDate("Report Date", 0L);
        dBFields[IP1ADDRESS] = new FieldLong("IP1 Address");
        dBFields[IP2ADDRESS] = new FieldLong("IP2 Address");
        dBFields[DATAADDRESS] = new FieldLong("Data Address");

        callHomeList = new LinkedList();
    }

    void dataStoreWrite(RandomAccessFile file)
            throws IOException {

        // Fields are written in array order, so reordering the index constants changes the stored
        // record layout.
        for (int i = 0; i < dBFields.length; i++)
            dBFields[i].write(file);
    }

    /**
     * Deletes additional data of this device; does nothing by default.
     */
    void deleteData()
    {
    }

    String getByName(String name) {

        // Titles match with spaces turned into underscores and case ignored, so "serial_nr" finds
        // "Serial Nr". Real fields take priority over the pseudo names below.
        for (int i = 0; i < dBFields.length; i++)
            if (dBFields[i].title().replace(' ', '_').equalsIgnoreCase(name))
                return dBFields[i].toString();

        if (name.equalsIgnoreCase("ip1")) {
            DevicePort port = getPort(1);
            return (port != null) ? port.getName() : "";

        } else if (name.equalsIgnoreCase("ip2")) {
            DevicePort port = getPort(2);
            return (port != null) ? port.getName() : "";

        } else if (name.equalsIgnoreCase("enabled")) {
            // Only statusNotMonitored counts as disabled; deleted or failed devices still report
            // "enabled".
            if ((getStatus() & statusMask1) == statusNotMonitored)
                return "NotEnabled";
            else
                return "enabled";

        } else if (name.equalsIgnoreCase("reference")) {
            return Long.toString(getStartAddress());

        } else if (name.equalsIgnoreCase("port1")) {
            DevicePort port = getPort(1);
            return (port != null) ? Integer.toString(port.getRemotePort()) : "";

        } else if (name.equalsIgnoreCase("port2")) {
            DevicePort port = getPort(2);
            return (port != null) ? Integer.toString(port.getRemotePort()) : "";

        } else {
            // Unknown names are logged and the marker text is returned in place of the value, so
            // callers never get null.
            String value = "(" + name + ") NO GOOD";
            LogEntry.add(21601, value);
            return value;
        }
    }

    Date getDate(int index) {

        Date result;
        try {
            // A non-date field is logged and yields the epoch date instead of failing.
            result = ((FieldDate) dBFields[index]).toDate();
        } catch (ClassCastException thrown) {
            LogEntry.add(21706, "LOGIC ERROR: getDate(" + index + ')');
            result = new Date(0L);
        }
        return result;
    }

    /**
     * @param ref the data store reference of the device record.
     */
    static Device getDevice(long ref) {

        return (Device) DataStore.getSpecific(ref);
    }

    /**
     * Returns the text of a field, or of one of the pseudo fields
     * {@link #fieldLogId fieldLogId} and {@link #fieldReference fieldReference}.
     */
    String getField(int index) {

        String result;

        // Null slots and out-of-range indexes both fall through to the pseudo-field switch; a
        // non-negative index there always ends in the default case.
        if (index < 0 || index >= dBFields.length || dBFields[index] == null) {
            switch (index) {
                case fieldLogId:
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(dBFields[NAME].toString());
                    buffer.append('/');
                    buffer.append(dBFields[LOCATION].toString());
                    buffer.append('/');
                    DevicePort port = getPort(1);
                    buffer.append((port != null) ? port.getName() : "");
                    result = buffer.toString();
                    break;

                case fieldReference:
                    result = String.valueOf(getStartAddress());
                    break;

                default:
                    LogEntry.add(21602, "BAD FIELD INDEX: " + index);
                    result = "Bad Field Index";
            }

        } else if (index == SITEID)
            result = dBFields[SITEID].toString().toUpperCase();
        else
            result = dBFields[index].toString();

        return result;
    }

    static Device getFirst() {

        return (Device) DataStore.getNext(null, deviceTypes);
    }

    Device getNextAny() {

        return (Device) DataStore.getNext(this, deviceTypes);
    }

    /**
     * Returns the port with the given number (1 or 2).
     */
    abstract DevicePort getPort(int portIndex);

    /**
     * Returns the data store reference of this device record.
     */
    long getReference() {

        return getStartAddress();
    }

    /**
     * Returns the <i>status</i> as currently set in <i>dBFields</i>.
     */
    int getStatus() {

        return (int) dBFields[STATUS].toNumber();
    }

    /**
     * Returns the status detail text as it is stored in the device record.
     */
    String getStatusText() {

        return dBFields[STATUSDETAIL].toString();
    }

    List getThrottle() {

        // Returns the list itself, so callers' changes affect this device.
        return callHomeList;
    }

    int getXferTypeOffset() {

        return xferTypeOffset;
    }

    void produceReport(char reportType) {
    }

    /**
     * Rewrites all records of this device; does nothing by default.
     */
    void reWriteAll()
    {
    }

    /**
     * Sets a "date" field value to the current time.
     */
    void setDate(int index) {

        try {
            ((FieldDate) dBFields[index]).set(new Date());
        } catch (ClassCastException thrown) {
            // The field keeps its old value when it is not a date field.
            LogEntry.add(21706, "LOGIC ERROR: setDate(" + index + ')');
        }
    }

    void setField(int index, String value) {

        // Null is stored as an empty string.
        if (value == null)
            value = "";
        if (index < 0 || index >= dBFields.length) {
            LogEntry.add(21604, "BAD INDEX: " + index);

        } else if (index == SITEID)
            dBFields[SITEID].set(value.toUpperCase());
        else
            dBFields[index].set(value);
    }

    void setField(int index, long value) {

        // Bad indexes, negative ones included, and non-long fields are logged, not thrown.
        try {
            ((FieldLong) dBFields[index]).set(value);
        } catch (ArrayIndexOutOfBoundsException thrown) {
            LogEntry.add(21604, "BAD INDEX: " + index);
        } catch (ClassCastException thrown) {
            LogEntry.add(21604, "WRONG FIELD TYPE, INDEX: " + index);
        }
    }

    /**
     * Used to set or clear bits in the device <i>status</i>; a deleted status is left unchanged.
     *
     * @param clearMask the bits to clear from the current status.
     * @param newStatus the bits to set afterwards.
     */
    void setStatus(int clearMask, int newStatus) {

        // A record whose basic status is statusDeleted is never changed again, so deletion cannot
        // be undone here. Other bits are cleared first, then set: old 0x1011, clearMask
        // statusMask1, newStatus statusCommFailed gives 0x1012.
        int oldStatus = (int) dBFields[STATUS].toNumber();
        if ((oldStatus & statusMask1) == statusDeleted)
            return;
        ((FieldInt) dBFields[STATUS]).set((oldStatus & ~clearMask) | newStatus);
    }

    void showStorage() {

        LogEntry.add(21203, "No showStorage() for: " + toString());
    }

    public String toString() {

        // Gives "Name/Location/port-1 name"; it depends on assign() having run.
        return getField(fieldLogId);
    }

    /**
     * Updates the device; sub-classes may override.
     *
     * @return always true by default.
     */
    boolean update() {
        return true;
    }
}
