/*
 * Holds an incoming inform's details; fireInformRequest reads only errorIndex and errorStatus back
 * as the reply.
 */
package teltetix;

public class SnmpmgrInformRequestEvent extends java.util.EventObject {

  public int requestId = 0;
  public int SNMPVersion = 0;
  public String community = null;
  public String user = null;
  public int securityLevel = 0;
  public String sourceAddress = null;
  public int sourcePort = 0;
  public int errorIndex = 0;
  public int errorStatus = 0;
  public String errorDescription = null;


  public SnmpmgrInformRequestEvent(Object source) {
    super(source);
  }

}
