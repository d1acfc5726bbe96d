package CalnoRio;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * A BER element (tag, length, content) as SNMP uses it. Built: the write* methods append
 * child elements to the content, the tag defaults to SEQUENCE, toByteArray() gives the whole
 * element. Parsed: new BerReader(bytes), then parse() lists the children of the content,
 * which the get* methods read by index.
 */
public class BerReader {

    public int tag = 0x30;
    private final ByteArrayBuilder content = new ByteArrayBuilder();
    private byte[] data;
    private final ArrayList<int[]> children = new ArrayList<>(); // {start, content start, end}

    public BerReader() {
    }

    public BerReader(byte[] data) {
        this.data = data;
    }

    // ---- building

    public void writeRaw(byte[] bytes) {
        content.put(bytes);
    }

    public void writeElement(BerReader element) {
        writeRaw(element.toByteArray());
    }

    public void writeTaggedBytes(byte[] value, int type) {
        writeRaw(new byte[] { (byte) type });
        writeRaw(length(value.length));
        writeRaw(value);
    }

    public void writeTaggedOctets(byte[] value, int type) {
        writeTaggedBytes(value, type);
    }

    public void writeOctets(byte[] value) {
        writeTaggedBytes(value, 4);
    }

    public void writeTaggedInteger(int value, int type) {
        writeTaggedBytes(BigInteger.valueOf(value).toByteArray(), type);
    }

    public void writeInteger(int value) {
        writeTaggedInteger(value, 2);
    }

    /** value as an unsigned 32-bit number. */
    public void writeTaggedUnsigned(int value, int type) {
        writeTaggedBytes(BigInteger.valueOf(value & 0xFFFFFFFFL).toByteArray(), type);
    }

    /** value as an unsigned 64-bit number. */
    public void writeTaggedLong(long value, int type) {
        writeTaggedBytes(new BigInteger(Long.toUnsignedString(value)).toByteArray(), type);
    }

    public void writeTaggedNull(int type) {
        writeTaggedBytes(ByteArrays.EMPTY, type);
    }

    /** A dotted IPv4 address as its 4 bytes. */
    public void writeTaggedString(String address, int type) throws ComponentException {
        String[] parts = address.split("\\.");
        byte[] value = new byte[4];
        try {
            if (parts.length != 4) throw new NumberFormatException();
            for (int i = 0; i < 4; i++) value[i] = (byte) Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) {
            throw new SnmpException(SnmpException.BAD_IP_FORMAT);
        }
        writeTaggedBytes(value, type);
    }

    public void writeTaggedOid(String oid, int type) throws ComponentException {
        ByteArrayBuilder value = new ByteArrayBuilder();
        try {
            String[] arcs = oid.split("\\.");
            putArc(value, 40 * Long.parseLong(arcs[0]) + (arcs.length > 1 ? Long.parseLong(arcs[1]) : 0));
            for (int i = 2; i < arcs.length; i++) putArc(value, Long.parseLong(arcs[i]));
        } catch (NumberFormatException e) {
            throw new ComponentException("Bad object identifier: " + oid + ".");
        }
        writeTaggedBytes(value.toByteArray(), type);
    }

    public void writeOid(String oid) throws ComponentException {
        writeTaggedOid(oid, 6);
    }

    /** Ends the element; the content written so far is the element's. */
    public void finish() throws ComponentException {
    }

    public byte[] toByteArray() {
        return new ByteArrayBuilder().put(new byte[] { (byte) tag }).put(length(content.length))
            .putRange(content.data, 0, content.length).toByteArray();
    }

    private static void putArc(ByteArrayBuilder out, long arc) {
        int groups = 1;
        while (groups < 10 && arc >>> (7 * groups) != 0) groups++;
        for (int k = groups - 1; k >= 0; k--)
            out.put(new byte[] { (byte) ((arc >>> (7 * k)) & 0x7F | (k > 0 ? 0x80 : 0)) });
    }

    private static byte[] length(int n) {
        if (n < 128) return new byte[] { (byte) n };
        byte[] b = BigInteger.valueOf(n).toByteArray();
        int skip = b[0] == 0 ? 1 : 0;
        return new ByteArrayBuilder().put(new byte[] { (byte) (0x80 | (b.length - skip)) })
            .putRange(b, skip, b.length - skip).toByteArray();
    }

    // ---- parsing

    /** Reads the outer element and lists its children; BerException when data is cut short. */
    public void parse() throws BerException {
        int[] outer = element(0, data.length);
        tag = data[0] & 0xFF;
        children.clear();
        for (int p = outer[1]; p < outer[2]; p = children.get(children.size() - 1)[2])
            children.add(element(p, outer[2]));
    }

    private int[] element(int start, int limit) throws BerException {
        if (start + 2 > limit) throw new BerException();
        int p = start + 2, length = data[start + 1] & 0xFF;
        if (length >= 0x80) {
            int count = length & 0x7F;
            if (count > 4 || p + count > limit) throw new BerException();
            for (length = 0; count > 0; count--) length = length << 8 | (data[p++] & 0xFF);
        }
        if (length < 0 || p + length > limit) throw new BerException();
        return new int[] { start, p, p + length };
    }

    private int[] child(int i) throws BerException {
        if (i >= children.size()) throw new BerException();
        return children.get(i);
    }

    public BerReader getChild(int i) throws BerException {
        int[] c = child(i);
        BerReader reader = new BerReader(Encoding.copyRange(data, c[0], c[2] - c[0]));
        reader.parse();
        return reader;
    }

    public int getType(int i) throws BerException {
        return data[child(i)[0]] & 0xFF;
    }

    public byte[] getBytes(int i) throws BerException {
        int[] c = child(i);
        return Encoding.copyRange(data, c[1], c[2] - c[1]);
    }

    public int getInt(int i) throws BerException {
        byte[] b = getBytes(i);
        long value = b.length > 0 && b[0] < 0 ? -1 : 0;
        for (byte x : b) value = value << 8 | (x & 0xFF);
        return (int) value;
    }

    public long getUnsigned(int i) throws BerException {
        long value = 0;
        for (byte x : getBytes(i)) value = value << 8 | (x & 0xFF);
        return value;
    }

    public long getCounter64(int i) throws BerException {
        return getUnsigned(i);
    }

    public String getOid(int i) throws BerException {
        StringBuilder oid = new StringBuilder();
        long arc = 0;
        for (byte x : getBytes(i)) {
            arc = arc << 7 | (x & 0x7F);
            if (x < 0) continue;
            if (oid.length() == 0) oid.append(Math.min(arc / 40, 2)).append('.').append(arc - 40 * Math.min(arc / 40, 2));
            else oid.append('.').append(arc);
            arc = 0;
        }
        return oid.toString();
    }

    public String getIpAddress(int i) throws BerException {
        StringBuilder address = new StringBuilder();
        for (byte x : getBytes(i)) address.append(address.length() > 0 ? "." : "").append(x & 0xFF);
        return address.toString();
    }
}
