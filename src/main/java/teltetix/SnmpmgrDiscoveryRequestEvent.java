/*
 * Holds an incoming discovery request's details; respond is the only field fireDiscoveryRequest
 * copies back after the handler runs.
 */
package teltetix;

public class SnmpmgrDiscoveryRequestEvent extends java.util.EventObject {

  public byte[] engineId = null;
  public int engineBoots = 0;
  public int engineTime = 0;
  public String user = null;
  public int securityLevel = 0;
  public String sourceAddress = null;
  public int sourcePort = 0;
  public boolean respond = false;


  public SnmpmgrDiscoveryRequestEvent(Object source) {
    super(source);
  }

}
