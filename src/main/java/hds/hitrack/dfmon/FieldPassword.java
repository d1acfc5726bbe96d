package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

/**
 * 
 * Represent a fixed length password String. It is padded or truncated to the specified length
 * when writing. Once confirmed, the form shows a mask of asterisks [*] instead of the password.
 * 
 * Exception: this is scrambled in the file, instead of stored in place.
 * 
 * 
 */
final class FieldPassword extends FieldType {
    private static final int logIdBase = 44000;
    /**
     * Sent back in place of the real password once confirmed; a submitted mask means "unchanged".
     */
    private static final String MASK = "******";
    private static short[] forwardTable;
    private static short[] inverseTable;
    private static Random random = new Random();

    private String password;
    private int maxLength;
    // when set, there is no need to show different password to user
    private boolean confirmed;

    FieldPassword(final String name, final int maxLength) {
        super(name);
        this.maxLength = maxLength;
        password = "";
        confirmed = false;
    }

    @Override
    boolean checkHTTPForm(final HTTPService httpServe) {
        final String value = httpServe.pget(name);
        if (value == null) {
            return false;
        }
        // Resubmitting the same password or the mask applies nothing and asks for no confirmation.
        if (value.equals(password)) {
            return false;
        }
        if (value.equals(MASK)) {
            return false;
        }
        // if we got a new value, we MUST expect _confirm version to verify it
        final String newValue = httpServe.pget(name + "_confirm");
        if (newValue == null || !newValue.equals(value)) {
            LogEntry.add(logIdBase + 201, "Passwords Different !");
            httpServe.responseForm("PasswordsNotMatched");
            return false;
        }
        password = value;
        confirmed = true;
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
        final String value = confirmed ? MASK : "";
        // create the form input element, and a duplicate element
        sb.append("<input type=\"password\" name=\"");
        sb.append(name);
        sb.append("\" value=\"");
        sb.append(value);
        sb.append("\" maxLength=\"");
        sb.append(maxLength);
        sb.append("\"></input>");
        sb.append("<input type=\"password\" name=\"");
        sb.append(name);
        sb.append("_confirm\" value=\"");
        sb.append(value);
        sb.append("\" maxLength=\"");
        sb.append(maxLength);
        sb.append("\"></input>");
        sb.append("</td>");
        sb.append("</tr>");
        sb.append('\n');
        return sb.toString();
    }

    TypeField getType() {
        return TypeField.typePassword;
    }

    /**
     * File layout: 2-byte flag char, 8-byte seed, then 2 bytes per character. For example,
     * maxLength 8 takes 8*2+10 = 26 bytes.
     */
    int length(final boolean forMessage) {
        if (forMessage) {
            return maxLength;
        }
        return maxLength * 2 + 10;
    }

    void read(final RandomAccessFile in) throws IOException {
        StringBuffer sb = new StringBuffer(maxLength);
        // Reads in the same order write() stores: flag char, seed, scrambled bytes.
        confirmed = (in.readChar() == 'T');
        int longLen = maxLength * 2;
        Random rrr = new Random(in.readLong());
        byte[] buffer = new byte[longLen];
        in.read(buffer);
        // now we undo the shuffle
        int[] permutation = new int[longLen];
        // Rebuilds the same swap targets from the stored seed and applies the swaps from the last
        // to the first to reverse the shuffle. This needs the same draw count and bound as
        // write().
        for (int i = 0; i < permutation.length; i++)
            permutation[i] = rrr.nextInt(buffer.length);
        for (int i = permutation.length - 1; i >= 0; --i) {
            final int temp = permutation[i];
            if (i != temp) {
                byte t = buffer[i];
                buffer[i] = buffer[temp];
                buffer[temp] = t;
            }
        }
        initTables();
        // undo the shift, and get char
        for (int i = 0; i < maxLength; ++i) {
            // The inverse table undoes the substitution, and subtracting i removes the position
            // shift; negative results wrap back into 0..255.
            short lohi = (short) (inverseTable[Util.unsignedByte(buffer[i * 2])] - i);
            short hilo = (short) (inverseTable[Util.unsignedByte(buffer[i * 2 + 1])] - i);
            if (lohi < 0)
                lohi += 256;
            if (hilo < 0)
                hilo += 256;
            sb.append((char) (256 * hilo + lohi));
        }
        password = sb.toString().trim();
    }

