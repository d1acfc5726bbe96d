package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * 
 * Represent Dates in one of two formats, a numeric with the long value of the Date, or as a date
 * string using the format given in the constructor
 * 
 * Implementation notes: Internally the type is held as a Date. Incoming values (String, Number,
 * Date) are converted to a Date, toNumber returns its long value, and toString is formatted by
 * the given format (toDate returns the held Date)
 * 
 * 
 */
final class FieldDate extends FieldType {
    private static final int logIdBase = 90000;

    private Date date;
    // this can be null to use the default Date.toString() format
    private SimpleDateFormat format;

    FieldDate(final String name) {
        super(name);
        date = new Date();
        format = null;
    }

    FieldDate(final String name, final long value) {
        super(name);
        date = new Date(value);
        format = null;
    }

    FieldDate(final String name, final Date value, final SimpleDateFormat format) {
        super(name);
        date = value;
        this.format = format;
    }

    @Override
    boolean checkHTTPForm(final HTTPService httpServe) {
        final String value = httpServe.pget(name);
        if (value == null) {
            return false;
        }
        if (value.equals(toString())) {
            return false;
        }
        // if we got a new value, we MUST expect the format specified
        try {
            date = format.parse(value);
        } catch (ParseException e) {
            LogEntry
                    .add(logIdBase + 601, "FAILED TO PARSE NEW DATE " + value + " (" + toString() + ')');
            return false;
        }
        return true;
    }

    @Override
    String displayString() {
        final StringBuffer result = new StringBuffer();
        result.append("<tr>");
        result.append("<th>");
        result.append(name);
        result.append(": ");
        result.append("</th>");
        result.append("<td>");
        result.append(toString());
        result.append("</td>");
        result.append("</tr>");
        result.append('\n');
        return result.toString();
    }

    TypeField getType() {
        return TypeField.typeDate;
    }

    @Override
    int length(final boolean toNetwork) {
        // only for this field, we consider network larger due to printable characters
        if (toNetwork) {
            // use fixed size from format
            return toString().length();
        }
        // stored as an 8 byte long
        return 8;
    }

    @Override
    void read(final RandomAccessFile in) throws IOException {
        date = new Date(in.readLong());
    }

    @Override
    int report(final byte[] buffer, final int at) {
        final String ddmm = toString();
        Util.storeBytes(ddmm, buffer, at, ddmm.length());
        return ddmm.length();
    }

    @Override
    void set(final String value) {
        long time;
        try {
            time = Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            time = 0;
        }
        date = new Date(time);
    }

    void set(final long value) {
        date = new Date(value);
    }

    void set(final Date value) {
        date = value;
    }

    void setFormat(final SimpleDateFormat value) {
        format = value;
    }

    @Override
    long toNumber() {
        return date.getTime();
    }

    Date toDate() {
        return date;
    }

    @Override
    public String toString() {
        if (format != null) {
            if (date.getTime() == 0L) {
                final String longFormat = "*never*                              ";
                return longFormat.substring(0, format.format(date).length());
            }
            return format.format(date);
        } else {
            return date.toString();
        }
    }

    @Override
    public void write(final RandomAccessFile out) throws IOException {
        out.writeLong(date.getTime());
    }

}
