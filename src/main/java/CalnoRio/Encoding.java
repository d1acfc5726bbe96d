package CalnoRio;

import java.nio.charset.StandardCharsets;

/**
 * Text and byte conversions of the components. Text is carried byte for byte
 * (ISO-8859-1), so binary values survive a round trip through a String.
 */
public class Encoding {

    public static byte[] toBytes(String s) {
        return s == null ? ByteArrays.EMPTY : s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String toText(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
    }

    public static String rangeToText(byte[] b, int offset, int length) {
        return new String(b, offset, length, StandardCharsets.ISO_8859_1);
    }

    public static byte[] encode(String s) {
        return toBytes(s);
    }

    public static String decode(byte[] b) {
        return toText(b);
    }

    /** The bytes of a key or password given as text. */
    public static byte[] keyBytes(String s) {
        return toBytes(s);
    }

    public static byte[] copy(byte[] b) {
        return b == null ? ByteArrays.EMPTY : b.clone();
    }

    public static byte[] copyRange(byte[] b, int offset, int length) {
        byte[] r = new byte[length];
        System.arraycopy(b, offset, r, 0, length);
        return r;
    }

    /** A property value as stored: never null. */
    public static String normalize(String s) {
        return s == null ? "" : s;
    }

    public static int parseInt(String s) {
        return Integer.parseInt(s.trim());
    }

    public static String toHex(int n) {
        return Integer.toHexString(n).toUpperCase();
    }
}
