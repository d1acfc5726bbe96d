/*
 * Drives an SNMP manager engine through a property-and-method surface. Each setter and action
 * forwards to the SnmpEventForwarder held in engine and rethrows its ComponentException as
 * TelteTixException, while getters read engine fields or engine getters directly. The constructor
 * builds the engine around this instance and loads defaults before any other member can run.
 * Requests are described by the indexed object table (ObjCount, with ObjId, ObjType and ObjValue
 * per index); the send methods take no OIDs, so they act on that engine state. Incoming results
 * arrive through the fire methods, which pack their arguments into an event, hand it to the single
 * registered SnmpmgrEventListener and copy any reply fields back into the caller's one-element
 * arrays.
 */
package teltetix;

import CalnoRio.ComponentCore;
import CalnoRio.ComponentException;
import CalnoRio.LicenseCheck;
import CalnoRio.RemoteEndpoint;
import CalnoRio.SnmpEventListener;
import CalnoRio.SnmpEventForwarder;

public class Snmpmgr implements SnmpEventListener, java.io.Serializable {

  private transient String label = null;

  /**
   * Codes for setAuthenticationProtocol, which stores them in the engine's securityModel field;
   * getAuthenticationProtocol reads that same field back.
   */
  public static final int authpHMACMD596 = 1;
  public static final int authpHMACSHA96 = 2;

  /**
   * Object type codes for setObjType and getObjType, numbered as the ASN.1 BER tags SNMP uses:
   * universal types are small numbers, application types start at 64 (0x40, IpAddress), and 128 to
   * 130 (0x80 to 0x82) are the exception markers an agent returns in place of a value.
   */
  public static final int otInteger = 2;
  public static final int otOctetString = 4;
  public static final int otNull = 5;
  public static final int otObjectId = 6;
  public static final int otIPAddress = 64;
  public static final int otCounter32 = 65;
  public static final int otGauge32 = 66;
  public static final int otTimeTicks = 67;
  public static final int otOpaque = 68;
  public static final int otNSAP = 69;
  public static final int otCounter64 = 70;
  public static final int otUnsignedInteger32 = 71;
  public static final int otNoSuchObject = 128;
  public static final int otNoSuchInstance = 129;
  public static final int otEndOfMibView = 130;

  /**
   * Version codes for setSNMPVersion; the constructor's setVersion(2) makes snmpverV2c the
   * default.
   */
  public static final int snmpverV1 = 1;
  public static final int snmpverV2c = 2;
  public static final int snmpverV3 = 3;

  /**
   * Holds all protocol state; every property and action of this class goes through it, which is
   * why the constructor builds it before anything else.
   */
  private SnmpEventForwarder engine; // implementation wrapper

  /**
   * Transient, so a deserialized copy starts with no listener and its fire methods do nothing
   * until a listener is added again.
   */
  private transient SnmpmgrEventListener listener = null;


  /**
   * Builds a fixed banner from a constant prefix and EditionInfo.name(); nothing is read from the
   * engine.
   */
  public String getAbout() {
    return String.valueOf(String.valueOf(new StringBuffer("IP*Works! V6 Java ").append(EditionInfo.name())
        .append(" Edition - www.vendor.example")));
  }

  /**
   * Ignores its argument, so the About value cannot be changed.
   */
  public void setAbout(String s) {
    return;
  }

  /**
   * Same as passing a null key to the keyed constructor.
   */
  public Snmpmgr() {
    this(null);
  }

  public Snmpmgr(String key) {
    engine = null;
    LicenseCheck.verify(64, key);

    // The engine's initializing flag is raised before these defaults and cleared after the try, so
    // it is reset even when a default setter throws; the empty catch lets construction carry on
    // with whatever defaults were applied up to that point.
    try {
      // Builds the engine around this instance, passed as both constructor arguments.
      engine = new SnmpEventForwarder(this, this);
      ((ComponentCore) engine).initializing = true;
      // Edition mode is switched on only when EditionInfo.code() equals 74.
      engine.setEditionMode(EditionInfo.code() == 74);
      // Defaults are community "public", local port 162 and remote port 161 (the well-known SNMP
      // trap and agent ports), version 2 and timeout 60. Engine IDs start as empty arrays, boots
      // and time as 0, and the password, address and user text as empty strings.
      engine.setCommunity("public");
      engine.setContextEngineId(new byte[0]);
      engine.setLocalPort(162);
      engine.setAuthPasswordValue("");
      engine.setEngineBoots(0);
      engine.setAuthoritativeEngineId(new byte[0]);
      engine.setEngineTime(0);
      engine.setAddress("");
      engine.setRemotePort(161);
      engine.setVersion(2);
      engine.setTimeout(60);
      engine.setLocalizedKeyFromText("");

    } catch(ComponentException _e) {
    }

    ((ComponentCore) engine).initializing = false;

  }

