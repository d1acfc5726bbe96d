package CalnoRio;

import java.security.MessageDigest;

/** HMAC (RFC 2104) over a MessageDigest with a 64-byte block, as MD5 and SHA-1 have. */
public class HmacCalculator {

    public static byte[] compute(MessageDigest digest, byte[] key, byte[] msg) {
        if (key.length > 64) key = digest.digest(key);
        byte[] inner = new byte[64], outer = new byte[64];
        for (int i = 0; i < 64; i++) {
            int k = i < key.length ? key[i] : 0;
            inner[i] = (byte) (k ^ 0x36);
            outer[i] = (byte) (k ^ 0x5c);
        }
        digest.update(inner);
        byte[] hash = digest.digest(msg);
        digest.update(outer);
        return digest.digest(hash);
    }
}
