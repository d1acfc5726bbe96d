/*
 * Holds one traced packet together with its direction, address and port.
 */
package teltetix;

public class SnmpmgrPacketTraceEvent extends java.util.EventObject {

  public byte[] packet = null;
  public int direction = 0;
  public String packetAddress = null;
  public int packetPort = 0;


  public SnmpmgrPacketTraceEvent(Object source) {
    super(source);
  }

}
