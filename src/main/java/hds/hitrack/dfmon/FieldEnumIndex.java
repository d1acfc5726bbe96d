/*
 * Gives each entry of values a separate reported number, kept in indexValues at the same position.
 * The set methods turn an incoming number into a position by searching indexValues, so current is
 * still a position into values. toNumber hands the mapped number back, and layoutReport shows it
 * in the Value column. Because read and write are inherited, the file still holds the position,
 * not the mapped number.
 */
package hds.hitrack.dfmon;

/**
 * 
 * 
 * Represent an enum, but value is actually a different number
 * 
 */
final class FieldEnumIndex extends FieldEnum {

    private static final int logIdBase = 90000;
    // the number reported for each entry of values
    private int[] indexValues;

    FieldEnumIndex(final String name, final String[] values, final int[] indexValues) {
        super(name, values);
        this.indexValues = indexValues;
    }

    FieldEnumIndex(final String name, final String[] values, final int[] typeReports,
            final int[] indexValues) {
        super(name, values, typeReports);
        this.indexValues = indexValues;
    }

    @Override
    TypeField getType() {
        return TypeField.typeEnumIndex;
    }

    @Override
    boolean layoutReport(final StringBuffer sb) {
        boolean ok = true;
        sb.append("<h3> Field '" + title() + "'</h3>\n");
        sb.append("<p><table> <tr> <th>Value</th> <th>Description</th> </tr>\n");
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null || (i == 0 && values[i].length() < 2)) {
                // skip unused or reserved entries
                continue;
            }

            sb.append("<tr><td>");
            // The mapped number, not the position, is shown. For this, indexValues needs an entry
            // at every position i of values that is listed.
            sb.append(indexValues[i]);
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

    /**
     * With indexValues {10, 20} and values {"A", "B"}, "20" sets current to 1. "b" fails to parse
     * and also gives 1. "5" parses, but no entry matches, so the name search runs and leaves
     * current at -1.
     */
    @Override
    void set(final String value) {
        try {
            current = (short) Integer.parseInt(value);
            // now attempt to find that index !
            for (int i = 0; i < indexValues.length; i++) {
                if (indexValues[i] == current) {
                    super.set(i);
                    return;
                }
            }
        } catch (NumberFormatException nfe) {
            // fall through
        }
        // otherwise, we have to search values to attempt to set the index?
        current = (short) (values.length - 1);
        while ((current >= 0) && !value.equalsIgnoreCase(values[current])) {
            --current;
        }
    }

    /**
     * If no entry of indexValues equals value, current is left as it was.
     */
    @Override
    void set(final int value) {
        // attempt to find that value !
        for (int i = 0; i < indexValues.length; i++) {
            if (indexValues[i] == value) {
                super.set(i);
                return;
            }
        }
    }

    @Override
    long toNumber() {
        // -1 covers a failed name search, which leaves current at -1.
        if (current < 0 || current >= indexValues.length) {
            return -1;
        }
        return indexValues[current];
    }

}