    @Override
    int report(final byte[] buffer, final int at) {
        return 0; // the password is never sent as a message
    }

    void set(final String value) {
        password = value;
        confirmed = true;
    }

    long toNumber() {
        LogEntry.add(logIdBase + 502, "FieldString.toNumber() FAILED: " + name);
        return -1;
    }

    @Override
    public String toString() {
        return password;
    }

    /**
     * The tables are built once and shared by all instances. The fixed seed gives the same
     * permutation on every run, which stored files depend on, so changing it makes existing files
     * unreadable.
     */
    private void initTables() {
        if (forwardTable != null && inverseTable != null) {
            return;
        }
        forwardTable = new short[256];
        inverseTable = new short[256];
        for (int i = 0; i < 256; ++i)
            forwardTable[i] = (short) i;
        java.util.Random rrr = new java.util.Random(0x1b7f);
        for (int i = 0; i < forwardTable.length; i++) {
            final int temp = rrr.nextInt(forwardTable.length);
            if (i != temp) {
                short t = forwardTable[temp];
                forwardTable[temp] = forwardTable[i];
                forwardTable[i] = t;
            }
        }
        for (int i = 0; i < 256; ++i)
            inverseTable[forwardTable[i]] = (short) i;
    }

    private void dumpBytes(final String label, final byte[] buffer) {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(label);
        sb.append(": ");
        for (int i = 0; i < buffer.length; i++) {
            sb.append(i);
            sb.append('[');
            sb.append(buffer[i]);
            sb.append("] ");
        }
        LogEntry.add(logIdBase + 403, sb.toString());
    }

    /**
     * Maps 0..255 into signed byte range, for example 200 becomes -56.
     */
    private byte toByte(short bb) {
        short low = (short) (bb % 256);
        if (low < 128)
            return (byte) low;
        else
            return (byte) (low - 256);
    }

    void write(final RandomAccessFile out) throws IOException {
        out.writeChar(confirmed ? 'T' : 'F');
        // A fresh seed on each write, stored in the file so read() can rebuild the same shuffle.
        long magicNumber = random.nextLong();
        out.writeLong(magicNumber);
        StringBuffer padded = new StringBuffer(password);
        padded.setLength(maxLength);

        // substitute each byte through the table, shifted by its position
        initTables();
        byte[] buffer = new byte[maxLength * 2];

        // convert each character into a pair of encrypted bytes
        for (int i = 0; i < padded.length(); ++i) {
            // Each byte is shifted by its position before substitution, so equal characters store
            // differently. For example, 'A' (0x41) at position 3 uses table entry 0x44.
            short hi = (short) (padded.charAt(i) >> 8);
            short lo = (short) (padded.charAt(i) & 0xFF);
            buffer[i * 2] = toByte(forwardTable[(lo + i) % 256]);
            buffer[i * 2 + 1] = toByte(forwardTable[(hi + i) % 256]);
        }

        // Create the permutation array, shuffle the bytes so the output file position does not
        // correlate to the spacially important information
        // to the hidden offset we used for lohi hilo
        Random rrr = new Random(magicNumber);
        // Swaps run from first to last here; read() replays them from last to first.
        for (int i = 0; i < buffer.length; i++) {
            final int temp = rrr.nextInt(buffer.length);
            if (i != temp) {
                byte t = buffer[temp];
                buffer[temp] = buffer[i];
                buffer[i] = t;
            }
        }
        out.write(buffer);
    }

}
