/*
 * Holds one signed byte. It reads and writes that byte at the current position of a
 * RandomAccessFile, copies it into a report buffer, and renders it as an HTML table row containing
 * a text input. The string setter parses a decimal integer and keeps only its low 8 bits. A parse
 * failure logs an entry and clears the valid flag, leaving the previous value in place.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class FieldByte extends FieldType {

    FieldByte(String name) {
        super(name);
        value = value;
        validFlag = true;
    }

    String displayString() {
        StringBuffer displayString;

        displayString = new StringBuffer();
        displayString.append("<tr>");
        displayString.append("<th>");
        displayString.append(name);
        displayString.append(": ");
        displayString.append("</th>");
        displayString.append("<td>");
        displayString.append("<input type=\"text\" name=\"");
        displayString.append(name);
        displayString.append("\" value=\"");
        displayString.append(value);
        displayString.append("\" maxLength=\"8\"></input>");
        displayString.append("</td>");
        displayString.append("</tr>");
        displayString.append('\n');
        return displayString.toString();
    }

    TypeField getType() {

        return TypeField.typeByte;
    }

    /**
     * The flag is ignored; the field always occupies one byte.
     */
    int length(boolean flag) {
        return 1;
    }

    void read(RandomAccessFile randomaccessfile) throws IOException {

        value = randomaccessfile.readByte();

    }

    /**
     * Returns 1 so the caller can advance its offset; i must lie within the array.
     */
    int report(byte abyte0[], int i) {

        abyte0[i] = value;

        return length(true);
    }

    void set(String v) {

        try {
            // Out-of-range numbers wrap rather than fail: "200" becomes -56.
            value = (byte) Integer.parseInt(v);
            validFlag = true;
        } catch (NumberFormatException numberformatexception) {
            LogEntry.add(691, "FieldByte.set(" + v + ") Ilegal format");
            validFlag = false;
        }
    }

    void set(int v) {
        value = (byte) v;
        validFlag = true;
    }

    void set(char v) {
        value = (byte) v;
        validFlag = true;
    }

    /**
     * Sign-extends, so a stored byte 0xFF yields -1.
     */
    long toNumber() {
        return value;
    }

    public String toString() {
        return "" + value;
    }

    boolean valid() {
        return validFlag;
    }

    public void write(RandomAccessFile randomaccessfile) throws IOException {

        randomaccessfile.writeByte(value);
    }

    private static final int MAX_VALUE_LIMIT = 90;

    private byte value;
    private boolean validFlag;
}
