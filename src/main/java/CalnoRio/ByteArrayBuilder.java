package CalnoRio;

import java.util.Arrays;

/** A growable byte buffer: data[0..length) holds the bytes appended so far. */
public class ByteArrayBuilder {

    public byte[] data = new byte[64];
    public int length = 0;

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean matches(byte[] a, byte[] b) {
        return bytesEqual(a, b);
    }

    public ByteArrayBuilder putRange(byte[] src, int offset, int count) {
        if (length + count > data.length) data = Arrays.copyOf(data, Math.max(2 * data.length, length + count));
        System.arraycopy(src, offset, data, length, count);
        length += count;
        return this;
    }

    public ByteArrayBuilder put(byte[] src) {
        return putRange(src, 0, src.length);
    }

    public ByteArrayBuilder append(byte[] src) {
        return put(src);
    }

    public ByteArrayBuilder appendTail(byte[] src) {
        return put(src);
    }

    /** Removes count bytes at offset. */
    public void remove(int offset, int count) {
        System.arraycopy(data, offset + count, data, offset, length - offset - count);
        length -= count;
    }

    public void clear() {
        length = 0;
    }

    /** The first index of pattern in the bytes held, or -1. */
    public int indexOf(byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, length);
    }
}
