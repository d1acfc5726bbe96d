package CalnoRio;

/** Conversions between values as text and as bytes; encoding 8 is hexadecimal. */
public class TextCodec {

    public static final int HEX = 8;

    public static String toText(byte[] b) {
        return Encoding.toText(b);
    }

    public static byte[] toBytes(String s) {
        return Encoding.toBytes(s);
    }

    public static byte[] encodeText(String s) {
        return Encoding.toBytes(s);
    }

    public static String decodeText(byte[] b) {
        return Encoding.toText(b);
    }

    /** The decimal number written in b[offset..offset+length); 0 when there is none. */
    public static int parseInt(byte[] b, int offset, int length) {
        String s = Encoding.rangeToText(b, offset, length).trim();
        return s.length() == 0 ? 0 : (int) Long.parseLong(s);
    }

    public static byte[] encode(int encoding, byte[] data) {
        if (encoding != HEX) return Encoding.copy(data);
        StringBuilder sb = new StringBuilder();
        for (byte x : data) sb.append(String.format("%02x", x & 0xFF));
        return Encoding.toBytes(sb.toString());
    }

    public static byte[] decode(int encoding, byte[] data) {
        if (encoding != HEX) return Encoding.copy(data);
        byte[] r = new byte[data.length / 2];
        for (int i = 0; i < r.length; i++)
            r[i] = (byte) Integer.parseInt(Encoding.rangeToText(data, 2 * i, 2), 16);
        return r;
    }
}
