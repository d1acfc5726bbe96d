package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * May represent a field as an enum, byte (1 byte, default) or short (2 bytes) representation.
 * 
 * The Report may also show color for values 1 = Good.... only set up if doCompare flag is used.
 * 
 * 
 */
class FieldEnum extends FieldType {

    private static final int logIdBase = 90000;
    /**
     * Negative, so it never equals a valid index, and the first compare() after construction
     * always sees a change.
     */
    private static final short unsetPrevious = -119;
    protected String[] values;
    protected short current;
    protected short previous;
    // report colors: 1 = good, 2 = warn, 3 = error, 4 = neutral
    protected int[] reportTypes;
    boolean doCompare;
    boolean useByte;

    FieldEnum(final String name, final String[] values) {
        super(name);
        this.values = values;
        doCompare = false;
        useByte = true;
        previous = unsetPrevious;
    }

    FieldEnum(final String name, final String[] values, final boolean useByte) {
        super(name);
        this.values = values;
        doCompare = false;
        this.useByte = useByte;
        previous = unsetPrevious;
    }

    /**
     * Enables compare() and report colors; reportTypes may be shorter than values, and missing
     * entries count as neutral here.
     */
    FieldEnum(final String name, final String[] values, final int[] reportTypes) {
        super(name);
        this.values = values;
        this.reportTypes = reportTypes;
        doCompare = true;
        useByte = true;
        previous = unsetPrevious;
    }

    FieldEnum(final String name, final String[] values, final int[] reportTypes,
            final boolean useByte) {
        super(name);
        this.values = values;
        this.reportTypes = reportTypes;
        doCompare = true;
        this.useByte = useByte;
        previous = unsetPrevious;
    }

    /**
     * Resets current and previous to 0, then pads reportTypes to values.length with warn (2). For
     * example, 3 types for 5 values gives the last two the warn color. reportTypes must be
     * non-null when doCompare is set.
     */
    private void extendReportTypes() {
        current = 0;
        previous = 0;
        // we might have been constructed with an array that did not match number of values, to
        // simplify some derived class code
        if (doCompare && reportTypes.length < values.length) {
            final int[] newTypes = new int[values.length];
            LogEntry.add(logIdBase + 501, "(FieldEnum) Extending (" + name + ") Report values from "
                    + reportTypes.length + " to " + newTypes.length);
            for (int i = 0; i < newTypes.length; i++) {
                if (i < reportTypes.length) {
                    newTypes[i] = reportTypes[i];
                } else {
                    // missing entries are reported as warnings
                    newTypes[i] = 2;
                }
            }
            // save the new array
            reportTypes = newTypes;
        }
    }

    @Override
    boolean checkHTTPForm(final HTTPService httpServe) {
        final String value = httpServe.pget(name);
        // for now we assume we get a decimal index, all same-indexed derived classes must use this
        // same encoding
        boolean result = false;
        try {
            // The cast through byte wraps the parsed index into -128..127 even when useByte is
            // false, so "200" becomes -56 and "256" becomes 0.
            current = (short) (byte) Integer.parseInt(value);
            result = true;
        } catch (NumberFormatException nfe) {
            LogEntry.add(logIdBase + 502, "(FieldEnum) Failed to set Field: " + name
                    + " to new value " + value);
        }
        return result;
    }

    @Override
    boolean compare() {
        // Not True if we were not setup to compare !
        if (!doCompare) {
            return false;
        }
        // use previous in predicate to be sure you send each non-good color once
        boolean reportThis = false;
        // Only a change counts: while current stays the same, an error state is reported once, not
        // on every call. An out-of-range current still updates previous.
        if (current != previous) {
            // return true if that state is Error level
            // TODO what about message as well ?
            if (current < 0 || current >= reportTypes.length) {
                reportThis = false;
            } else {
                // Only error level (3) is reported. Good, warn and neutral states just update
                // previous.
                reportThis = (reportTypes[current] == 3);
            }
            previous = current;
        }
        return reportThis;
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
        sb.append("<select name=\"");
        sb.append(name);
        sb.append("\">");
        for (int i = 0; i < values.length; i++) {
            // The option value is the array position, so a skipped entry leaves a gap rather than
            // shifting later indexes.
            if (values[i] == null || values[i].length() < 1) {
                // this indicates reserved value or otherwise unused assignment
            } else {
                sb.append("<option value=\"");
                // TODO we might use a different index here, depending on some simple subclass
                // decision
                sb.append(i);
                // Preselects the stored value, so a form submitted without changes sends current
                // back.
                if (i == current) {
                    sb.append("\" selected>");
                } else {
                    sb.append("\">");
                }
                // TODO We might override values to use quotes to *distinguish* them as deprecated,
                // or reserved,
                // on the page, so we don't have to edit derived classes to maintain simple things.
                sb.append(values[i]);
            }
        }
        sb.append("</SELECT>");
        sb.append("</td>");
        sb.append("</tr>");
        sb.append('\n');
        return sb.toString();
    }

