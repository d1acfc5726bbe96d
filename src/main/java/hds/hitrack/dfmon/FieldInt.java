/*
 * Holds one signed 32-bit value for a named field and moves it between an HTML form, a
 * RandomAccessFile record and a byte buffer. read and write use RandomAccessFile's four-byte
 * big-endian int format, and report copies the value into a caller's buffer. A read offset is
 * added only when the value is shown or turned into a number, so the stored, written and reported
 * values stay unshifted.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 
 * 
 * Represent a signed 4 byte integer
 * 
 * 
 */
final class FieldInt extends FieldType {
    /**
     * Log ids are this base plus 501 for a bad form value or 502 for a bad set string.
     */
    private static final int logIdBase = 90000;

    private int value;
    private int readOffset;
    /**
     * Cleared only when set(String) fails to parse; both constructors and every successful setter
     * set it true.
     */
    private boolean valid;

    FieldInt(final String name) {
        super(name);
        value = 0;
        readOffset = 0;
        valid = true;
    }

    FieldInt(final String name, final int value) {
        super(name);
        this.value = value;
        readOffset = 0;
        valid = true;
    }

    /**
     * Returns true only when the form has this field, the text parses and the number differs from
     * the current value; a form value of "42" while 42 is held returns false and leaves the field
     * unchanged.
     */
    @Override
    boolean checkHTTPForm(final HTTPService httpServe) {
        final String value = httpServe.pget(name);
        if (value == null) {
            return false;
        }
        int number = 0;
        try {
            number = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            LogEntry.add(logIdBase + 501, "(FieldInt) Failed to parse int: " + value);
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
        sb.append("\" maxLength=\"8\"></input>");
        sb.append("</td>");
        sb.append("</tr>");
        sb.append('\n');
        return sb.toString();
    }

    TypeField getType() {
        return TypeField.typeInt;
    }

    int length(final boolean forMessage) {
        return 4;
    }

    void read(final RandomAccessFile in) throws IOException {
        value = in.readInt();
    }

    int report(final byte[] buffer, final int at) {
        Util.storeBytes(Util.asByteArray(value), buffer, at, 4);
        return 4;
    }

    void set(final String value) {
        try {
            this.value = Integer.parseInt(value);
            valid = true;
        } catch (NumberFormatException nfe) {
            LogEntry.add(logIdBase + 502, "(FieldInt) " + name + " FAILED TO CONVERT: " + value);
            this.value = 0;
            valid = false;
        }
    }

    void set(final int value) {
        this.value = value;
        valid = true;
    }

    void setReadOffset(final int value) {
        readOffset = value;
    }

    Integer toKey() {
        return new Integer(value);
    }

    /**
     * The offset is added in int arithmetic before widening, so value 5 with offset 100 gives 105.
     */
    long toNumber() {
        return value + readOffset;
    }

    @Override
    public String toString() {
        if (value == Integer.MIN_VALUE) {
            return "unknown";
        }
        return String.valueOf(value + readOffset);
    }

    @Override
    void write(final RandomAccessFile out) throws IOException {
        out.writeInt(value);
    }

}
