/*
 * Turns SNMPv3 user passwords into localized keys and uses them to sign, verify, encrypt and
 * decrypt messages, with the MAC and cipher steps left to the subclass that create picks.
 * configure stores the engine id, auth type and passwords. getAuthKey and getPrivKey then hash a
 * password in derivePasswordKey and bind it to the engine id in deriveLocalizedKey, caching both
 * results per auth type in keyCaches. The authType field indexes both digests and keyCaches, so it
 * must be 1 (MD5) or 2 (SHA1) whenever a key is derived, and verifySignature overwrites it with
 * the type that matched. A keyListener may supply each password hash or be told it.
 */
package CalnoRio;

import java.security.MessageDigest;

/**
 * Security protocol operations (v3 only).
 *
 */
public abstract class SecurityProtocol {
    /**
     * Empty until configure is called; deriveLocalizedKey appends it to the password key.
     */
    private byte[] engineId = EMPTY_KEY;
    private byte[] authPassword, privPassword;
    public int authType;
    /**
     * Indexed by authType; slot 0 is null, so authType 0 would fail on a null cache.
     */
    public KeyCache[] keyCaches = { null, new KeyCache(), new KeyCache() };
    /**
     * Slot 1 holds MD5 and slot 2 SHA1; a slot stays null if its algorithm is unavailable, and
     * hashPassword then reports it missing.
     */
    public MessageDigest[] digests = new MessageDigest[3];
    public SnmpManager keyListener = null;
    public boolean notifyKeys = false;

    public SecurityProtocol() {
        try { digests[1] = MessageDigest.getInstance("MD5"); }
        catch (Exception e) { }
        try { digests[2] = MessageDigest.getInstance("SHA1"); }
        catch (Exception e) { }
    }

    /**
     * Any version up to 3 selects the legacy implementation, anything higher the other one.
     */
    public static SecurityProtocol create(int version) {
        if (version <= 3) return new LegacySecurityProtocol();
        return new CryptoSecurityProtocol();
    }

    public SecurityProtocol configure(byte[] engineId, int authType, byte[] authPassword, byte[] privPassword) throws ComponentException {
        this.engineId = engineId;
        this.authType = authType;
        this.authPassword = authPassword;
        this.privPassword = privPassword;
        return this;
    }

    /**
     * Feeds exactly 1 MiB of the password, repeated end to end, into the digest. The password is
     * first doubled until a further doubling would pass 4096 bytes, so step stays a whole multiple
     * of the password length and each chunk ends on a copy boundary. Example: a 10-byte password
     * grows to 2560 bytes, which gives 409 full updates plus a final one of 1048576 - 409*2560 =
     * 1536 bytes.
     */
    private static byte[] hashPassword(MessageDigest digest, byte[] password) throws ComponentException {
        if (digest == null) throw new ComponentException("Could not find the hash algorithm.");
        ByteArrayBuilder passBuilder = new ByteArrayBuilder().put(password);
        int step = password.length;
        if (step == 0) throw new ComponentException("Password must not be empty.");
        while ((step << 1) <= 1024 * 4) {
            passBuilder.putRange(passBuilder.data, 0, passBuilder.length);
            step <<= 1;
        }
        byte[] key = passBuilder.toByteArray();
        for (int i = 0; i < 1024 * 1024; i += step) {
            // Shortens the last chunk so the total fed is exactly 1048576 bytes.
            if (i + step > 1024 * 1024) step = 1024 * 1024 - i;
            digest.update(key, 0, step);
        }
        return digest.digest();
    }

    private static byte[] localizeKey(MessageDigest digest, byte[] key, byte[] engineId) throws ComponentException {
        // Hashes key, engine id and key again, then pads with zeros to 64 bytes; a 16-byte MD5
        // result, for example, gets 48 zero bytes appended.
        key = digest.digest(new ByteArrayBuilder().append(key).append(engineId).append(key).toByteArray());
        if (key.length > 64) key = digest.digest(key);
        if (key.length < 64) {
            byte[] newkey = new byte[64];
            System.arraycopy(key, 0, newkey, 0, key.length);
            key = newkey;
        }
        return key;
    }

