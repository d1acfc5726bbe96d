/*
 * Holds a rejected packet's details; fireBadPacket copies the handler's report value back to its
 * caller.
 */
package teltetix;

public class SnmpmgrBadPacketEvent extends java.util.EventObject {

  public byte[] packet = null;
  public String sourceAddress = null;
  public int sourcePort = 0;
  public int errorCode = 0;
  public String errorDescription = null;
  public boolean report = false;


  public SnmpmgrBadPacketEvent(Object source) {
    super(source);
  }

}
