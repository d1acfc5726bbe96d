package hds.hitrack.dfmon;

import java.util.Collection;
import java.util.Iterator;

/**
 This class produces an HTML page showing all of the entities for a Cisco device.
 This class finds and displays 'interesting' fields.
 <p/>
 Starts as a dynamic document when given an HTTPService.

 @see CGI_FibreDisplay
 */
final class CGI_CiscoDisplay extends CGI_FibreDisplay {
// CONSTANTS
// FIELDS

    /**
     Array of entity indexes to 'my' sub objects.
     */
    private Integer[] entityIndexes;

    // METHODS.

    /** Create for a dynamic page. */
    CGI_CiscoDisplay(final HTTPService parent) {
        super(parent, 32);
        headerText = "Cisco Device Display";
    }

    /** Create with buffer. */
    CGI_CiscoDisplay(final StringBuffer buffer, final DeviceFibre sysArg) {
        super(buffer, sysArg, 32);
        headerText = "Cisco Device Display";
    }

    /**
     Make Cisco specific tables.
     */
    protected void deviceSpecificTables() {

        // get entity indexes.

        entityIndexes = sys.getSet(0, true);

        // entity tables.

        showModules();

        // power table.

        showPowerTables();

        // fans.

        showFanModules();

        // sensors.

        showSensors();

        // ports.

        showPorts();
    }

    /**
     Fans are represented as FRUs.
     Pick out modules with a fru, then pick out 'fans' from the fru fields.
     */
    private void showFanModules() {

        tableStart("Fan Module", new String[] {"Index", "Fan Tray"});

        for (int i = 0; i < entityIndexes.length; ++i) {

            // get fru.

            final CiscoMdsFru fru = ((EntityMib) sys.getSub(0, entityIndexes[i])).getFru(false);

            if (fru == null || fru.fieldNum(4) == 0) { // no fru / no fans.
                continue;
            }

            // display fan info.

            out("<tr>");

            out("<tr><td>" + cellNotEmpty(htmlText(fru.field(11)) + "</td>"));

            color = Util.arrayIndex(fru.fieldNum(4), EntityMib.enumStateReport);

            cellOut(fru.field(4));

            out("</tr>\n");
        }

        out("</table></p>\n");
    }

    protected String getCommand() {
        return "Cisco Device Detail";
    }

    /**
     Encode text for display inside HTML.

     @param text The text, may be null.
     @return The encoded text, or null.
     */
    private static String htmlText(final String text) {
        if (text == null) {
            return null;
        }

        final StringBuffer encoded = new StringBuffer(text.length());

        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);

