package CalnoRio;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** HMAC-MD5 (RFC 2104) with the key given: the digest of CRAM-MD5. */
public class KeyedHash {

	private final byte[] key;

	public KeyedHash(byte[] key) {
		this.key = key;
	}

	public byte[] digest(byte[] data) {
		try {
			return HmacCalculator.compute(MessageDigest.getInstance("MD5"), key, data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
