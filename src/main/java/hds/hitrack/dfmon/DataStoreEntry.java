/*
 * Base record for the data store, holding a file address range, a type char whose 0x4000 bit marks
 * deletion, a deleted flag and fixed-width string helpers. delete() and reWrite() pass the record
 * to DataStore.writeRecord, and reWrite first asks DataStore.findSpace for a new start address.
 * The base dataStoreWrite only logs an error, so writing relies on a subclass overriding it.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base class for all persistent data structures in the system.
 */
class DataStoreEntry {

    private static final int cId = 90000;

    public static final int REVISION_V2R4 = 0x204;
    public static final int REVISION_V2R5 = 0x205;
    public static final int REVISION_V2R6 = 0x206;
    public static final int REVISION_V2R7 = 0x207;
    public static final int REVISION_V2R8 = 0x208;
    public static final int REVISION_V2R9 = 0x209;
    public static final int REVISION_V2RA = 0x20A;

    /**
     * Shared by every entry and changed only through setRevision; it starts at the newest
     * constant, 0x20A.
     */
    protected static int currentRevision = REVISION_V2RA;

    protected long startAddress;
    protected long endAddress;
    protected char type;

    private boolean deleted;
    private boolean addressSet;
    private Cache cache;

    DataStoreEntry(char t) {
        type = t;
        addressSet = false;
        cache = null;
    }

    void dataStoreWrite(RandomAccessFile file)
            throws IOException {

        LogEntry.add(90701, "DataStoreEntry.dataStoreWrite() LOGIC ERROR");
    }

    /**
     * Marks this record as deleted and writes it back to the data store.
     */
    void delete() {

        // Setting bit 0x4000 keeps the deletion visible in the stored type, so type 'A' (0x41)
        // becomes 0x4041.
        type |= 0x4000;
        deleted = true;
        if (cache != null)
            cache.setDeleted();

        DataStore.writeRecord(this);
    }

    /**
     * @return the cache stored earlier with {@link #storeCache storeCache},
     * or null if no value has been stored.
     */
    Cache getCache() {

        return cache;
    }

    long getEndAddress() {

        return endAddress;
    }

    char getType() {

        return type;
    }

    public long getStartAddress() {

        return startAddress;
    }

    void hookUp() {
    }

    /**
     * @return the delete flag of this record.
     */
    boolean isDeleted() {

        return deleted;
    }

    static String readFixedLengthString(RandomAccessFile file, int length)
            throws IOException {

        StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++)
            buffer.append(file.readChar());
        // Each readChar consumes two bytes, so length 10 reads 20 bytes; trim drops the '\0'
        // padding that writeFixedLengthString adds, along with spaces at either end.
        return buffer.toString().trim();
    }

    long reWrite() {

        // findSpace receives the type with any deleted bit still set; endAddress is left unchanged
        // here.
        startAddress = DataStore.findSpace(type);
        DataStore.writeRecord(this);
        return startAddress;
    }

    static void setRevision(int revision) {

        currentRevision = revision;
    }

    static void writeFixedLengthString(RandomAccessFile file, String value, int length)
            throws IOException {

        StringBuffer buffer = new StringBuffer(length);
        buffer.append(value);
        // setLength cuts longer values and pads shorter ones with '\0', so exactly length chars
        // (2*length bytes) are always written.
        buffer.setLength(length);
        for (int i = 0; i < length; i++)
            file.writeChar(buffer.charAt(i));
    }

    void setAddress(long start, long end, boolean del) {

        startAddress = start;
        endAddress = end;
        deleted = del;
        // Loading a record already flagged deleted restores the same type bit that delete() sets.
        if (deleted)
            type |= 0x4000;
        addressSet = true;
    }

    String showAddress() {

        String deletePrefix = deleted ? "*DELETED* " : "";
        return deletePrefix + "0x" + Util.fmtHexValue(startAddress, 8);
    }

    public void resetAddress() {

        startAddress = 0;
        endAddress = 0;
        addressSet = false;
    }

    /**
     * Stores a reference to the cache associated with this record.
     */
    void storeCache(Cache c) {

        cache = c;
    }

    char storeType() {

        return type;
    }

    void undelete() {

        deleted = false;
    }
}
