/*
 * Base64-encodes a byte range, either into a new byte array or onto a caller's stream. Both paths
 * end in writeBase64Range, which wraps the target in a fresh Base64OutputStream, writes the bytes
 * and flushes it so the final partial group is padded.
 */
package CalnoRio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Encoding
{
  public static byte[] encodeBase64(byte[] data)
    throws IOException
  {
    return encodeBase64Range(data, 0, data.length);
  }
  
  public static byte[] encodeBase64Range(byte[] data, int offset, int length)
    throws IOException
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // The ByteArrayOutputStream collects the encoded characters; for 3 input bytes "Man" it ends
    // up holding the 4 bytes "TWFu".
    writeBase64Range(buffer, data, offset, length);
    return buffer.toByteArray();
  }
  
  public static void writeBase64(OutputStream out, byte[] data)
    throws IOException
  {
    writeBase64Range(out, data, 0, data.length);
  }
  
  public static void writeBase64Range(OutputStream out, byte[] data, int offset, int length)
    throws IOException
  {
    // A new encoder per call starts its line-column count at zero, and the flush writes the
    // leftover one or two bytes with '=' padding.
    OutputStream encoder = new Base64OutputStream(out);
    encoder.write(data, offset, length);
    encoder.flush();
  }
}
