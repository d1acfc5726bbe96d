/*
 * Receives the SNMP events forwarded by SnmpEventForwarder, one method per event kind. The
 * forwarder passes the 64-bit engine time as two ints, and uses array parameters where the
 * listener may hand values back.
 */
package CalnoRio;

public abstract interface SnmpEventListener
{
  /**
   * errorCode is the code of the ComponentException stored in the message.
   */
  public abstract void fireBadPacket(byte[] packet, String contextName, int port, int errorCode, String errorDescription, boolean[] flags);
  
  /**
   * engineTimeHigh and engineTimeLow are the upper and lower 32 bits of the message's engineTime.
   */
  public abstract void fireDiscoveryRequest(byte[] engineId, int engineTimeHigh, int engineTimeLow, String userName, int securityFlags, String contextName, int port, boolean[] flags);
  
  public abstract void fireDiscoveryResponse(byte[] engineId, int engineTimeHigh, int engineTimeLow, String userName, int securityFlags, String contextName, int port);
  
  public abstract void fireError(int errorCode, String description);
  
  /**
   * errorIndex and errorStatus are one-element arrays; after the call the forwarder copies element
   * 0 of each back into the message.
   */
  public abstract void fireInformRequest(int requestId, int version, String community, String userName, int securityFlags, String contextName, int port, int[] errorIndex, int[] errorStatus, String errorName);
  
  public abstract void firePacketTrace(byte[] packet, int direction, String address, int port);
  
  public abstract void fireReport(int requestId, int version, String community, String userName, int securityFlags, String contextName, int port, int errorIndex, int errorStatus, String errorName);
  
  public abstract void fireResponse(int requestId, int version, String community, String userName, int securityFlags, String contextName, int port, int errorIndex, int errorStatus, String errorName);
  
  public abstract void fireTrap(int requestId, int version, String community, String userName, int securityFlags, String trapOid, int timeTicks, String contextName, int port);
}
