/*
 * Two shared byte arrays of 12 and 8 bytes; the references are final, but every user shares and
 * can change their contents.
 */
package CalnoRio;

public class ScratchBuffers
{
  public static final byte[] block12 = new byte[12];
  public static final byte[] block8 = new byte[8];
}