    @Override
    int getColor() {
        // when not set, just report no color
        if (reportTypes == null) {
            return 4;
        }
        // An out-of-range current, such as -1 after a failed name match, shows as neutral.
        if (current >= 0 && current < reportTypes.length) {
            // return the color
            return reportTypes[current];
        }
        return 4;
    }

    @Override
    TypeField getType() {
        return TypeField.typeEnum;
    }

    @Override
    boolean isCompared() {
        return doCompare;
    }

    @Override
    boolean layoutReport(final StringBuffer sb) {
        boolean ok = true;
        sb.append("<h3> Field '" + title() + "'</h3>\n");
        sb.append("<p><table> <tr> <th>Value</th> <th>Description</th> </tr>\n");
        for (int i = 0; i < values.length; i++) {
            // Only entry 0 is skipped for being short (under 2 chars). An empty string at any
            // other index still gets a row, unlike in displayString().
            if (values[i] == null || (i == 0 && values[i].length() < 2)) {
                // skip unused or reserved entries
                continue;
            }

            sb.append("<tr><td>");
            sb.append(i);
            sb.append("</td>");

            int color = 4;
            if (reportTypes != null && i < reportTypes.length) {
                color = reportTypes[i];
            }
            switch (color) {
                case 1:
                    sb.append("<td class=statusGood>");
                    break;
                case 2:
                    sb.append("<td class=statusWarn>");
                    break;
                case 3:
                    sb.append("<td class=statusError>");
                    break;
                case 4:
                default:
                    sb.append("<td>");
                    break;
            }

            sb.append(values[i]);
            sb.append("</td></tr>");
        }
        sb.append("</table></p>\n");
        return ok;
    }

    boolean layoutReportInTable(final StringBuffer sb) {
        boolean ok = true;
        // More than 5 values will not fit one table row. This returns false with nothing appended,
        // so the caller must lay the field out another way.
        if (values.length > 5) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null || (i == 0 && values[i].length() < 2)) {
                // skip unused or reserved entries
                continue;
            }

            int color = 4;
            if (reportTypes != null && i < reportTypes.length) {
                color = reportTypes[i];
            }
            switch (color) {
                case 1:
                    sb.append("<td class=statusGood>");
                    break;
                case 2:
                    sb.append("<td class=statusWarn>");
                    break;
                case 3:
                    sb.append("<td class=statusError>");
                    break;
                case 4:
                default:
                    sb.append("<td>");
                    break;
            }

            sb.append(values[i]);
            sb.append("</td>");
        }
        return ok;
    }

    @Override
    int length(final boolean forMessage) {
        // when not for a message - if comparing, both values are stored
        int netValues = useByte ? 1 : 2;
        // The file holds current and previous when comparing, while a message holds only current.
        // For example, a short with compare uses 4 bytes in the file and 2 in a message. This must
        // agree with read() and write().
        if (doCompare && !forMessage) {
            netValues *= 2;
        }
        return netValues;
    }

    String previousToString() {
        if (values == null) {
            return "Not Set";
        }
        if (!doCompare) {
            return "No Previous Value Defined!";
        }
        if (previous < 0 || previous >= values.length) {
            return "Unknown Value-" + previous;
        }
        if (values[previous] == null) {
            return "Unknown Value-" + previous;
        }
        return values[previous];
    }

    @Override
    void read(final RandomAccessFile in) throws IOException {
        // Order and width must match write(): current first, then previous only when comparing.
        current = (short) (useByte ? in.readByte() : in.readShort());
        if (doCompare) {
            previous = (short) (useByte ? in.readByte() : in.readShort());
        }
    }

    @Override
    int report(final byte[] buffer, final int at) {
        if (useByte) {
            // In byte mode only the low 8 bits of current are sent.
            buffer[at] = (byte) current;
            return 1;
        } else {
            Util.storeBytes(Util.asByteArray(current), buffer, at, 2);
            return 2;
        }
    }

    // the value is either a decimal index, or one of the value names
    @Override
    void set(final String value) {
        try {
            // Numeric input is taken as an index with no range check; valid() decides later
            // whether it names an entry.
            current = (short) Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            // search the names; current ends at -1 when no name matches
            current = (short) (values.length - 1);
            while ((current >= 0) && !value.equalsIgnoreCase(values[current])) {
                --current;
            }
        }
    }

    void set(final int value) {
        current = (short) value;
    }

    void setValues(final String[] values) {
        this.values = values;
    }

    @Override
    long toNumber() {
        return current;
    }

    @Override
    public String toString() {
        if (values == null) {
            return "Not Set";
        }
        // Guards values[current] against a negative, too large or null entry.
        if (!valid()) {
            return "Unknown Value-" + current;
        }
        return values[current];
    }

    boolean valid() {
        if (current < 0 || current >= values.length) {
            return false;
        }
        if (values[current] == null) {
            return false;
        }
        return true;
    }

    @Override
    void write(final RandomAccessFile out) throws IOException {
        if (useByte) {
            // The width written must match what read() expects for the same useByte setting.
            out.writeByte((byte) current);
        } else {
            out.writeShort(current);
        }
        if (doCompare) {
            if (useByte) {
                out.writeByte((byte) previous);
            } else {
                out.writeShort(previous);
            }
        }
    }

}
