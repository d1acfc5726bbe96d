/*
 * A single callback interface covering every Snmpmgr event; Snmpmgr keeps at most one
 * implementation and calls the matching method from each fire method, swallowing anything it
 * throws.
 */
package teltetix;

public interface SnmpmgrEventListener extends java.util.EventListener {

  public void badPacket(SnmpmgrBadPacketEvent e);
  public void discoveryRequest(SnmpmgrDiscoveryRequestEvent e);
  public void discoveryResponse(SnmpmgrDiscoveryResponseEvent e);
  public void error(SnmpmgrErrorEvent e);
  public void informRequest(SnmpmgrInformRequestEvent e);
  public void packetTrace(SnmpmgrPacketTraceEvent e);
  public void report(SnmpmgrReportEvent e);
  public void response(SnmpmgrResponseEvent e);
  public void trap(SnmpmgrTrapEvent e);

}
