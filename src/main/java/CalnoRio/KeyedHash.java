package CalnoRio;

import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HMAC-MD5 (RFC 2104) with the key given: the digest of CRAM-MD5. */
public class KeyedHash {

	private final byte[] key;

	public KeyedHash(byte[] key) {
		this.key = key;
	}

	public byte[] digest(byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacMD5"));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