    /**
     * Tries the cache first. With notifyKeys set, a miss is hashed and cached, and the listener is
     * told the encoded key. Otherwise a miss asks the listener through a one-element array: a
     * non-empty reply is decoded and used, while an empty one means the key is hashed locally and
     * the result is reported back. Either way the key ends up in the cache.
     */
    private byte[] derivePasswordKey(byte[] password) throws ComponentException {
        byte[] key = keyCaches[authType].findHash(password);
        if (notifyKeys) {
            if (key == null) {
                key = hashPassword(digests[authType], password);
                keyCaches[authType].storeHash(password, key);
            }
            keyListener.onTrapReceived(new String(password), authType, new String[] { new String(TextCodec.encode(8, key)) });
        }
        if (key == null) {
            String[] hexKey = new String[] { "" };
            keyListener.onTrapReceived(new String(password), authType, hexKey);
            if (hexKey[0].length() != 0) key = TextCodec.decode(8, hexKey[0].getBytes());
            else {
                key = hashPassword(digests[authType], password);
                keyListener.onTrapReceived(new String(password), authType, new String[] { new String(TextCodec.encode(8, key)) });
            }
            keyCaches[authType].storeHash(password, key);
        }
        return key;
    }

    private byte[] deriveLocalizedKey(byte[] passwordKey) throws ComponentException {
        // The cache key joins password key and engine id, so one password gets a separate entry
        // for each engine.
        byte[] key = new ByteArrayBuilder().append(passwordKey).append(engineId).toByteArray();
        byte[] localizedKey = keyCaches[authType].findCrypt(key);
        if (localizedKey == null) {
            localizedKey = localizeKey(digests[authType], passwordKey, engineId);
            keyCaches[authType].storeCrypt(key, localizedKey);
        }
        return localizedKey;
    }

    public byte[] getAuthKey() throws ComponentException {
        return deriveLocalizedKey(derivePasswordKey(authPassword));
    }

    public byte[] getPrivKey() throws ComponentException {
        return deriveLocalizedKey(derivePasswordKey(privPassword));
    }

    public byte[] computeAuthCode(byte[] msg) throws ComponentException {
        // Only the first 12 bytes of the MAC are kept as the authentication code.
        byte[] authCode = new byte[12];
        System.arraycopy(computeMac(msg), 0, authCode, 0, authCode.length);
        return authCode;
    }

    public boolean verifySignature(byte[] msg, byte[] signature) throws ComponentException {
        // Tries SHA1 first, then MD5. On success authType is left at the matching type; on failure
        // it ends at 0. An error for one type, such as a missing digest, just moves on to the
        // next.
        for (authType = 2; authType > 0; authType--) {
            try {
                if (ByteArrayBuilder.bytesEqual(computeAuthCode(msg), signature))
                    return true;
            } catch (ComponentException e) { }
        }
        return false;
    }

    public byte[] encryptData(byte[] data, byte[] privParams) throws ComponentException {
        // Both directions derive the privacy key from privPassword using the digest of the current
        // authType.
        return encryptWithKey(data, privParams, getPrivKey());
    }

    public byte[] decryptData(byte[] data, byte[] privParams) throws ComponentException {
        return decryptWithKey(data, privParams, getPrivKey());
    }

    /**
     * Computes the MAC for the message based on the selected authentication protocol.
     * @param msg the message bytes
     * @return the MAC of the message
     */
    public abstract byte[] computeMac(byte[] msg) throws ComponentException;

    /**
     * Encrypts the data according to selected privacy protocol.
     * @param buffer the data to be encrypted
     * @param privParams secret transfer parameters
     * @param localizedPrivKey the localized private key
     * @return encrypted data
     * @throws ComponentException if encryption fails
     */
    public abstract byte[] encryptWithKey(byte[] buffer, byte[] privParams, byte[] localizedPrivKey) throws ComponentException;

    /**
     * Decrypts data according to selected privacy protocol.
     * @param buffer the data to be decrypted
     * @param privParams secret transfer parameters
     * @param localizedPrivKey the localized private key
     * @return decrypted data
     * @throws ComponentException if decryption fails
     */
    public abstract byte[] decryptWithKey(byte[] buffer, byte[] privParams, byte[] localizedPrivKey) throws ComponentException;

    private static final byte[] EMPTY_KEY = new byte[0];
}
