/*
 * Holds a received trap's details, including its OID and timestamp; fireTrap fills these fields
 * and reads nothing back.
 */
package teltetix;

public class SnmpmgrTrapEvent extends java.util.EventObject {

  public int requestId = 0;
  public int SNMPVersion = 0;
  public String community = null;
  public String user = null;
  public int securityLevel = 0;
  public String trapOID = null;
  public int timeStamp = 0;
  public String sourceAddress = null;
  public int sourcePort = 0;


  public SnmpmgrTrapEvent(Object source) {
    super(source);
  }

}