  public boolean isAcceptData() {
    return engine.acceptData;
  }

  public void setAcceptData(boolean acceptData) throws TelteTixException {
    try {
      engine.setAcceptData(acceptData);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  /**
   * Active is not stored here: setActive(true) calls engine.connect(true) and setActive(false)
   * calls engine.connect(false), and isActive asks the engine rather than echoing the last value
   * set.
   */
  public boolean isActive() {
    return engine.isActive();
  }

  public void setActive(boolean active) throws TelteTixException {
    try {
      engine.connect(active);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  public int getAuthenticationProtocol() {
    return engine.securityModel;
  }

  public void setAuthenticationProtocol(int authenticationProtocol) throws TelteTixException {
    try {
      engine.setSecurityModel(authenticationProtocol);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  public String getCommunity() {
    return engine.community;
  }

  public void setCommunity(String community) throws TelteTixException {
    try {
      engine.setCommunity(community);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  public String getErrorDescription() {
    return engine.getErrorText();
  }

  public int getErrorIndex() {
    return engine.errorStatus;
  }

  public int getErrorStatus() {
    return engine.errorIndex;
  }

  /**
   * The local engine ID lives in the engine's contextEngineId. All three setLocalEngineId
   * overloads write it, either as a whole array, as an array with a start and a length, or as a
   * string's bytes.
   */
  public byte[] getLocalEngineId() {
    return engine.contextEngineId;
  }

  public void setLocalEngineId(byte[] engineId) throws TelteTixException {
    try {
      engine.setContextEngineId(engineId);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  public String getLocalHost() {
    return engine.getLocalHost();
  }

  public void setLocalHost(String localHost) throws TelteTixException {
    try {
      engine.setLocalHost(localHost);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  public int getLocalPort() {
    return engine.getLocalPort();
  }

  public void setLocalPort(int localPort) throws TelteTixException {
    try {
      engine.setLocalPort(localPort);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  /**
   * The count is read from engine.objectCount and set through setObjectCount. The per-index ObjId,
   * ObjType and ObjValue accessors below address the same table by objIndex.
   */
  public int getObjCount() {
    return engine.objectCount;
  }

  public void setObjCount(int objCount) throws TelteTixException {
    try {
      engine.setObjectCount(objCount);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  public String getObjId(int objIndex) throws TelteTixException {
    try {
      return engine.getObjectName(objIndex);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  public void setObjId(int objIndex, String objName) throws TelteTixException {
    try {
      engine.setObjectName(objIndex, objName);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  public int getObjType(int objIndex) throws TelteTixException {
    try {
      return engine.getObjectType(objIndex);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  public void setObjType(int objIndex, int objType) throws TelteTixException {
    try {
      engine.setObjectType(objIndex, objType);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  /**
   * Returns the raw bytes held for one index; value(oid) below gives a String looked up by name
   * instead.
   */
  public byte[] getObjValue(int objIndex) throws TelteTixException {
    try {
      return engine.getObjectValue(objIndex);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  public void setObjValue(int objIndex, byte[] objBValue) throws TelteTixException {
    try {
      engine.setObjectValue(objIndex, objBValue);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  /**
   * The getter reads getAuthPasswordString() while the setter goes through setAuthPasswordValue,
   * the same call the constructor uses to clear the password.
   */
  public String getPassword() {
    return engine.getAuthPasswordString();
  }

  public void setPassword(String password) throws TelteTixException {
    try {
      engine.setAuthPasswordValue(password);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  /**
   * RemoteEngineBoots, RemoteEngineId and RemoteEngineTime map onto the engine's engineBoots,
   * authoritativeEngineId and engineTime, all of which the constructor zeroes or empties.
   */
  public int getRemoteEngineBoots() {
    return engine.getEngineBoots();
  }

  public void setRemoteEngineBoots(int engineBoots) throws TelteTixException {
    try {
      engine.setEngineBoots(engineBoots);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  public byte[] getRemoteEngineId() {
    return engine.authoritativeEngineId;
  }

  public void setRemoteEngineId(byte[] engineId) throws TelteTixException {
    try {
      engine.setAuthoritativeEngineId(engineId);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  public int getRemoteEngineTime() {
    return engine.getEngineTime();
  }

  public void setRemoteEngineTime(int engineTime) throws TelteTixException {
    try {
      engine.setEngineTime(engineTime);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  /**
   * Read through the engine's RemoteEndpoint view, while setRemoteHost writes through setAddress;
   * both act on the same engine object.
   */
  public String getRemoteHost() {
    return ((RemoteEndpoint) engine).remoteHost;
  }

  public void setRemoteHost(String remoteHost) throws TelteTixException {
    try {
      engine.setAddress(remoteHost);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  /**
   * Read through the RemoteEndpoint view; the setter goes through engine.setRemotePort, which
   * defaults to 161.
   */
  public int getRemotePort() {
    return ((RemoteEndpoint) engine).remotePort;
  }

  public void setRemotePort(int remotePort) throws TelteTixException {
    try {
      engine.setRemotePort(remotePort);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  /**
   * Reads the engine's messageId field, the same field setRequestId writes.
   */
  public int getRequestId() {
    return engine.messageId;
  }

  public void setRequestId(int requestId) throws TelteTixException {
    try {
      // keeps the catch clause legal for the checked exception
      if (false) {
        throw (ComponentException) null;
      }
      // Stored straight into messageId with no engine setter, so any int, including zero or a
      // negative value, is accepted unchecked.
      engine.messageId = requestId;
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  public int getSNMPVersion() {
    return engine.getVersion();
  }

  public void setSNMPVersion(int SNMPVersion) throws TelteTixException {
    try {
      engine.setVersion(SNMPVersion);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  public int getTimeout() {
    return engine.getTimeout();
  }

  public void setTimeout(int timeout) throws TelteTixException {
    try {
      engine.setTimeout(timeout);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }
  /**
   * getUser returns whatever getLocalizedKey() yields, and setUser passes the text to
   * setLocalizedKeyFromText, the call the constructor makes with an empty string.
   */
  public String getUser() {
    return engine.getLocalizedKey();
  }

  public void setUser(String user) throws TelteTixException {
    try {
      engine.setLocalizedKeyFromText(user);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  /**
   * The array, start and length go to the engine together, so a caller can pass part of a larger
   * buffer without copying it first.
   */
  public void setLocalEngineId(byte[] engineId, int localEngineIdB, int localEngineIdBLen)
      throws TelteTixException {
    try {
      engine.setContextEngineIdRange(engineId, localEngineIdB, localEngineIdBLen);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  /**
   * getBytes() uses the platform default charset, so the same text can give different bytes on
   * JVMs with different defaults. A null string throws NullPointerException before the engine is
   * reached, and that exception is not wrapped in TelteTixException.
   */
  public void setLocalEngineId(String localEngineId) throws TelteTixException {
    try {
      engine.setContextEngineId(localEngineId.getBytes());
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  public void setObjValue(int objIndex, byte[] objBValue, int objValueB, int objValueBLen)
      throws TelteTixException {
    try {
      engine.setObjectValueRange(objIndex, objBValue, objValueB, objValueBLen);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  /**
   * Same charset rule and null behaviour as the string overload of setLocalEngineId; for example,
   * "abc" becomes three bytes under any ASCII-compatible default.
   */
  public void setObjValue(int objIndex, String objValue) throws TelteTixException {
    try {
      engine.setObjectValue(objIndex, objValue.getBytes());
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  public void setRemoteEngineId(byte[] engineId, int remoteEngineIdB, int remoteEngineIdBLen)
      throws TelteTixException {
    try {
      engine.setAuthoritativeEngineIdRange(engineId, remoteEngineIdB, remoteEngineIdBLen);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  /**
   * Converted with the default charset as in the other string overloads; a null argument throws
   * NullPointerException rather than TelteTixException.
   */
  public void setRemoteEngineId(String remoteEngineId) throws TelteTixException {
    try {
      engine.setAuthoritativeEngineId(remoteEngineId.getBytes());
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  public String config(String configurationString) throws TelteTixException {
    try {
      return engine.config(configurationString);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  public void discover( ) throws TelteTixException {
    try {
      engine.discover();
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  public void doEvents( ) throws TelteTixException {
    try {
      engine.doEvents();
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  /**
   * Interrupting maps to engine.cancel().
   */
  public void interrupt( ) throws TelteTixException {
    try {
      engine.cancel();
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  public void reset( ) throws TelteTixException {
    try {
      engine.reset();
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  /**
   * nonRepeaters and maxRepetitions are the two GetBulk request fields; the objects come from the
   * engine's object table, not from arguments.
   */
  public void sendGetBulkRequest(int nonRepeaters, int maxRepetitions)
      throws TelteTixException {
    try {
      engine.getBulk(nonRepeaters, maxRepetitions);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  public void sendGetNextRequest( ) throws TelteTixException {
    try {
      engine.getNext();
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  public void sendGetRequest( ) throws TelteTixException {
    try {
      engine.get();
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  /**
   * Sends through engine.sendTrap().
   */
  public void sendInformRequest( ) throws TelteTixException {
    try {
      engine.sendTrap();
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  public void sendSetRequest( ) throws TelteTixException {
    try {
      engine.set();
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }

  /**
   * Looks the value up by OID through engine.getValueByName and returns it as text.
   */
  public String value(String oid) throws TelteTixException {
    try {
      return engine.getValueByName(oid);
    } catch(ComponentException _e) {
      throw new TelteTixException(_e);
    }
  }


  public void writeObject(java.io.ObjectOutputStream o) throws java.io.IOException {

  }

  public void readObject(java.io.ObjectInputStream i) throws java.io.IOException,
      ClassNotFoundException {

  }
	
  /**
   * report is an in/out flag. Its first element seeds e.report, and after the handler returns or
   * throws, e.report is copied back. For example, report[0] false in and a handler that sets
   * e.report = true leave report[0] true. With no listener the array is left untouched, and any
   * Throwable from the handler is swallowed so the caller carries on.
   */
  public void fireBadPacket(byte[] packet, String sourceAddress, int sourcePort, int errorCode, String errorDescription, boolean[] report) {
    if (listener != null) {
      SnmpmgrBadPacketEvent e = new SnmpmgrBadPacketEvent(this);
      e.packet = packet;
      e.sourceAddress = sourceAddress;
      e.sourcePort = sourcePort;
      e.errorCode = errorCode;
      e.errorDescription = errorDescription;
      e.report = report[0];
  try {
    listener.badPacket(e);
  }
  catch(Throwable t) { }
      report[0] = e.report;

    }

  }
  /**
   * respond works like report in fireBadPacket: respond[0] seeds e.respond and is overwritten with
   * the handler's choice even if the handler threw. With no listener respond[0] keeps its incoming
   * value.
   */
  public void fireDiscoveryRequest(byte[] engineId, int engineBoots, int engineTime, String user, int securityLevel, String sourceAddress, int sourcePort, boolean[] respond) {
    if (listener != null) {
      SnmpmgrDiscoveryRequestEvent e = new SnmpmgrDiscoveryRequestEvent(this);
      e.engineId = engineId;
      e.engineBoots = engineBoots;
      e.engineTime = engineTime;
      e.user = user;
      e.securityLevel = securityLevel;
      e.sourceAddress = sourceAddress;
      e.sourcePort = sourcePort;
      e.respond = respond[0];
  try {
    listener.discoveryRequest(e);
  }
  catch(Throwable t) { }
      respond[0] = e.respond;

    }

  }
  /**
   * One-way: nothing set on the event is passed back to the caller.
   */
  public void fireDiscoveryResponse(byte[] engineId, int engineBoots, int engineTime, String user, int securityLevel, String sourceAddress, int sourcePort) {
    if (listener != null) {
      SnmpmgrDiscoveryResponseEvent e = new SnmpmgrDiscoveryResponseEvent(this);
      e.engineId = engineId;
      e.engineBoots = engineBoots;
      e.engineTime = engineTime;
      e.user = user;
      e.securityLevel = securityLevel;
      e.sourceAddress = sourceAddress;
      e.sourcePort = sourcePort;
  try {
    listener.discoveryResponse(e);
  }
  catch(Throwable t) { }
    }

  }
  /**
   * One-way; handler exceptions are swallowed, so an error event cannot abort the caller.
   */
  public void fireError(int errorCode, String description) {
    if (listener != null) {
      SnmpmgrErrorEvent e = new SnmpmgrErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
  try {
    listener.error(e);
  }
  catch(Throwable t) { }
    }

  }
  /**
   * errorIndex and errorStatus are in/out. For example, errorStatus[0] = 0 in and a handler that
   * sets e.errorStatus = 5 leave errorStatus[0] at 5. errorDescription is passed by value, so a
   * handler's change to e.errorDescription is not returned.
   */
  public void fireInformRequest(int requestId, int SNMPVersion, String community, String user, int securityLevel, String sourceAddress, int sourcePort, int[] errorIndex, int[] errorStatus, String errorDescription) {
    if (listener != null) {
      SnmpmgrInformRequestEvent e = new SnmpmgrInformRequestEvent(this);
      e.requestId = requestId;
      e.SNMPVersion = SNMPVersion;
      e.community = community;
      e.user = user;
      e.securityLevel = securityLevel;
      e.sourceAddress = sourceAddress;
      e.sourcePort = sourcePort;
      e.errorIndex = errorIndex[0];
      e.errorStatus = errorStatus[0];
      e.errorDescription = errorDescription;
  try {
    listener.informRequest(e);
  }
  catch(Throwable t) { }
      errorIndex[0] = e.errorIndex;
      errorStatus[0] = e.errorStatus;

    }

  }
  /**
   * One-way trace of a packet with its direction, address and port; nothing is read back.
   */
  public void firePacketTrace(byte[] packet, int direction, String packetAddress, int packetPort) {
    if (listener != null) {
      SnmpmgrPacketTraceEvent e = new SnmpmgrPacketTraceEvent(this);
      e.packet = packet;
      e.direction = direction;
      e.packetAddress = packetAddress;
      e.packetPort = packetPort;
  try {
    listener.packetTrace(e);
  }
  catch(Throwable t) { }
    }

  }
  /**
   * Carries the same fields as an inform request, but errorIndex and errorStatus are plain ints,
   * so nothing the handler sets is returned.
   */
  public void fireReport(int requestId, int SNMPVersion, String community, String user, int securityLevel, String sourceAddress, int sourcePort, int errorIndex, int errorStatus, String errorDescription) {
    if (listener != null) {
      SnmpmgrReportEvent e = new SnmpmgrReportEvent(this);
      e.requestId = requestId;
      e.SNMPVersion = SNMPVersion;
      e.community = community;
      e.user = user;
      e.securityLevel = securityLevel;
      e.sourceAddress = sourceAddress;
      e.sourcePort = sourcePort;
      e.errorIndex = errorIndex;
      e.errorStatus = errorStatus;
      e.errorDescription = errorDescription;
  try {
    listener.report(e);
  }
  catch(Throwable t) { }
    }

  }
  /**
   * Values are passed by value as in fireReport; the handler only observes the response.
   */
  public void fireResponse(int requestId, int SNMPVersion, String community, String user, int securityLevel, String sourceAddress, int sourcePort, int errorIndex, int errorStatus, String errorDescription) {
    if (listener != null) {
      SnmpmgrResponseEvent e = new SnmpmgrResponseEvent(this);
      e.requestId = requestId;
      e.SNMPVersion = SNMPVersion;
      e.community = community;
      e.user = user;
      e.securityLevel = securityLevel;
      e.sourceAddress = sourceAddress;
      e.sourcePort = sourcePort;
      e.errorIndex = errorIndex;
      e.errorStatus = errorStatus;
      e.errorDescription = errorDescription;
  try {
    listener.response(e);
  }
  catch(Throwable t) { }
    }

  }
  /**
   * One-way: all trap details, including trapOID and timeStamp, go to the handler and nothing
   * comes back.
   */
  public void fireTrap(int requestId, int SNMPVersion, String community, String user, int securityLevel, String trapOID, int timeStamp, String sourceAddress, int sourcePort) {
    if (listener != null) {
      SnmpmgrTrapEvent e = new SnmpmgrTrapEvent(this);
      e.requestId = requestId;
      e.SNMPVersion = SNMPVersion;
      e.community = community;
      e.user = user;
      e.securityLevel = securityLevel;
      e.trapOID = trapOID;
      e.timeStamp = timeStamp;
      e.sourceAddress = sourceAddress;
      e.sourcePort = sourcePort;
  try {
    listener.trap(e);
  }
  catch(Throwable t) { }
    }

  }
  /**
   * Only one listener is kept: adding one replaces any previous listener, and the declared
   * TooManyListenersException is never thrown here.
   */
  public synchronized void addSnmpmgrEventListener(SnmpmgrEventListener l)
      throws java.util.TooManyListenersException {
    listener = l;

  }

  /**
   * Empties the one listener slot, so every fire method then returns without building an event.
   */
  public synchronized void removeSnmpmgrEventListener(SnmpmgrEventListener l) {
    listener = null;

  }

}
