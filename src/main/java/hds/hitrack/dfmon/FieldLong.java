/*
 * Holds one signed 64-bit value for a named field along the same paths as the four-byte integer
 * field: checkHTTPForm updates it from a form only on a parsed change, read and write use eight
 * bytes through RandomAccessFile, and report copies eight bytes into a buffer. Unlike that field
 * it has no read offset and no sentinel for unknown values, and a failed set(String) stores 0
 * without logging.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 
 * 
 * Represent a signed 8 byte long
 * 
 * 
 */
final class FieldLong extends FieldType {

    private static final int logIdBase = 90000;

    private long value;
    /**
     * Cleared only by a failed set(String); the constructor and successful setters set it true.
     */
    private boolean valid;

    FieldLong(final String name) {
        super(name);
        value = 0;
        valid = true;
    }

    /**
     * A form value that fails to parse is logged and ignored, leaving the old value and returning
     * false.
     */
    @Override
    boolean checkHTTPForm(final HTTPService httpServe) {
        final String value = httpServe.pget(name);
        if (value == null) {
            return false;
        }
        long number = 0;
        try {
            number = Long.parseLong(value);
        } catch (NumberFormatException e) {
            LogEntry.add(logIdBase + 501, "(FieldLong) Failed to parse long: " + value);
            return false;
        }
        // check for changes
        if (number == this.value) {
            return false;
        }
        this.value = number;
        return true;
    }

    @Override
    String displayString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("<tr>");
        sb.append("<th>");
        sb.append(name);
        sb.append(": ");
        sb.append("</th>");
        sb.append("<td>");
        sb.append("<input type=\"text\" name=\"");
        sb.append(name);
        sb.append("\" value=\"");
        sb.append(value);
        sb.append("\" maxLength=\"12\"></input>");
        sb.append("</td>");
        sb.append("</tr>");
        sb.append('\n');
        return sb.toString();
    }

    TypeField getType() {
        return TypeField.typeLong;
    }

    int length(final boolean forMessage) {
        return 8;
    }

    void read(final RandomAccessFile in) throws IOException {
        value = in.readLong();
    }

    /**
     * Returns the count of bytes written so the caller can advance its position to at + 8 for the
     * next field.
     */
    int report(final byte[] buffer, final int at) {
        Util.storeBytes(Util.asByteArray(value), buffer, at, 8);
        return 8;
    }

    void set(final String value) {
        try {
            this.value = Long.parseLong(value);
            valid = true;
        } catch (NumberFormatException nfe) {
            this.value = 0;
            valid = false;
        }
    }

    void set(final long value) {
        this.value = value;
        valid = true;
    }

    long toNumber() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    void write(final RandomAccessFile out) throws IOException {
        out.writeLong(value);
    }

}
