/*
 * Turns a byte stream into base64 text written to a target stream. Bytes collect in a three-byte
 * group; each full group becomes four alphabet characters, and a CR LF follows once the line
 * reaches 76 characters. flush encodes whatever is pending with '=' padding and then flushes the
 * target, so it belongs at the end of the data: a flush mid-stream pads in the middle of the
 * output.
 */
package CalnoRio;

import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends OutputStream
{
    private OutputStream target;
    /**
     * Holds the bytes of the current group; pending_idx counts how many are filled (0 to 3).
     */
    private byte[] pending;
    private int pending_idx;
    /**
     * Characters written on the current output line, reset to 0 after each CR LF.
     */
    private int col;
    /**
     * Maps each 6-bit value (0 to 63) to its output character; filled by the static block.
     */
    private static final char[] ALPHABET = new char[64];
    
    public Base64OutputStream(final OutputStream target) {
        this.target = null;
        this.pending = new byte[3];
        this.pending_idx = 0;
        this.col = 0;
        this.target = target;
    }
    
    public void write(final byte[] data, final int offset, final int length) throws IOException {
        // Feeds each byte through write(int), so a range reaching past the array end fails with
        // ArrayIndexOutOfBoundsException.
        for (int i = offset; i < offset + length; ++i) {
            this.write(data[i]);
        }
    }
    
    public void write(final int value) throws IOException {
        // Only the low 8 bits of value are kept; a full group is encoded at once, so pending never
        // overflows.
        this.pending[this.pending_idx++] = (byte)value;
        if (this.pending_idx == 3) {
            this.encodeBlock();
        }
    }
    
    public void flush() throws IOException {
        // Encoding before target.flush makes sure the padded last group reaches the target before
        // it is flushed.
        this.encodeBlock();
        this.target.flush();
    }
    
    // Encodes the pending bytes, padding with '=' and breaking lines after 76 characters.
    private void encodeBlock() throws IOException {
        // The masks cancel Java's sign extension of bytes: for pending[0] = (byte)0xFF, -1 >>> 2 &
        // 0x3F gives 63, which is '/'.
        switch (this.pending_idx) {
            case 1: {
                // One byte gives two characters and two '=': for 'M' (77), 77 >>> 2 = 19 is 'T'
                // and 77 << 4 & 0x30 = 16 is 'Q', giving "TQ==".
                this.target.write(Base64OutputStream.ALPHABET[this.pending[0] >>> 2 & 0x3F]);
                this.target.write(Base64OutputStream.ALPHABET[this.pending[0] << 4 & 0x30]);
                // 61 is the '=' padding character.
                this.target.write(61);
                this.target.write(61);
                break;
            }
            case 2: {
                // Two bytes give three characters and one '=': "Ma" (77, 97) gives 'T', 16 + 6 =
                // 22 'W', 97 << 2 & 0x3C = 4 'E', so "TWE=".
                this.target.write(Base64OutputStream.ALPHABET[this.pending[0] >>> 2 & 0x3F]);
                this.target.write(Base64OutputStream.ALPHABET[(this.pending[0] << 4 & 0x30) + (this.pending[1] >>> 4 & 0xF)]);
                this.target.write(Base64OutputStream.ALPHABET[this.pending[1] << 2 & 0x3C]);
                this.target.write(61);
                break;
            }
            case 3: {
                // Three bytes become four 6-bit values: "Man" (77, 97, 110) gives 19, 16 + 6 = 22,
                // 4 + 1 = 5 and 110 & 0x3F = 46, so "TWFu".
                this.target.write(Base64OutputStream.ALPHABET[this.pending[0] >>> 2 & 0x3F]);
                this.target.write(Base64OutputStream.ALPHABET[(this.pending[0] << 4 & 0x30) + (this.pending[1] >>> 4 & 0xF)]);
                this.target.write(Base64OutputStream.ALPHABET[(this.pending[1] << 2 & 0x3C) + (this.pending[2] >>> 6 & 0x3)]);
                this.target.write(Base64OutputStream.ALPHABET[this.pending[2] & 0x3F]);
                break;
            }
        }
        this.col += 4;
        // Every block adds 4 characters, so a line break comes after 19 blocks (76 characters).
        if (this.col == 76) {
            // 13 and 10 are CR and LF.
            this.target.write(13);
            this.target.write(10);
            this.col = 0;
        }
        // Emptying the group lets the next byte start a new three-byte group.
        this.pending_idx = 0;
    }
    
    static {
        // Standard base64 alphabet: 'A' to 'Z' for 0 to 25, 'a' to 'z' for 26 to 51, '0' to '9'
        // for 52 to 61, then '+' and '/'.
        Base64OutputStream.ALPHABET[0] = 'A';
        Base64OutputStream.ALPHABET[1] = 'B';
        Base64OutputStream.ALPHABET[2] = 'C';
        Base64OutputStream.ALPHABET[3] = 'D';
        Base64OutputStream.ALPHABET[4] = 'E';
        Base64OutputStream.ALPHABET[5] = 'F';
        Base64OutputStream.ALPHABET[6] = 'G';
        Base64OutputStream.ALPHABET[7] = 'H';
        Base64OutputStream.ALPHABET[8] = 'I';
        Base64OutputStream.ALPHABET[9] = 'J';
        Base64OutputStream.ALPHABET[10] = 'K';
        Base64OutputStream.ALPHABET[11] = 'L';
        Base64OutputStream.ALPHABET[12] = 'M';
        Base64OutputStream.ALPHABET[13] = 'N';
        Base64OutputStream.ALPHABET[14] = 'O';
        Base64OutputStream.ALPHABET[15] = 'P';
        Base64OutputStream.ALPHABET[16] = 'Q';
        Base64OutputStream.ALPHABET[17] = 'R';
        Base64OutputStream.ALPHABET[18] = 'S';
        Base64OutputStream.ALPHABET[19] = 'T';
        Base64OutputStream.ALPHABET[20] = 'U';
        Base64OutputStream.ALPHABET[21] = 'V';
        Base64OutputStream.ALPHABET[22] = 'W';
        Base64OutputStream.ALPHABET[23] = 'X';
        Base64OutputStream.ALPHABET[24] = 'Y';
        Base64OutputStream.ALPHABET[25] = 'Z';
        Base64OutputStream.ALPHABET[26] = 'a';
        Base64OutputStream.ALPHABET[27] = 'b';
        Base64OutputStream.ALPHABET[28] = 'c';
        Base64OutputStream.ALPHABET[29] = 'd';
        Base64OutputStream.ALPHABET[30] = 'e';
        Base64OutputStream.ALPHABET[31] = 'f';
        Base64OutputStream.ALPHABET[32] = 'g';
        Base64OutputStream.ALPHABET[33] = 'h';
        Base64OutputStream.ALPHABET[34] = 'i';
        Base64OutputStream.ALPHABET[35] = 'j';
        Base64OutputStream.ALPHABET[36] = 'k';
        Base64OutputStream.ALPHABET[37] = 'l';
        Base64OutputStream.ALPHABET[38] = 'm';
        Base64OutputStream.ALPHABET[39] = 'n';
        Base64OutputStream.ALPHABET[40] = 'o';
        Base64OutputStream.ALPHABET[41] = 'p';
        Base64OutputStream.ALPHABET[42] = 'q';
        Base64OutputStream.ALPHABET[43] = 'r';
        Base64OutputStream.ALPHABET[44] = 's';
        Base64OutputStream.ALPHABET[45] = 't';
        Base64OutputStream.ALPHABET[46] = 'u';
        Base64OutputStream.ALPHABET[47] = 'v';
        Base64OutputStream.ALPHABET[48] = 'w';
        Base64OutputStream.ALPHABET[49] = 'x';
        Base64OutputStream.ALPHABET[50] = 'y';
        Base64OutputStream.ALPHABET[51] = 'z';
        Base64OutputStream.ALPHABET[52] = '0';
        Base64OutputStream.ALPHABET[53] = '1';
        Base64OutputStream.ALPHABET[54] = '2';
        Base64OutputStream.ALPHABET[55] = '3';
        Base64OutputStream.ALPHABET[56] = '4';
        Base64OutputStream.ALPHABET[57] = '5';
        Base64OutputStream.ALPHABET[58] = '6';
        Base64OutputStream.ALPHABET[59] = '7';
        Base64OutputStream.ALPHABET[60] = '8';
        Base64OutputStream.ALPHABET[61] = '9';
        Base64OutputStream.ALPHABET[62] = '+';
        Base64OutputStream.ALPHABET[63] = '/';
    }
}
