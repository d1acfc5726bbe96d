/*
 * Gives SecurityProtocol operations without the JCE: MACs come from HmacCalculator, while
 * encryption and decryption always throw ComponentException.
 */
package CalnoRio;

/**
 * Security protocol operations for JRE < 1.4.
 *
 */
public class LegacySecurityProtocol extends SecurityProtocol {

    public byte[] computeMac(byte[] msg) throws ComponentException {
        // Uses the inherited digest at index authType together with the auth key.
        return HmacCalculator.compute(digests[authType], getAuthKey(), msg);
    }

    public byte[] encryptWithKey(byte[] buffer, byte[] privParams, byte[] localizedPrivKey) throws ComponentException {
        throw new ComponentException("Encryption is available for JRE 1.4 and higher only");
    }

    public byte[] decryptWithKey(byte[] buffer, byte[] privParams, byte[] localizedPrivKey) throws ComponentException {
        throw new ComponentException("Decryption is available for JRE 1.4 and higher only");
    }
}
