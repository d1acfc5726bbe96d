/*
 * A fixed-width flag field of 8, 16 or 32 bits, chosen by the constructor, with a mask and a
 * description for each flag. toString() lists the descriptions whose mask bits are all set, and
 * layoutReport() produces an HTML table of the masks. read() and write() store the value
 * big-endian in the record file, while report() writes it little-endian into a byte buffer.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class FieldBitField extends FieldType {


    /**
     * The array type passed in sets bitWidth, which every later switch uses to cast masks back.
     * bits and description are expected to have matching lengths, since both are indexed by the
     * same position.
     */
    FieldBitField(String name, byte bits[], String description[]) {
        super(name);
        descriptions = description;
        masks = bits;
        bitWidth = 8;
        data = 0;
    }

    FieldBitField(String name, short bits[], String description[]) {
        super(name);
        descriptions = description;
        masks = bits;
        bitWidth = 16;
        data = 0;
    }

    FieldBitField(String name, int bits[], String description[]) {
        super(name);
        descriptions = description;
        masks = bits;
        bitWidth = 32;
        data = 0;
    }

    TypeField getType() {
        return TypeField.typeBitField;
    }

    boolean layoutReport(StringBuffer stringbuffer) {

        stringbuffer.append("<h3> Field '" + title() + "'</h3>\n");
        stringbuffer.append("<p><table> <tr> <th>Value</th> <th>Description</th> </tr>\n");

        for (int i = 0; i < descriptions.length; i++) {
            stringbuffer.append("<tr><td>");
            switch (bitWidth) {
                case 8:
                    stringbuffer.append(((byte[]) masks)[i]);
                    break;

                case 16:
                    stringbuffer.append(((short[]) masks)[i]);
                    break;

                case 32:
                    stringbuffer.append(((int[]) masks)[i]);
                    break;

                default:
                    return true;
            }
            stringbuffer.append("</td><td>");
            stringbuffer.append(descriptions[i]);
            stringbuffer.append("</td></tr>");
        }

        stringbuffer.append("</table></p>\n");
        return true;
    }

    /**
     * Byte size of the field: 1, 2 or 4.
     */
    int length(boolean flag) {
        return bitWidth / 8;
    }

    public void read(RandomAccessFile randomaccessfile) throws IOException {
        switch (bitWidth) {
            case 8:
                data = randomaccessfile.readByte();
                break;

            case 16:
                data = randomaccessfile.readShort();
                break;

            case 32:
                data = randomaccessfile.readInt();
                break;
        }
    }

    /**
     * Writes the low byte first: with 16 bits, data 0x0102 puts 0x02 at abyte0[i] and 0x01 at
     * abyte0[i+1]. Returns the number of bytes written.
     */
    int report(byte abyte0[], int i) {

        for (int j = length(true); j-- > 0;)
            abyte0[i + j] = (byte) (data >> (j * 8));

        return bitWidth / 8;
    }

    void set(String string) {
        // Packs up to the first four bytes of the string in the platform default encoding, the
        // first byte going into the lowest 8 bits.
        byte abyte0[] = string.getBytes();
        data = 0;
        int j = 0;
        for (int i = 0; i < 4 && i < abyte0.length; i++) {
            int k = abyte0[i] << j;
            data |= k;
            j += 8;
        }
    }


    /** Method setBits
     *
     *  Utility for deviceFibres to set specific bits...
     *
     *  @param newBits bits to set
     *
     */
    void setBits(int newBits) {
      data |= newBits;
    }

    /** Method resetBits
     *
     *  Utility for deviceFibres to reset specific bits...
     *
     *  @param newBits bits to clear
     *
     */
    void resetBits(int newBits) {
      data &= ~newBits;
    }

    /**
     * Returns the raw value widened to long, with its sign kept.
     */
    long toNumber() {
        return data;
    }

    public String toString() {
        StringBuffer ret = new StringBuffer();
        int i = 0;
        int j = 0;
        for (j = 0; j < descriptions.length; j++) {
            switch (bitWidth) {
                case 8:
                    i = ((byte[]) masks)[j];
                    break;

                case 16:
                    i = ((short[]) masks)[j];
                    break;

                case 32:
                    i = ((int[]) masks)[j];
                    break;

                default:
                    return "Bad Mask Size: " + bitWidth;
            }

            // A flag counts only when all of its mask bits are set. Descriptions are joined with
            // ", " in mask order, and the result is "" when none match.
            if ((data & i) == i) {
                if (ret.length() > 0)
                    ret.append(", ");
                ret.append(descriptions[j]);
            }

        }
        return ret.toString();
    }

    void write(RandomAccessFile randomaccessfile) throws IOException {
        switch (bitWidth) {
            case 8:
                randomaccessfile.writeByte((byte) data);
                break;

            case 16:
                randomaccessfile.writeShort((short) data);
                break;

            case 32:
                randomaccessfile.writeInt(data);
                break;
        }
    }

    /**
     * Holds a byte[], short[] or int[], whichever matches bitWidth.
     */
    private Object masks;
    private String descriptions[];
    /**
     * The value always lives in an int whatever the width; write() keeps only the low bitWidth
     * bits.
     */
    private int data;
    private byte bitWidth;
}
