/*
 * Computes HMACs and does DES-CBC encryption and decryption through the JCE for SecurityProtocol.
 * The Cipher and one Mac per authType index are created on first use and then reused, so each
 * instance keeps state between calls.
 */
package CalnoRio;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Security protocol operations for JRE 1.4+.
 *
 */
public class CryptoSecurityProtocol extends SecurityProtocol {
    private Cipher cipher;
    /**
     * Indexed by authType, so authType must be 0, 1 or 2.
     */
    private Mac[] macs = new Mac[3];

    public byte[] computeMac(byte[] msg) throws ComponentException {
        try {
            if (macs[authType] == null)
                macs[authType] = Mac.getInstance(authType == 1 ? "HmacMD5" : "HmacSHA1");
            // Re-initialized on every call, so a changed auth key takes effect while the cached
            // Mac is kept.
            macs[authType].init(new SecretKeySpec(getAuthKey(), "Hmac"));
            return macs[authType].doFinal(msg);
        } catch (Exception e) { throw new ComponentException(e); }
    }

    public byte[] encryptWithKey(byte[] buffer, byte[] salt, byte[] key) throws ComponentException {
        return crypt(buffer, salt, key, true);
    }

    public byte[] decryptWithKey(byte[] buffer, byte[] salt, byte[] key) throws ComponentException {
        return crypt(buffer, salt, key, false);
    }

    private byte[] crypt(byte[] buffer, byte[] salt, byte[] key, boolean encrypt) throws ComponentException {
        if (cipher == null) try { cipher = Cipher.getInstance("DES/CBC/NoPadding"); }
            catch (Exception e) { throw new ComponentException(e); }
        byte[] finalIV = new byte[8];
        // The IV is key bytes 8..15 XORed with salt bytes 0..7, so key needs at least 16 bytes and
        // salt at least 8.
        for (int i = 0; i < 8; i++) finalIV[i] = (byte)(key[8 + i] ^ salt[i]);
        IvParameterSpec iv = new IvParameterSpec(finalIV);
        int mod = buffer.length % 8;
        if (mod != 0) {
            byte[] oldbuf = buffer;
            // Zero-pads to a multiple of 8 because NoPadding needs whole blocks: 13 bytes gives
            // mod 5 and a new length of 13+8-5=16.
            buffer = new byte[buffer.length + 8 - mod];
            System.arraycopy(oldbuf, 0, buffer, 0, oldbuf.length);
        }
        try {
            // Only the first 8 key bytes form the DES key.
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), iv);
            return cipher.doFinal(buffer);
        } catch (Exception e) { throw new ComponentException(e); }
    }
}
