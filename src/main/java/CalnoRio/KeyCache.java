/*
 * Caches two derivations, password-to-key and key-to-localized-key, each as parallel Vectors of
 * inputs and outputs matched by index.
 */
package CalnoRio;

import java.util.Vector;

/**
 * Key cache.
 *
 */
public class KeyCache {
    private Vector hashInputs = new Vector();
    private Vector hashOutputs = new Vector();
    private Vector cryptInputs = new Vector();
    private Vector cryptOutputs = new Vector();

    /**
     * Scans linearly and returns the output of the first byte-equal input, or null; stores never
     * replace entries, so a duplicate input keeps its first output.
     */
    private static byte[] lookup(byte[] in, Vector ins, Vector outs) {
        for (int i = 0; i < ins.size(); i++)
            if (ByteArrayBuilder.bytesEqual(in, (byte[])ins.elementAt(i))) return (byte[])outs.elementAt(i);
        return null;
    }

    public void storeHash(byte[] password, byte[] key) {
        hashInputs.addElement(password); hashOutputs.addElement(key);
    }

    public byte[] findHash(byte[] password) {
        return lookup(password, hashInputs, hashOutputs);
    }

    public void storeCrypt(byte[] key, byte[] localizedKey) {
        cryptInputs.addElement(key); cryptOutputs.addElement(localizedKey);
    }

    public byte[] findCrypt(byte[] key) {
        return lookup(key, cryptInputs, cryptOutputs);
    }
}
