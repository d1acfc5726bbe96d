/*
 * Holds the per-system state and shared polling logic for one monitored fibre system: a row of
 * database fields (dBFields), keyed maps of sub-objects (subObjects), and the OID index position
 * reached in the current SNMP walk. A poll builds a batch of GET requests with issue(), using the
 * current indices and workingFetchCount to decide where to resume and how many objects to ask for.
 * setIndices() records each reply's index, and the adjustBlockSize() pair shrinks or regrows the
 * batch size. After a poll, validate(), compare(), deleteNotScanned() or removeObsoleteEntries()
 * and the reWrite methods walk every sub-object and persist through DataStore. Subclasses supply
 * the manufacturer-specific polling, storing and reporting.
 */
package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

/**
 * Collects support routines for managing a system to monitor, with a single instance
 * of this class created for each such system...
 */
abstract class FibreSystemData extends DataStoreEntry {

    /**
     * Fields of this system's database record, addressed by row number; a slot may be null, and
     * the accessors below report or skip null rows rather than failing.
     */
    protected FieldType dBFields[];
    /**
     * Trailing OID index of the object most recently requested or returned; null means no index
     * has been set up, and setIndices() then refuses every reply.
     */
    protected int[] indices;
    protected String objId, objValue;
    protected int[] objIds;
    /**
     * Current number of objects per SNMP request, kept between 1 and defaultFetchCount by the two
     * adjustBlockSize() methods.
     */
    protected int workingFetchCount;
    /**
     * One map per sub-object type, from Integer key to FibreSubObject; the subclass must create
     * each map before putSubObject() or getSet() touch that type.
     */
    protected HashMap[] subObjects;
    /**
     * When false, issue() leaves out fields whose flag bit 2 is set, giving a shorter scan.
     */
    protected boolean performFullScan = true;

    private static final int DEFAULT_BLOCK_LIMIT = 1000;
    /**
     * Read from the SnmpDiscard setting on the first deleteNotScanned() call, then shared by every
     * instance for the rest of the process.
     */
    protected static String removeObsoleteControl = null;
    /**
     * Read from SNMPmaxCount by the first constructor call; -1 means it has not been loaded yet.
     */
    private   static int defaultFetchCount = -1;
    /**
     * Percentage threshold from ValidLimit, loaded on the first validate() call; -1 means not yet
     * loaded.
     */
    private   static int validLimit = -1;

    /**
     * Created on the first createSerialNumber() call, which is also when the serial template is
     * read from the configuration, so the template is read only once per process.
     */
    private static Random serialRandom = null;
    private static DecimalFormat serialFormat = new DecimalFormat("CSN00000");
    private static String serialPattern = "^\\w{5,10}$";
    private static int serialRange = 100000;

    static final int
            FSD_MANUFACTURER = -1,
            FSD_MODEL        = -2,
            FSD_SERIAL       = -3,
            FSD_REPORT       = -4,
            DBFIELDS_COUNT   = -5;

    static final char
            ADIC    = 'A',
            ARCHIVAS= 'H',
            BROCADE = 'B',
            CISCO   = 'C',
            INRANGE = 'I',
            MAXXAN  = 'X',
            MCDATA  = 'M',
            NETAPP  = 'N',
            TITAN   = 'T';


    /**
     * Enum-like result of store(), with exactly three shared constants; equality is identity, and
     * ordering follows the ordinal 0, 1, 2.
     */
    static final class storeRtn implements Serializable, Comparable {

        private final int index;
        private final String label;

        private storeRtn(String label, int index) {
            this.label = label; this.index = index;
        }

        public String toString() {
            return label;
        }

        public final boolean equals(Object other) {
            return this == other;
        }

        public final int hashCode() {
            return super.hashCode();
        }

        public final String name() {
            return label;
        }

        public final int ordinal() {
            return index;
        }

        protected final Object clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }

        /**
         * Ordinals are 0 to 2, so the subtraction cannot overflow.
         */
        public int compareTo(storeRtn other) {
            return index - other.index;
        }

        public int compareTo(Object other) {
            storeRtn rs = (storeRtn)other;
            return index - rs.index;
        }

        /**
         * The class is final, so its superclass is always Object, and this always returns
         * storeRtn's own class.
         */
        public final Class<storeRtn> getDeclaringClass() {
            Class clazz = getClass();
            Class zuper = clazz.getSuperclass();
            return (zuper == objectClass) ? clazz : zuper;
        }