            switch (c) {
                case '&':
                    encoded.append("&amp;");
                    break;
                case '<':
                    encoded.append("&lt;");
                    break;
                case '>':
                    encoded.append("&gt;");
                    break;
                case '"':
                    encoded.append("&quot;");
                    break;
                case '\'':
                    encoded.append("&#39;");
                    break;
                default:
                    encoded.append(c);
                    break;
            }
        }

        return encoded.toString();
    }

    /**
     Display all entity entries.
     */
    private void showModules() {

        final int fields[] = new int[] {2, 7, 5, 9, 10, 11, 12, 14, 15};

        subObjectTable("Modules (Entities)", fields, 0, true);
    }

    /**
     Display a sensor row.
     Can have 'threshold' buffers attached, one per threshold column.

     @param entity         The associated entity object for the sensor.
     @param rowSensor      The sensor.
     @param thresholdItems null, or a set of pre-built, formatted, buffers.
     @see EntityMib
     @see CiscoMdsSensor
     */
    private void showSensorRow(final EntityMib entity, final CiscoMdsSensor rowSensor, final StringBuffer[] thresholdItems) {

        out("<tr><td>" + cellNotEmpty(htmlText(entity.field(2))) + "</td>"
            + "<td>" + cellNotEmpty(htmlText(entity.field(7))));

        // value.

        cellOut(rowSensor.field(4));

        // static rows.

        out("</td>" + "<td>" + cellNotEmpty(htmlText(rowSensor.field(-1))) + "</td>"
            + "<td>" + cellNotEmpty(htmlText(rowSensor.field(3))) + "</td>");

        // show any threshold items.

        if (thresholdItems != null) {

            for (int i = 0; i < 3; ++i) {

                if (thresholdItems[i] == null) {
                    out("<td><br></td>");
                } else {
                    out(thresholdItems[i].toString());
                }
            }
        } else {
            out("<td><br></td>");
        }

        out("</tr>\n");
    }

    /**
     Display port table.
     */
    private void showPorts() {
        Object value;
        StringBuffer valueBuffer;

        final int fields[] = new int[] {-1, 2, 5, 22, 7, 9, 10, 23, 24, 27};

        value = null;
        valueBuffer = null;

        // make port table.

        final Integer[] entityIndexes = sys.getSet(1, true);

        if (entityIndexes.length < 1) {
            out("<p><strong>No Port Entries.</strong></p>\n");

            return;
        }

        // make dynamic table header.

        final CiscoMdsPort firstPort = (CiscoMdsPort) sys.getSub(1, entityIndexes[0]);

        final String[] headers = new String[fields.length];

        for (int i = 0; i < fields.length; ++i) {
            headers[i] = firstPort.getFieldView(fields[i]).name;
        }

        headers[0] = "Port Number";

        tableStart("Ports", headers);

        // write rows.

        for (int i = 0; i < entityIndexes.length; ++i) {

            final CiscoMdsPort aPort = (CiscoMdsPort) sys.getSub(1, entityIndexes[i]);

            // skip ports by status cause.
            if (aPort.fieldNum(5) == 29) {
                continue;
            }

            out("<tr>");

            for (int j = 0; j < fields.length; ++j) {

                if (fields[j] < 0) {

                    // colored in other color.

                    color = 4;

                    cellOut(aPort.field(fields[j]));
                } else {

                    // show normal with color change on error codes.

                    final FieldView fieldView = aPort.getFieldView(fields[j]);

                    color = fieldView.color;

                    cellOut(fieldView.value);
                }
            }

            out("</tr>");
        }

        out("</table></p>\n");

        out("<p>All ports with 'Status Cause=FCOT Not Present' are not displayed.</p>\n");
    }

    /**
     Show power producer and consumer tables.
     */
    private void showPowerTables() {
        final String valueString;
        final long scaleLong;

        valueString = null;
        scaleLong = 0;

        final String[] producerHeaders =
                {"Index", "Redundancy", "Units", "Power Admin", "Power Oper.", "Reset", "Description",
                    "Total Avail.", "Total Drawn", "Fru Current", "Total System"
                };

        final int[] producerFields = new int[] {11, 0, 19, 1, 2, 14, 17, 5, 6, 3, 9};

        final String[] consumerHeaders =
                {"Index", "Power Admin", "Power Oper.", "Reset", "Description", "FRU Current", "Total System", "Drawn System"};

        final int[] consumerFields = new int[] {11, 1, 2, 14, 17, 3, 9, 10};

        // producers/sources.

        out("<p><table border>" + "<caption>" + "<strong>" + "Power Producers" + "</strong>" + "</caption>");

        out("<tr>");

        for (int i = 0; i < producerHeaders.length; ++i) {
            out("<th>" + producerHeaders[i] + "</th>");
        }

        out("</tr>\n");

        for (int i = 0; i < entityIndexes.length; ++i) {

            // get fru.

            final CiscoMdsFru fru = ((EntityMib) sys.getSub(0, entityIndexes[i])).getFru(false);

            if (fru == null || fru.fieldNum(0) < 1) { // no fru / not source.
                continue;
            }

            out("<tr>");

            for (int j = 0; j < producerFields.length; ++j) {
                FieldView fieldView = null;

                fieldView = fru.getFieldView(producerFields[j]);

                // show these values with two decimal places.
                switch (producerFields[j]) {

                    case 3:
                    case 5:
                    case 6: {
                        int deciPoint = 0;

                        if (fieldView.value.length() < 3) {
                            fieldView.value = new StringBuffer().append("0.").append(
                                    fieldView.value).toString();
                        } else {
                            deciPoint = fieldView.value.length() - 2;
                            fieldView.value = new StringBuffer().append(
                                    fieldView.value.substring(0, deciPoint)).append('.').append(
                                    fieldView.value.substring(deciPoint)).toString();
                        }
                    }
                    break;

                    default: {
                        break;
                    }
                }

                color = fieldView.color;

                cellOut(fieldView.value);
            }

            out("</tr>\n");
        }

        out("</table></p>\n\n");

        // consumers/syncs.

        out("<p><table border>" + "<caption>" + "<strong>" + "Power Consumers" + "</strong>" + "</caption>");

        out("<tr>");

        for (int i = 0; i < consumerHeaders.length; ++i) {
            out("<th>" + consumerHeaders[i] + "</th>");
        }

        out("</tr>\n");

        for (int i = 0; i < entityIndexes.length; ++i) {

            // get fru.

            final CiscoMdsFru fru = ((EntityMib) sys.getSub(0, entityIndexes[i])).getFru(false);

            if (fru == null || fru.fieldNum(1) < 1
                    || fru.fieldNum(0) > 0) { // no fru / not consumer / is source.

                continue;
            }

            out("<tr>");

            for (int j = 0; j < consumerFields.length; ++j) {
                FieldView fieldView = null;

                fieldView = fru.getFieldView(consumerFields[j]);

                // show these values with two decimal places.
                switch (consumerFields[j]) {

                    case 3:
                    case 9:
                    case 10: {
                        int deciPoint = 0;

                        if (fieldView.value.length() < 3) {
                            fieldView.value = new StringBuffer().append("0.").append(fieldView.value).toString();
                        } else {
                            deciPoint = fieldView.value.length() - 2;
                            fieldView.value = new StringBuffer().append(
                                    fieldView.value.substring(0, deciPoint)).append('.').append(
                                    fieldView.value.substring(deciPoint)).toString();
                        }
                    }
                    break;

                    default: {
                        break;
                    }
                }

                color = fieldView.color;

                cellOut(fieldView.value);
            }

            out("</tr>\n");
        }

        out("</table></p>\n\n");
    }

    /**
     Sensor table; a sensor may span multiple rows when it has several thresholds of one kind.
     */
    private void showSensors() {

        tableStart("Sensors", new String[] {"Index", "Description", "Value", "Scale", "Status",
            "Minor Threshold", "Major Threshold", "Other Threshold"});

        for (int i = 0; i < entityIndexes.length; ++i) {

            // check if it has a sensor.

            final EntityMib entity = (EntityMib) sys.getSub(0, entityIndexes[i]);

            final CiscoMdsSensor sensor = entity.getSensor(false);

            if (sensor == null) { // no sensor, go round again.
                continue;
            }

            // compare value against thresholds.
            // display bad readings red.

            final int rowSensorValue = sensor.fieldNum(4);

            int j;
            int currentThreshold = 0;
            boolean abnormalStatus = false;

            if (sensor.fieldNum(3) == 1) {
                abnormalStatus = true;
            }

            try {
                color = CiscoMdsSensor.enumStatusReport[sensor.fieldNum(3)];
            }
            catch (ArrayIndexOutOfBoundsException e) {
                color = 4;
            }

            final StringBuffer[] thresholdItems = new StringBuffer[3];

            final Collection thresholdCollection = sensor.getThresholdCollection();

            if (thresholdCollection == null) {

                showSensorRow(entity, sensor, null);
            } else {
                final Iterator sensorIter = thresholdCollection.iterator();

                while (sensorIter.hasNext()) {
                    final CiscoSensorThreshold nextThreshold = (CiscoSensorThreshold) sensorIter.next();

                    final String thresholdTypeString = nextThreshold.field(0);

                    // process into column numbers.

                    int thresholdIndex = 0;

                    if (thresholdTypeString.equalsIgnoreCase("minor")) {
                        thresholdIndex = 0;
                    } else if (thresholdTypeString.equalsIgnoreCase("major")) {
                        thresholdIndex = 1;
                    } else {
                        thresholdIndex = 2;
                    }

                    // column already used: write the current row first and start a new one.

                    if (thresholdItems[thresholdIndex] != null) {
                        showSensorRow(entity, sensor, thresholdItems);

                        for (j = 0; j < 3; j++) {
                            thresholdItems[j] = null;
                        }
                    }

                    thresholdItems[thresholdIndex] = new StringBuffer();

                    // add fields to sub items.
                    // bad values get badcolor.

                    if (abnormalStatus) {
                        // check if threshold over.

                        thresholdItems[thresholdIndex].append("<td class=");

                        if (nextThreshold.compare(rowSensorValue)) {
                            // inside bad threshold.

                            thresholdItems[thresholdIndex].append("statusError");

                            color = 3;
                        } else {
                            // outside bad threshold.

                            thresholdItems[thresholdIndex].append("statusGood");
                        }

                        thresholdItems[thresholdIndex].append('>');
                    } else { // status normal, plain cell

                        thresholdItems[thresholdIndex].append("<td>");
                    }

                    thresholdItems[thresholdIndex].append(htmlText(nextThreshold.field(1)));

                    thresholdItems[thresholdIndex].append(' ');

                    thresholdItems[thresholdIndex].append(htmlText(nextThreshold.field(5)));

                    thresholdItems[thresholdIndex].append("</td>");
                }

                // actually write line.

                showSensorRow(entity, sensor, thresholdItems);
            }
        }

        out("</table></p>\n");
    }
}