        /**
         * Linear search of the three labels; an unknown name throws rather than returning null.
         */
        public static storeRtn valueOf(String name) {
            if (name == null)
                throw new NullPointerException("Name is null");
            for (storeRtn rtn : VALUES) {
                if (rtn.label.equals(name))
                    return rtn;
            }
            throw new IllegalArgumentException("No enum constant " + storeRtn.class.getName() + "." + name);
        }

        public static final storeRtn[] values() {
            // Returns a copy so callers cannot replace the shared constants in VALUES.
            return (storeRtn[]) VALUES.clone();
        }

        static {
            // Runs before the constants below are built, because static initialisers execute in
            // the order they are written.
            objectClass = classForName("java.lang.Object");
        }

        public static final storeRtn carryOn = new storeRtn("carryOn", 0);

        public static final storeRtn allDone = new storeRtn("allDone", 1);

        public static final storeRtn error = new storeRtn("error", 2);

        /**
         * Must come after the three constants; if it came earlier it would hold nulls.
         */
        private static final storeRtn[] VALUES = {carryOn, allDone, error};

        static final Class objectClass;

    }


    // Hook to allow derived manufacturer specific classes extend the polling process
    void additionalPoll(DeviceFibre fibre) { }

    /**
     * Called after a failed or oversized request: halves the batch, never going below 1. With 5,
     * it goes to 2, then 1, then stays at 1. A normalMode of 0 only suppresses the log entry.
     */
    void adjustBlockSize(int normalMode) {
        workingFetchCount /= 2;
        if (workingFetchCount < 1)
            workingFetchCount = 1;
        if (normalMode != 0)
            LogEntry.add(1111, "Reduce fetch count to " + workingFetchCount);
    }

    /**
     * Called after a completed fetch to size the next fetch from the
     * average number of bytes per returned item.
     */
    void adjustBlockSize(int nitems, int nbytes) {
        // A reply that filled the default-sized batch, one with fewer than two items, or one over
        // 1800 bytes gives no reason to resize.
        if (nitems == defaultFetchCount)
            return;
        if (nitems < 2)
            return;
        if (nbytes > 1800)
            return;

        int wasCount = workingFetchCount;
        // Sizes the batch so the next reply stays near 1850 bytes. For example, 5 items in 500
        // bytes average 100 bytes each, giving 1850/100 = 18, which the cap below cuts to the
        // default of 10.
        workingFetchCount = (1850 / (nbytes/nitems));
        if (workingFetchCount > defaultFetchCount)
            workingFetchCount = defaultFetchCount;
    }

    protected abstract void assign();

    CompareReturn compare(DeviceFibre deviceFibre) {

        CompareReturn compareReturn = new CompareReturn();
        // Compares this record's own fields first, then adds each sub-object's differences to the
        // same CompareReturn.
        FieldType.compare(compareReturn, dBFields, "");
        for (int i = 0; i < subObjects.length; i++) {
            // getSet() returns the keys as a separate array, so the loop does not walk the map's
            // live key set.
            Integer iset[] = getSet(i, false);
            for (int j = 0; j < iset.length; j++) {
                FibreSubObject fibreSubObject = (FibreSubObject)subObjects[i].get(iset[j]);
                if (fibreSubObject != null)        // When entry has just been deleted!
                    fibreSubObject.compare(compareReturn);
            }

        }

        return compareReturn;
    }

    /**
     * Create a serial number, either based on the incoming string or from a pattern in the
     * configuration...
     */
    protected String createSerialNumber(String returned) {
        if (serialRandom == null) {
          serialRandom = new Random();

          String pattern = Config.getPString("createSerialNumber",
            ".^\\w{5,10}\\Z.RSN0000000");

          // The template's first character is its delimiter. The text between the first and second
          // delimiter is the acceptance regex, and the rest is the DecimalFormat pattern. With the
          // default, these are ^\w{5,10}\Z and RSN0000000.
          int endml = pattern.indexOf(pattern.charAt(0), 1);

          // If the delimiter does not occur again, the built-in pattern, format and range stay in
          // use.
          if (endml < 1)
             LogEntry.add(1613, "Invalid CreateSerialNumber Template: " + pattern);
          else {
             serialPattern = pattern.substring(1, endml);
             pattern = pattern.substring(endml + 1);
             serialFormat = new DecimalFormat(pattern);
             serialRange = 1;
             // Multiplies the range by 10 for each trailing '0' in the format, stopping at
             // 100000000 and never examining the first character. RSN0000000 has seven zeros, so
             // the range is 10000000, and a random 42 formats as RSN0000042.
             for (int i = pattern.length() - 1; i > 0; i--) {
                 if (serialRange < 100000000 && pattern.charAt(i) == '0')
                     serialRange *= 10;
                 else
                     break;
             }
            LogEntry.add(114, "Configured Serial Number Template = '" +
                    serialPattern + "'/'" + pattern + "'/ *" + serialRange);
          }
        }

        // A caller-supplied serial is kept only when it matches the configured regex in full;
        // otherwise a random one in 0..serialRange-1 is formatted.
        if (returned != null && returned.matches(serialPattern)) {
            LogEntry.add(1115,"Using caller's Serial: " + returned);
            return returned;
        }

        int serial = serialRandom.nextInt(serialRange);
        String number = serialFormat.format(serial);
        LogEntry.add(1116, "Using Random Serial: " + number);
        return number;
    }

    void dataStoreWrite(RandomAccessFile randomaccessfile)
        throws IOException {

        // Writes only this record's own fields; sub-objects are written separately, as
        // reWriteAll() does.
        FieldType.writeFields(dBFields, randomaccessfile);
    }

    void delete() {

        // Deletes every sub-object first and then this record through DataStoreEntry.
        for (int i = 0; i < subObjects.length; i++) {
            Integer iset[] = getSet(i, false);
            for (int j = 0; j < iset.length; j++) {
                FibreSubObject fibreSubObject = (FibreSubObject)subObjects[i].get(iset[j]);
                if (fibreSubObject != null)       // When entry has just been deleted!
                    fibreSubObject.delete();
            }

        }

// Finally, mark that we are deleted...

        super.delete();
    }

    void deleteNotScanned() {

        // Once per session, read the configuration...
        if (removeObsoleteControl == null)
            removeObsoleteControl = Config.getPString(
                "SnmpDiscard", "yes");

        // Any setting other than "yes" (case ignored) disables the purge entirely.
        if (!"yes".equalsIgnoreCase(removeObsoleteControl))
            return;

        boolean doUpdate = false;

        for (int i = 0; i < subObjects.length; i++) {
            Integer iset[] = getSet(i, false);
            for (int j = 0; j < iset.length; j++) {
                FibreSubObject fibreSubObject = (FibreSubObject)subObjects[i].get(iset[j]);
                if (fibreSubObject != null) {
                    // Report on (and remove!) not-scanned components...
                    if (!fibreSubObject.resetScanned()) {
                        LogEntry.add(1103, "Delete " + fibreSubObject.toString() + ": Not Scanned");
                        fibreSubObject.delete();
                        doUpdate = true;
                    }
                }
            }
        }
        // The record is written back only when at least one sub-object was removed.
        if (doUpdate)
            DataStore.writeRecord(this);
    }

    /**
     * Returns a readable marker instead of throwing for an out-of-range or null row.
     */
    String field(int i) {

        if (i < 0 || i >= dBFields.length)
            return "NO FIELD: " + i;
        if (dBFields[i] == null)
            return "NULL: " + i;
        return dBFields[i].toString();
    }

    /**
     * fieldNum(index) returns an integer value either:
     * a) When index = DBFIELDS_COUNT, the number of elements in the dbFields database
     * b) For other valid indices, the integer value of the field
     * c) Returns -1 for a null field
     * d) Returns -2 for a bad or negative (!= DBFIELDS_COUNT) field index number!
     */
    int fieldNum(int i) {
        if (i == DBFIELDS_COUNT)
            return dBFields.length;
        if (i >= 0 && i < dBFields.length) {
            if (dBFields[i] == null)
                return -1;
            else
                return (int) dBFields[i].toNumber();
        } else
            return -2;
    }

    FieldView getFieldView(int row) {

        if (row < 0 || row >= dBFields.length)
            return null;
        if (dBFields[row] == null)
            return null;
        else
            return new FieldView(dBFields[row]);
    }

    /**
     * Formats the indices as a dotted suffix: [3,5] gives ".3.5", an empty array gives "", and
     * null gives "".
     */
    protected String getIndices() {
        if (indices == null)
            return "";
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < indices.length; i++) {
            buf.append('.');
            buf.append(indices[i]);
        }
        return buf.toString();
    }

    abstract byte getManufacturerType();

    Integer[] getSet(int index, boolean sort) {
        // A HashMap key set is never null, so in practice the nullSet fallback is not reached;
        // sorting orders the keys ascending.
        Collection c = subObjects[index].keySet();
        if (c == null)
            return SnmpMon.nullSet;
        Integer[] s = (Integer[]) c.toArray(new Integer[c.size()]);
        if (sort)
            Arrays.sort(s);
        return s;
    }

    int getSnmpV1V2() {
        return 1;
    }

    FibreSubObject getSub(int index, Integer key) {

        if (!checkSubType(index))
            return null;

        return (FibreSubObject)subObjects[index].get(key);

    }

    /**
     * Builds one GET request of up to workingFetchCount OIDs, each a field's id with the given
     * suffix. It returns false, sending nothing, when no field remains to request.
     */
    boolean issue(int[] base, MibObj fields[], Snmpmgr snmpmgr, String suffix) throws TelteTixException {

        int count = 0;

        String[] tbl = new String[workingFetchCount];

        // Skip fields up to and including the current object; with no current
        // object, requests start at the first field.
        MibObj fibrep = MibObj.getCurrentObj(base, indices );
        // With no current object, requests start at the first field; otherwise fields are skipped
        // up to and including the current one. The match is by identity.
        boolean lastFound = (fibrep == null);

        for (MibObj field: fields) {

           // Flag bit 2 marks fields that are requested only when performFullScan is set.
           boolean inFirstHalf = (((MibStore)field).getFlags() & 2) == 0;

           if ( lastFound && ( inFirstHalf || performFullScan )) {

            tbl[count++] = field.getIdString() + suffix;

            if (Config.debug(1088)) {
                LogEntry.add(1404, "Request: [" + count + "] " + tbl[count - 1]);
            }
           }


           // A full table ends the batch; the remaining fields are requested on a later call once
           // the indices have moved on.
           if (count >= tbl.length) // Request table full
                break;

           if (!lastFound) {

             // lastFound is set only after the add check above, so the current object itself is
             // not requested again.
             if (field == fibrep)
                lastFound = true;         // Skip until this field

           }

        }

        if (count == 0)
             return false;

        snmpmgr.setObjCount(count);
        for (int i = 0; i < count; i++) {

            // SNMP object slots are numbered from 1.
            snmpmgr.setObjId(i + 1, tbl[i]);
        }

        snmpmgr.sendGetRequest();

        return true;
    }

    abstract boolean performPoll(Snmpmgr snmpmgr) throws TelteTixException;

    abstract boolean produceReport(DeviceFibre deviceFibre, char c);


    /** Requires that the subObjects table for the given type is
     *  instantiated in the derived class!
     */
    void putSubObject(int index, FibreSubObject fibreSubObject) {
        if (!checkSubType(index))
            return;

        // A null key is still stored, and only logged.
        subObjects[index].put(fibreSubObject.getKey(), fibreSubObject);
        if (fibreSubObject.getKey() == null)
            LogEntry.add(1505, "*** NULL KEY, SubObject[" + index+"] = " + fibreSubObject);
    }

    // Returns true if any object is deleted
    public boolean removeObsoleteEntries() {
        boolean ret = false;
        for (int j = 0; j < subObjects.length; j++) {
            Integer iset[] = getSet(j, false);
            for (int i = 0; i < iset.length; i++) {
                FibreSubObject fibreSubObject = (FibreSubObject)subObjects[j].get(iset[i]);
                // Unlike deleteNotScanned(), this ignores the SnmpDiscard setting and does not
                // write this record.
                if (fibreSubObject != null && !fibreSubObject.resetScanned()) {
                    LogEntry.add(1106, "Deleting " + fibreSubObject);
                    fibreSubObject.delete();
                    ret = true;
                }
            }
        }
        return ret;
    }

    void removeSubObject(int j, FibreSubObject fibreSubObject) {
        if (!checkSubType(j))
            return;
        // Removes by the sub-object's own key; a miss is logged, not thrown.
        if (subObjects[j].remove(fibreSubObject.getKey()) == null)
            LogEntry.add(1607, "Failed to Remove SubType: " + j + ", Index: " +
                fibreSubObject.getKey());
    }

    /**
     * Write our Fibre Switch Data...
     */
    long reWrite() {
        return DataStore.writeRecord(this);
    }

    /**
     * Write our Fibre Switch Data and all the sub-objects...
     */
    void reWriteAll() {
        DataStore.writeRecord(this);
        // This record is written first, then every sub-object still present.
        for (int j = 0; j < subObjects.length; j++) {
            Integer iset[] = getSet(j, false);
            for (int i = 0; i < iset.length; i++) {
                FibreSubObject fibreSubObject = (FibreSubObject)subObjects[j].get(iset[i]);
                if (fibreSubObject != null)
                    DataStore.writeRecord(fibreSubObject);
            }
        }
    }

    void setField(int i, String s) {
        if (i < 0 || i >= dBFields.length)
            LogEntry.add(1608, "setField()  invalid row[" + i + "] = "+ s);
        else if (dBFields[i] == null)
            LogEntry.add(1609, "setField()  null row[" + i + "] = " + s);
        else
            dBFields[i].set(s);
    }

    void setIndexLength(int n) {
        // Reuses the array when its length already matches, and always zeroes it, so a new walk
        // starts from index 0.
        if (indices == null || indices.length != n)
            indices = new int[n];
        for (int i = 0; i < n; i++)
            indices[i] = 0;
    }

    /**
     * Copies the trailing part of the returned OID into indices; returns false
     * when it does not move past the previous indices.
     */
    boolean setIndices(int[] extra) {
        if (indices == null)   // No index to compare against,...?
            return false;

        // The last indices.length entries of the reply are its index. Example: indices [3,5] and
        // reply [1,2,3,6] compare 3 with 3, then 6 with 5. The first difference is greater, so the
        // method returns true and indices become [3,6]. A reply ending in 3,5 equals the old index
        // at the last position and returns false, and one ending in 3,4 also returns false.
        int nCur = indices.length;      // May be 0
        int nRet = extra.length - nCur;

        boolean diff = false;
        boolean priorGreater = false;
        for (int i = 0, j = nRet; j < extra.length; i++, j++) {
            if (!diff) {
                // Only the first position that differs decides the result, but every position is
                // still copied into indices.
                if (extra[j] > indices[i])
                    diff = priorGreater = true;
                else if (extra[j] < indices[i])
                    diff = true;
                else if (i == indices.length - 1 && extra[j] == indices[i])
                    diff = true;
            }
            indices[i] = extra[j];
        }

        // With an empty indices array the loop does not run, and the result is true.
        return priorGreater || !diff;
    }

    abstract void showStorage();

    abstract void startPoll();

    abstract storeRtn store(String s, byte bytes[]);

    /**
     * Determine if the received data from the last poll is valid...
     * This implementation returns true if the valid percentage is at least
     * the configured percentage (from under the ValidLimit keyword).
     */
    boolean validate(DeviceFibre deviceFibre) {

        int fieldTotal = 0;
        int valid = 0;

        // Once per session, read the configuration...
        if (validLimit < 0)
            validLimit = Config.getPint("ValidLimit", 0);

        // A limit of 0 turns validation off.
        if (validLimit == 0)
            return true;        // Never any validation!

        for (int i = 0; i < dBFields.length; i++) {
            if (dBFields[i] != null) {
                if (dBFields[i].valid())
                    valid++;
                fieldTotal++;
            }
        }

        for (int i = 0; i < subObjects.length; i++) {
            Integer iset[] = getSet(i, false);
            for (int j = 0; j < iset.length; j++) {
                FibreSubObject fibreSubObject = (FibreSubObject)subObjects[i].get(iset[j]);
                if (fibreSubObject != null)        // When entry has just been deleted!
                    fibreSubObject.validate(fieldTotal, valid);
            }

        }

        if (fieldTotal < 1)
            return true;

        // Integer percentage, rounded down: 7 valid of 9 fields gives 77, which passes a limit of
        // 75 but fails one of 80.
        int percent = (valid * 100) / fieldTotal;
        LogEntry.add(1499, "Valid Count = " + percent);

        boolean ok = percent >= validLimit;
        if (!ok)
            LogEntry.add(1212, "Received Data not valid (" + percent + "<" + validLimit+ ")");

        return ok;
    }

    private boolean checkSubType(int index) {
        if (index < 0 || index >= subObjects.length) {
            LogEntry.add(1610, "Invalid SubObject Type: " + index);
            return false;
        } else
            return true;
    }

    /**
     * The first construction loads SNMPmaxCount, default 10. The initial halving then starts each
     * system at half of it (10 gives 5), without logging, and adjustBlockSize(nitems, nbytes) may
     * grow it back later.
     */
    FibreSystemData(char manufacturer) {
        super(manufacturer);
        if (defaultFetchCount < 0)
            defaultFetchCount = Config.getPint("SNMPmaxCount", 10);
        workingFetchCount = defaultFetchCount;
        adjustBlockSize(0);
    }


    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
     * the original as its cause, so it can be used from a static initialiser.
     */
    static Class classForName(String s) {
        try {
                return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }

}


}
