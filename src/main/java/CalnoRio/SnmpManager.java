/*
 * Builds SNMP version 1, 2c and 3 messages from the fields held on this object and sends them over
 * the inherited UDP socket. The public request and trap calls each pass an operation code to
 * execute, which takes the lock, refuses to start while another code is pending, and hands the
 * code to runOperation. runOperation encodes the message with BerReader, adding user-based
 * security parameters, encryption and an authentication code for version 3, then sends it and, in
 * blocking mode, pumps events until a response is flagged. Variable bindings live in three
 * parallel 256-slot arrays addressed from 1. Remote engine boots and time are kept as one offset
 * from the wall clock, cleared whenever the remote host changes. Incoming packets pass through
 * notifyPacket to a single reused SnmpMessage, and the empty on… methods are hooks for subclasses.
 */
package CalnoRio;

import java.util.Random;

public class SnmpManager extends UdpComponent {
  /**
   * getUptime adds the current millisecond clock divided by 10, so this holds the chosen uptime
   * minus that clock value at the moment it was set.
   */
  private long timeBase;
  /**
   * Shared empty element, finished once in the static block; buildPdu writes it as the binding
   * list for discovery codes 8 and 9, so those messages carry no bindings.
   */
  private static final BerReader berEncoder = new BerReader();
  public String community;
  public int errorStatus;
  public int errorIndex;
  public int requestId;
  public int messageId;
  public String engineId;
  public String userName;
  public int trapGeneric;
  public int trapSpecific;
  public int timeTicks;
  public int nonRepeaters;
  public int maxRepetitions;
  /**
   * Wire version value rather than the user-facing number: 0 for version 1, 1 for version 2c and 3
   * for version 3; getVersion and setVersion translate between the two.
   */
  private int snmpVersion;
  /**
   * Remote port that sendTrapOid applies before sending a trap; the local port is changed through
   * setPort instead.
   */
  public int port;
  public byte[] authoritativeEngineId;
  public byte[] contextEngineId;
  public byte[] securityEngineId;
  /**
   * When non-empty, it replaces securityEngineId as the context engine ID written into scoped
   * PDUs.
   */
  public byte[] contextEngineIdOverride;
  public byte[] contextName;
  /**
   * Written as the fourth field of the security parameters, between engine time and the
   * authentication parameters.
   */
  public byte[] localizedKey;
  public byte[] authPassword;
  public byte[] privPassword;
  public int securityModel;
  public boolean reportable;
  /**
   * Replaced on every setSecurityModel call; runOperation configures it again before encrypting
   * and before computing the authentication code.
   */
  private SecurityProtocol usm;
  /**
   * Code of the operation being built or awaited; 0 means idle, and startOperation rejects new
   * work while it is non-zero.
   */
  public int pendingOperation;
  public int savedMessageId;
  public int savedRequestId;
  public boolean responseReceived;
  /**
   * Number of live slots in the three arrays below; slots past the count keep stale data until
   * setObjectCount grows over them again.
   */
  public int objectCount;
  public String[] objectNames;
  public int[] objectTypes;
  public byte[][] objectValues;
  /**
   * Zero means the remote engine's timing is unknown, and authenticated requests then fail with
   * error 311 in buildSecurityTiming.
   */
  public long remoteTimeOffset;
  /**
   * Same packed layout as remoteTimeOffset, but for this engine; used for responses, traps and
   * codes 10 and 11.
   */
  public long localTimeBase;
  public int retryTimeout;
  /**
   * 0 allows every operation, 1 allows codes 1 to 11 except 5, and 2 allows only 4, 5, 10 and 11;
   * checkRole enforces this and any other value rejects everything.
   */
  public int role;
  public boolean cachingEnabled;
  /**
   * Supplies the fresh 8-byte salt for each encrypted message.
   */
  public Random random;
  public boolean forceLocalPort;
  /**
   * One message object reused for every incoming packet handled by notifyPacket.
   */
  public SnmpMessage eventDispatcher;

  static {
    // Finishes the shared empty list once at class load; a failure here is ignored.
    try {
      SnmpManager.berEncoder.finish();
    }
    catch (ComponentException exception) {
    }
  }

  public SnmpManager(final Object parentRef, final Object securityRef) throws ComponentException {
    super(parentRef, securityRef);
    this.timeBase = 1000L;
    this.community = "public";
    this.errorStatus = 0;
    this.errorIndex = 0;
    this.requestId = 1;
    this.messageId = 1;
    this.engineId = "";
    this.userName = "";
    this.trapGeneric = 0;
    this.trapSpecific = 0;
    this.timeTicks = 0;
    this.nonRepeaters = 0;
    this.maxRepetitions = 0;
    this.snmpVersion = 0;
    this.port = 162;
    this.authoritativeEngineId = ByteArrays.EMPTY;
    this.contextEngineId = ByteArrays.EMPTY;
    this.securityEngineId = ByteArrays.EMPTY;
    this.contextEngineIdOverride = ByteArrays.EMPTY;
    this.contextName = ByteArrays.EMPTY;
    this.localizedKey = ByteArrays.EMPTY;
    this.authPassword = ByteArrays.EMPTY;
    this.privPassword = ByteArrays.EMPTY;
    this.securityModel = 1;
    this.reportable = true;
    this.pendingOperation = 0;
    this.savedMessageId = 0;
    this.savedRequestId = 0;
    this.objectCount = 0;
    this.objectNames = new String[256];
    this.objectTypes = new int[256];
    this.objectValues = new byte[256][];
    this.remoteTimeOffset = 0L;
    this.localTimeBase = 0L;
    this.retryTimeout = 150;
    this.role = 0;
    this.cachingEnabled = false;
    this.random = new Random();
    this.forceLocalPort = true;
    // Replaces the earlier timeBase value so that uptime starts at zero when the object is built.
    this.setUptime(0);
    // The object starts in version 3 although the field was first set to 0; setSecurityModel then
    // creates the first USM instance.
    this.snmpVersion = 3;
    this.setSecurityModel(1);
    // 4294967296 is 2^32, so the packed value reads as 1 boot with the current epoch second as
    // engine time.
    this.localTimeBase = 4294967296L;
    this.eventDispatcher = new SnmpMessage(this);
  }

  /**
   * Reads or writes named properties as strings, and each write returns an empty string. Writing
   * SendGetResponse parses host:port and at once sends a response through setHostAndPort, while
   * reading it yields an empty string. Unknown names go to the superclass.
   */
  public String handleProperty(final SnmpRequest snmpRequest) throws ComponentException {
    if (snmpRequest.matches("TimeWindow")) {
      if (!snmpRequest.isGet) {
        this.retryTimeout = Encoding.parseInt(snmpRequest.value);
        return "";
      }
      return "".concat(String.valueOf(String.valueOf(this.retryTimeout)));
    }
    else if (snmpRequest.matches("ForceLocalPort")) {
      if (!snmpRequest.isGet) {
        this.forceLocalPort = snmpRequest.getBooleanValue();
        return "";
      }
      return "".concat(String.valueOf(String.valueOf(this.forceLocalPort)));
    }
    else if (snmpRequest.matches("SendGetResponse")) {
      if (!snmpRequest.isGet) {
        this.setHostAndPort(snmpRequest.value);
        return "";
      }
      return "";
    }
    else {
      return super.handleProperty(snmpRequest);
    }
  }

  /**
   * Code 0 takes the reset branch of startOperation, which clears the bindings and, if a call is
   * still pending, signals an interruption error.
   */
  public void cancel() throws ComponentException {
    this.execute(0);
  }

  /**
   * A non-positive maxRepetitions is stored as 0 before the bulk request goes out.
   */
  public void getBulk(final int nonRepeaters, final int maxRepetitions) throws ComponentException {
    this.nonRepeaters = nonRepeaters;
    this.setMaxRepetitions(maxRepetitions);
    this.execute(6);
  }

  public void getNext() throws ComponentException {
    this.execute(2);
  }

  public void get() throws ComponentException {
    this.execute(1);
  }

  public void sendResponse() throws ComponentException {
    this.execute(4);
  }

  public void sendTrap() throws ComponentException {
    this.execute(7);
  }

  public void set() throws ComponentException {
    this.execute(3);
  }

  /**
   * Switches to version 3 and, for one trap, puts the first credential text into localizedKey and
   * the second into authPassword. Both are blanked in the finally block even when sending fails,
   * while privPassword and the version are left as set. The re-entrant lock keeps other
   * synchronized callers from seeing the temporary values.
   */
  public void sendV3Trap(final String hostPort, final String trapOid, final String authPasswordValue, final String privPasswordValue) throws ComponentException {
    synchronized (this.lock) {
      this.setVersion(3);
      this.setLocalizedKeyFromText(authPasswordValue);
      this.setAuthPasswordValue(privPasswordValue);
      try {
        this.sendTrapOid(hostPort, trapOid);
      }
      finally {
        this.setLocalizedKeyFromText("");
        this.setAuthPasswordValue("");
      }
    }
  }

  /**
   * Named standard traps, matched without regard to case, are first replaced by their OIDs under
   * 1.3.6.1.6.3.1.1.5; any other text is taken as an OID or, for version 1, as generic.specific
   * numbers.
   */
  public void sendTrapOid(final String hostPort, String trapOid) throws ComponentException {
    if (trapOid.equalsIgnoreCase("coldStart")) {
      trapOid = "1.3.6.1.6.3.1.1.5.1";
    }
    else if (trapOid.equalsIgnoreCase("warmStart")) {
      trapOid = "1.3.6.1.6.3.1.1.5.2";
    }
    else if (trapOid.equalsIgnoreCase("linkDown")) {
      trapOid = "1.3.6.1.6.3.1.1.5.3";
    }
    else if (trapOid.equalsIgnoreCase("linkUp")) {
      trapOid = "1.3.6.1.6.3.1.1.5.4";
    }
    else if (trapOid.equalsIgnoreCase("authenticationFailure")) {
      trapOid = "1.3.6.1.6.3.1.1.5.5";
    }
    else if (trapOid.equalsIgnoreCase("egpNeighborLoss")) {
      trapOid = "1.3.6.1.6.3.1.1.5.6";
    }
    else if (trapOid.equalsIgnoreCase("enterpriseSpecific")) {
      trapOid = "1.3.6.1.6.3.1.1.5.7";
    }
    // Trace for "linkUp": the prefix is 17 characters, so n is 18, the text after it is "4",
    // generic becomes 3 and specific 0. The prefix goes into userName, which buildPdu writes as
    // the enterprise OID.
    if (this.getVersion() == 1) {
      if (trapOid.startsWith("1.3.6.1.6.3.1.1.5")) {
        this.setUserName("1.3.6.1.6.3.1.1.5");
        final int n = "1.3.6.1.6.3.1.1.5".length() + 1;
        final int index = trapOid.indexOf(46, n);
        this.trapGeneric = Integer.parseInt(index == -1 ? trapOid.substring(n) : trapOid.substring(n, index)) - 1;
        this.trapSpecific = 0;
      }
      else {
        // Text such as "6.42" gives generic 6 and specific 42, and "6" gives specific 0; a third
        // part makes the specific parse throw NumberFormatException.
        final int index = trapOid.indexOf(".");
        this.trapGeneric = Integer.parseInt((index >= 0) ? trapOid.substring(0, index) : trapOid);
        this.trapSpecific = ((index >= 0) ? Integer.parseInt(trapOid.substring(index + 1)) : 0);
      }
      this.timeTicks = this.getUptime();
    }
    else if (this.objectCount == 0) {
      this.setObjectCount(2);
      this.setObjectType(1, 67);
      this.setObjectName(1, "1.3.6.1.2.1.1.3.0");
      this.setObjectValue(1, Encoding.toBytes("".concat(String.valueOf(String.valueOf(this.getUptime())))));
      this.setObjectType(2, 6);
      this.setObjectName(2, "1.3.6.1.6.3.1.1.4.1.0");
      this.setObjectValue(2, Encoding.toBytes(trapOid));
    }
    // setAddress clears the discovered engine data only when the host actually changes.
    this.setAddress(hostPort);
    this.setRemotePort(this.port);
    this.execute(5);
  }

  /**
   * Returns the first slot whose name matches exactly and case-sensitively; error 301 is thrown
   * when none matches, including when the list is empty.
   */
  public String getValueByName(final String anotherString) throws ComponentException {
    for (int i = 1; i <= this.objectCount; ++i) {
      final String s = this.getObjectName(i);
      if (s.equals(anotherString)) {
        return Encoding.toText(this.getObjectValue(i));
      }
    }
    throw new SnmpException(301);
  }

  public void discover() throws ComponentException {
    // With an auth password this uses code 9, and runOperation first runs plain discovery 8 when
    // the engine ID is still unknown.
    this.execute((this.authPassword.length > 0) ? 9 : 8);
  }

  public void reset() throws ComponentException {
    this.execute(0);
  }

  /**
   * Splits at the first colon and trims both parts, e.g. "host:1162" gives port 1162, then sends a
   * response with code 4. It throws 307 while busy, 202 without a colon, and NumberFormatException
   * for a non-numeric port.
   */
  public void setHostAndPort(final String s) throws ComponentException {
    synchronized (this.lock) {
      if (this.pendingOperation != 0) {
        throw new SnmpException(307);
      }
      final int index = s.indexOf(58);
      if (index == -1) {
        throw new ComponentException(202);
      }
      this.setAddress(s.substring(0, index).trim());
      this.setRemotePort(Integer.parseInt(s.substring(index + 1).trim()));
      this.execute(4);
    }
  }

  /**
   * When a bound connect fails and forceLocalPort is off, it retries once with local port 0; an
   * unbound attempt, or forceLocalPort on, rethrows the original error.
   */
  public void connect(final boolean b) throws ComponentException {
    try {
      super.connect(b);
    }
    catch (ComponentException ex) {
      if (!b || this.forceLocalPort) {
        throw ex;
      }
      super.setLocalPort(0);
      super.connect(true);
    }
  }

  /**
   * Returns 0 for any stored value other than 0, 1 or 3; setVersion stores only those three.
   */
  public int getVersion() {
    switch (this.snmpVersion) {
      case 0: {
        return 1;
      }
      case 1: {
        return 2;
      }
      case 3: {
        return 3;
      }
      default: {
        return 0;
      }
    }
  }

  public void setVersion(final int n) throws ComponentException {
    switch (n) {
      case 1: {
        this.snmpVersion = 0;
        break;
      }
      case 2: {
        this.snmpVersion = 1;
        break;
      }
      case 3: {
        this.snmpVersion = 3;
        break;
      }
      default: {
        throw new ComponentException("Bad SNMP version value.");
      }
    }
  }

  // The offset keeps the engine boots in the high 32 bits and the engine time in the low 32 bits.
  public void setEngineBoots(final int n) throws ComponentException {
    // Both values being zero leaves the offset at 0, which keeps the timing marked unknown.
    if (this.remoteTimeOffset == 0L && n == 0) {
      return;
    }
    // Replaces the high 32 bits and keeps the current low bits. With offset 0, now 1000 and n 2,
    // the result is (2<<32) + 1000 - 1000 = 2<<32, so at now 1010 getEngineTime gives 1010: the
    // time follows the clock when only boots were set.
    this.remoteTimeOffset = ((long) n << 32) + (this.remoteTimeOffset + System.currentTimeMillis() / 1000 & 0xFFFFFFFFL) - System.currentTimeMillis() / 1000;
  }

  public int getEngineBoots() {
    if (this.remoteTimeOffset == 0L) {
      return 0;
    }
    // Adds the current epoch second and takes the high 32 bits as the boot count.
    return (int)(this.remoteTimeOffset + System.currentTimeMillis() / 1000 >> 32);
  }

  public void setEngineTime(final int n) throws ComponentException {
    if (this.remoteTimeOffset == 0L && n == 0) {
      return;
    }
    // Keeps the current boots and sets the time to n at this second. With boots 2, n 500 and now
    // 1000, the offset is (2<<32) + 500 - 1000, so at now 1010 getEngineTime gives 510.
    this.remoteTimeOffset = (this.remoteTimeOffset + System.currentTimeMillis() / 1000 & 0xFFFFFFFF00000000L) + n - System.currentTimeMillis() / 1000;
  }

  public int getEngineTime() {
    if (this.remoteTimeOffset == 0L) {
      return 0;
    }
    // The int cast keeps the low 32 bits of the packed value as engine time.
    return (int)(this.remoteTimeOffset + System.currentTimeMillis() / 1000 & -1L);
  }

  public void setMaxRepetitions(final int maxRepetitions) {
    this.maxRepetitions = ((maxRepetitions > 0) ? maxRepetitions : 0);
  }

  public void setCommunity(final String community) throws ComponentException {
    this.community = ((community != null) ? community : "");
  }

  /**
   * Looks up the name of errorIndex through errorName.
   */
  public String getErrorText() {
    return errorName(this.errorIndex);
  }

  /**
   * Codes 0 to 18 map to the SNMP error-status names; any other code gives "<unknown error>".
   */
  public static String errorName(final int n) {
    String s;
    switch (n) {
      case 0: {
        s = "noError";
        break;
      }
      case 1: {
        s = "tooBig";
        break;
      }
      case 2: {
        s = "noSuchName";
        break;
      }
      case 3: {
        s = "badValue";
        break;
      }
      case 4: {
        s = "readOnly";
        break;
      }
      case 5: {
        s = "genError";
        break;
      }
      case 6: {
        s = "noAccess";
        break;
      }
      case 7: {
        s = "wrongType";
        break;
      }
      case 8: {
        s = "wrongLength";
        break;
      }
      case 9: {
        s = "wrongEncoding";
        break;
      }
      case 10: {
        s = "wrongValue";
        break;
      }
      case 11: {
        s = "noCreation";
        break;
      }
      case 12: {
        s = "inconsistentValue";
        break;
      }
      case 13: {
        s = "resourceUnavailable";
        break;
      }
      case 14: {
        s = "commitFailed";
        break;
      }
      case 15: {
        s = "undoFailed";
        break;
      }
      case 16: {
        s = "authorizationError";
        break;
      }
      case 17: {
        s = "notWritable";
        break;
      }
      case 18: {
        s = "inconsistentName";
        break;
      }
      default: {
        s = "<unknown error>";
        break;
      }
    }
    return s;
  }

  public void setEngineId(final String engineId) {
    this.engineId = ((engineId != null) ? engineId : "");
  }

  public void setUserName(final String userName) {
    this.userName = ((userName != null) ? userName : "");
  }

  public void setPort(final int port) throws ComponentException {
    // Changes the local socket port; the remote port used for traps is the port field.
    super.changeLocalPort(port);
  }

  public int getRemoteErrorIndex() {
    // buildMessageHeader writes this superclass value as the second header integer, the maximum
    // message size.
    return super.maxMessageSize;
  }

  public void setAuthoritativeEngineId(final byte[] array) throws ComponentException {
    this.authoritativeEngineId = Encoding.copy(array);
  }

  public void setAuthoritativeEngineIdRange(final byte[] array, final int n, final int n2) throws ComponentException {
    this.authoritativeEngineId = Encoding.copyRange(array, n, n2);
  }

  public void setLocalizedKey(final byte[] array) {
    this.localizedKey = Encoding.copy(array);
  }

  public void setLocalizedKeyFromText(final String s) throws ComponentException {
    // Encodes the text into bytes; the value becomes the fourth security-parameter field in
    // version 3 messages.
    this.localizedKey = Encoding.encode(s);
  }

  public String getLocalizedKey() {
    return Encoding.toText(this.localizedKey);
  }

  public void setAuthPassword(final byte[] array) {
    this.authPassword = Encoding.copy(array);
  }

  public void setAuthPasswordText(final String s) {
    this.authPassword = Encoding.encode(s);
  }

  public String getAuthPasswordText() {
    return Encoding.toText(this.authPassword);
  }

  public void setPrivPassword(final byte[] array) {
    this.privPassword = Encoding.copy(array);
  }

  public void setPrivPasswordText(final String s) {
    this.privPassword = Encoding.encode(s);
  }

  public String getPrivPasswordText() {
    return Encoding.toText(this.privPassword);
  }

  public String getAuthPasswordString() {
    return this.getAuthPasswordText();
  }

  public void setAuthPasswordValue(final String s) throws ComponentException {
    this.setAuthPasswordText(s);
  }

  private void checkObjectIndex(final int n) throws ComponentException {
    // Valid indexes are 1 to objectCount, and error 301 is raised otherwise; only the setters
    // check this, because the getters return defaults for bad indexes.
    if (n > this.objectCount || n < 1) {
      throw new SnmpException(301, "Bad Object Index.");
    }
  }

  public void setContextEngineId(final byte[] array) throws ComponentException {
    this.contextEngineId = Encoding.copy(array);
  }

  public void setContextEngineIdRange(final byte[] array, final int n, final int n2) throws ComponentException {
    this.contextEngineId = Encoding.copyRange(array, n, n2);
  }

  // Uptime is counted in hundredths of a second.
  public void setUptime(final int n) {
    this.timeBase = n - System.currentTimeMillis() / 10;
  }

  public int getUptime() {
    return (int)(this.timeBase + System.currentTimeMillis() / 10);
  }

  public void setObjectCount(final int objectCount) throws ComponentException {
    // More than 256 throws 302 because the arrays hold 256 slots. Growing from 1 to 3 resets
    // zero-based slots 1 and 2 to an empty name, type 4 and an empty value; shrinking only lowers
    // the count.
    if (objectCount > 256) {
      throw new SnmpException(302, "Value exceeds maximum number of objects allowed.");
    }
    for (int i = this.objectCount; i < objectCount; ++i) {
      this.objectNames[i] = "";
      this.objectTypes[i] = 4;
      this.objectValues[i] = ByteArrays.EMPTY;
    }
    this.objectCount = objectCount;
  }

  public void setObjectName(final int n, final String s) throws ComponentException {
    this.checkObjectIndex(n);
    this.objectNames[n - 1] = ((s != null) ? s : "");
  }

  public String getObjectName(final int n) throws ComponentException {
    // An out-of-range index returns "" instead of throwing.
    return (n > 0 && n <= this.objectCount) ? this.objectNames[n - 1] : "";
  }

  public void setObjectType(final int n, final int n2) throws ComponentException {
    this.checkObjectIndex(n);
    this.objectTypes[n - 1] = n2;
  }

  public int getObjectType(final int n) throws ComponentException {
    return (n > 0 && n <= this.objectCount) ? this.objectTypes[n - 1] : 0;
  }

  public void setObjectValue(final int n, final byte[] array) throws ComponentException {
    this.checkObjectIndex(n);
    if (array == null) {
      this.objectValues[n - 1] = ByteArrays.EMPTY;
    }
    else {
      // Stores a private copy, so later changes to the caller's array do not reach the message;
      // null stores an empty value.
      System.arraycopy(array, 0, this.objectValues[n - 1] = new byte[array.length], 0, array.length);
    }
  }

  public void setObjectValueRange(final int n, final byte[] array, final int n2, final int n3) throws ComponentException {
    this.checkObjectIndex(n);
    if (array == null) {
      this.objectValues[n - 1] = ByteArrays.EMPTY;
    }
    else {
      // Copies n3 bytes starting at offset n2; a range outside the array makes System.arraycopy
      // throw IndexOutOfBoundsException.
      System.arraycopy(array, n2, this.objectValues[n - 1] = new byte[n3], 0, n3);
    }
  }

  public byte[] getObjectValue(final int n) throws ComponentException {
    return (n > 0 && n <= this.objectCount) ? this.objectValues[n - 1] : ByteArrays.EMPTY;
  }

  public void setAddress(final String fqdn) throws ComponentException {
    // Compares the normalized name with the current remote host. Only a real change clears the
    // authoritative engine ID and remote timing, so authenticated requests to the new host need
    // discovery again.
    if (Encoding.normalize(fqdn).equals(super.remoteHost)) {
      return;
    }
    super.setAddress(fqdn);
    this.authoritativeEngineId = ByteArrays.EMPTY;
    this.remoteTimeOffset = 0L;
  }

  public void setSecurityModel(final int securityModel) throws ComponentException {
    // Each call creates a fresh protocol instance and registers this manager as its key listener;
    // the stored value is passed as the model to usm.configure.
    this.securityModel = securityModel;
    (this.usm = SecurityProtocol.create(SnmpConstants.defaultProvider)).keyListener = this;
  }

  /**
   * For versions 1 and 2c, the community string is sent as an octet string (tag 4) right after the
   * version.
   */
  private BerReader buildSecurityHeader() throws ComponentException {
    final BerReader berReader = new BerReader();
    berReader.writeRaw(Encoding.toBytes(this.community));
    berReader.tag = 4;
    return berReader;
  }

  /**
   * Bit 1 is set when an auth password exists, bit 2 when a privacy password exists, and bit 4
   * when reportable is set. For example, both passwords plus reportable give 7.
   */
  private byte buildSecurityFlags() throws ComponentException {
    byte b = 0;
    if (this.authPassword.length > 0) {
      b |= 0x1;
    }
    if (this.privPassword.length > 0) {
      b |= 0x2;
    }
    if (this.reportable) {
      b |= 0x4;
    }
    return b;
  }

  /**
   * Writes the message ID, the maximum size, the flags as a one-byte octet string, and security
   * model 3, the user-based model; runOperation passes requestId as the ID.
   */
  private BerReader buildMessageHeader(final int n, final int n2) throws ComponentException {
    final BerReader berReader = new BerReader();
    berReader.writeInteger(n);
    berReader.writeInteger(this.getRemoteErrorIndex());
    berReader.writeOctets(new byte[] { (byte)n2 });
    berReader.writeInteger(3);
    berReader.finish();
    return berReader;
  }

  /**
   * Chooses the engine ID and timing by operation. Requests use the discovered authoritative
   * engine and, when authenticated, the remote timing, failing with 311 if it is unknown.
   * Responses, traps and codes 10 and 11 use contextEngineId with local time, code 9 uses the
   * authoritative ID with zero timing, and code 8 keeps an empty ID. It sets securityEngineId,
   * which buildEncryptedPdu and encryption read afterwards.
   */
  private BerReader buildSecurityTiming() throws ComponentException {
    long n = 0L;
    int n2 = 0;
    int n3 = 0;
    this.securityEngineId = ByteArrays.EMPTY;
    switch (this.pendingOperation) {
      case 1:
      case 2:
      case 3:
      case 6:
      case 7: {
        this.securityEngineId = this.authoritativeEngineId;
        if (this.authPassword.length > 0) {
          if (this.remoteTimeOffset == 0L) {
            throw new SnmpException(311, "RemoteEngineTime must be known in order to complete the requested operation. Perform a discover first.");
          }
          n = this.remoteTimeOffset + System.currentTimeMillis() / 1000;
          break;
        }
        break;
      }
      case 4:
      case 5:
      case 10:
      case 11: {
        this.securityEngineId = this.contextEngineId;
        n = this.localTimeBase + System.currentTimeMillis() / 1000;
        break;
      }
      case 9: {
        this.securityEngineId = this.authoritativeEngineId;
        break;
      }
    }
    // Splits the packed value into the boots (high half) and time (low half) fields.
    n2 = (int)(n >> 32);
    n3 = (int)(n & -1L);
    // These fixed-size placeholders reserve 12 bytes for the MAC and 8 for the salt; runOperation
    // later finds block12 in the encoded message and overwrites both.
    final byte[] array = (this.authPassword.length > 0) ? ScratchBuffers.block12 : ByteArrays.EMPTY;
    final byte[] array2 = (this.privPassword.length > 0) ? ScratchBuffers.block8 : ByteArrays.EMPTY;
    return buildSecurityParameters(this.securityEngineId, n2, n3, this.localizedKey, array, array2);
  }

  /**
   * Encodes the six security fields as a sequence and wraps the whole sequence in an octet string
   * (tag 4), as SNMPv3 carries it.
   */
  private static BerReader buildSecurityParameters(final byte[] array, final int n, final int n2, final byte[] array2, final byte[] array3, final byte[] array4) throws ComponentException {
    final BerReader berReader = new BerReader();
    berReader.writeOctets(array);
    berReader.writeInteger(n);
    berReader.writeInteger(n2);
    berReader.writeOctets(array2);
    berReader.writeOctets(array3);
    berReader.writeOctets(array4);
    berReader.finish();
    final BerReader berReader2 = new BerReader();
    berReader2.writeElement(berReader);
    berReader2.tag = 4;
    return berReader2;
  }

  private BerReader buildPdu(final int n) throws ComponentException {
    final BerReader berReader = new BerReader();
    int u = 0;
    // Most codes write the request ID followed by two zeros. A response writes errorIndex then
    // errorStatus, getBulk writes non-repeaters and max repetitions, and a version 1 trap writes
    // enterprise, agent address, generic, specific and time stamp instead.
    switch (this.pendingOperation) {
      case 1:
      case 2:
      case 3:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11: {
        berReader.writeInteger(n);
        berReader.writeInteger(0);
        berReader.writeInteger(0);
        break;
      }
      case 4: {
        berReader.writeInteger(n);
        berReader.writeInteger(this.errorIndex);
        berReader.writeInteger(this.errorStatus);
        break;
      }
      case 5: {
        switch (this.snmpVersion) {
          case 0: {
            berReader.writeOid(this.userName);
            // An empty engineId is replaced by the local host address, after connecting if needed,
            // and kept for later version 1 traps; it is written under tag 64.
            if (this.engineId.length() == 0) {
              if (!super.isConnected()) {
                this.connect(true);
              }
              this.engineId = super.getLocalHost();
            }
            berReader.writeTaggedString(this.engineId, 64);
            berReader.writeInteger(this.trapGeneric);
            berReader.writeInteger(this.trapSpecific);
            berReader.writeTaggedInteger(this.timeTicks, 67);
            break;
          }
          default: {
            berReader.writeInteger(n);
            berReader.writeInteger(0);
            berReader.writeInteger(0);
            break;
          }
        }
        break;
      }
      case 6: {
        berReader.writeInteger(n);
        berReader.writeInteger(this.nonRepeaters);
        berReader.writeInteger(this.maxRepetitions);
        break;
      }
    }
    // Picks the context-specific PDU tag in the range 160 to 168; discovery uses the same 160 as
    // get, and a trap uses 164 in version 1 but 167 otherwise.
    switch (this.pendingOperation) {
      case 1:
      case 8:
      case 9: {
        u = 160;
        break;
      }
      case 2: {
        u = 161;
        break;
      }
      case 3: {
        u = 163;
        break;
      }
      case 4: {
        u = 162;
        break;
      }
      case 5: {
        u = ((this.snmpVersion == 0) ? 164 : 167);
        break;
      }
      case 6: {
        u = 165;
        break;
      }
      case 7: {
        u = 166;
        break;
      }
      case 10:
      case 11: {
        u = 168;
        break;
      }
    }
    berReader.tag = u;
    // Discovery sends the shared empty list, while every other code encodes the current bindings.
    berReader.writeElement((this.pendingOperation == 8 || this.pendingOperation == 9) ? SnmpManager.berEncoder : this.buildVarBindList());
    return berReader;
  }

  /**
   * Builds the scoped PDU: the override or securityEngineId as context engine ID, then
   * contextName, then the PDU. It must run after buildSecurityTiming, and runOperation encrypts
   * the result when the privacy flag is set.
   */
  private BerReader buildEncryptedPdu(final int n) throws ComponentException {
    final BerReader berReader = new BerReader();
    berReader.writeOctets((this.contextEngineIdOverride.length > 0) ? this.contextEngineIdOverride : this.securityEngineId);
    berReader.writeOctets(this.contextName);
    berReader.writeElement(this.buildPdu(n));
    berReader.finish();
    return berReader;
  }

  /**
   * Same layout with an empty context name; runOperation uses it only for plain discovery, code 8.
   */
  private BerReader buildUnencryptedPdu(final int n) throws ComponentException {
    final BerReader berReader = new BerReader();
    berReader.writeOctets((this.contextEngineIdOverride.length > 0) ? this.contextEngineIdOverride : this.securityEngineId);
    berReader.writeOctets(ByteArrays.EMPTY);
    berReader.writeElement(this.buildPdu(n));
    berReader.finish();
    return berReader;
  }

  private void checkRole(final int n) throws ComponentException {
    if (this.role == 0) {
      return;
    }
    if (this.role == 1) {
      switch (n) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11: {
          return;
        }
      }
    }
    else if (this.role == 2) {
      switch (n) {
        case 4:
        case 5:
        case 10:
        case 11: {
          return;
        }
      }
    }
    // Reached for codes outside the lists above and for any role other than 0, 1 or 2.
    throw new SnmpException(319, "Operation not permited in curent role.");
  }

  private byte setFlag(final byte b, final int n, final boolean b2) {
    // Sets or clears the given bit mask; for example setFlag(7, 2, false) returns 5.
    return (byte)(b2 ? (b | n) : (b & ~n));
  }

  public void execute(final int n) throws ComponentException {
    this.startOperation(n);
  }

  private void startOperation(final int pendingOperation) throws ComponentException {
    synchronized (this.lock) {
      // A non-zero code fails with 307 if another is pending, otherwise runs and then advances
      // both IDs. If runOperation throws, the IDs stay as they were.
      if (pendingOperation != 0) {
        if (this.pendingOperation != 0) {
          throw new SnmpException(307, "Busy performing current action.");
        }
        this.prepareOperation();
        this.runOperation(pendingOperation);
        ++this.messageId;
        ++this.requestId;
      }
      else {
        // Code 0 clears the bindings, error fields and trap fields, and signals an interruption
        // when a call is still pending.
        this.setObjectCount(0);
        this.errorIndex = 0;
        this.errorStatus = 0;
        this.engineId = "";
        this.userName = "";
        this.trapSpecific = 0;
        this.trapGeneric = 0;
        this.timeTicks = 0;
        if (this.pendingOperation != 0) {
          super.signalError(new ComponentException(301, "Interrupted."));
        }
      }
    }
  }

  private void runOperation(final int n) throws ComponentException {
    // Authenticated discovery needs the engine ID first, so it runs plain discovery beforehand.
    // That needs a non-zero timeout to wait for the reply, and fails with 312 otherwise.
    if (n == 9 && this.authPassword.length > 0 && this.authoritativeEngineId.length == 0) {
      if (((SnmpConstants) this).timeout == 0) {
        throw new SnmpException(312, "Timeout must be positive for the requested operation.");
      }
      this.runOperation(8);
    }
    this.checkRole(n);
    // Records the code and the IDs the message will carry, and clears responseReceived so the
    // blocking loop below waits for a new reply.
    this.pendingOperation = n;
    this.savedMessageId = this.messageId;
    this.savedRequestId = this.requestId;
    this.responseReceived = false;
    // With no remote port set, this call uses 162 for a trap and 161 otherwise; the finally block
    // restores 0.
    final boolean b = super.remotePort == 0;
    try {
      if (b) {
        super.setRemotePort((n == 5) ? 162 : 161);
      }
      if (!super.isConnected()) {
        this.connect(true);
      }
      final BerReader berReader = new BerReader();
      berReader.writeInteger(this.snmpVersion);
      byte[] array = null;
      switch (this.snmpVersion) {
        case 0:
        // Versions 1 and 2c: version, community, then the PDU with messageId as its request ID.
        case 1: {
          berReader.writeElement(this.buildSecurityHeader());
          berReader.writeElement(this.buildPdu(this.messageId));
          berReader.finish();
          array = berReader.toByteArray();
          break;
        }
        case 3: {
          // Plain discovery clears any known engine and timing and sends flags 4 only, empty
          // security parameters and an unencrypted scoped PDU.
          if (n == 8) {
            this.authoritativeEngineId = ByteArrays.EMPTY;
            this.remoteTimeOffset = 0L;
            berReader.writeElement(this.buildMessageHeader(this.requestId, 4));
            berReader.writeElement(buildSecurityParameters(ByteArrays.EMPTY, 0, 0, ByteArrays.EMPTY, ByteArrays.EMPTY, ByteArrays.EMPTY));
            berReader.writeElement(this.buildUnencryptedPdu(this.messageId));
            berReader.finish();
            array = berReader.toByteArray();
            break;
          }
          byte setFlag = this.buildSecurityFlags();
          // Starting from flags 7, code 9 gives 5 and also forgets the remote timing, code 10
          // gives 3, and code 11 gives 0, so that message goes out without authentication or
          // privacy.
          switch (n) {
            case 9: {
              this.remoteTimeOffset = 0L;
              setFlag = this.setFlag(setFlag, 2, false);
              break;
            }
            case 10: {
              setFlag = this.setFlag(setFlag, 4, false);
              break;
            }
            case 11: {
              setFlag = this.setFlag(this.setFlag(this.setFlag(setFlag, 4, false), 1, false), 2, false);
              break;
            }
          }
          berReader.writeElement(this.buildMessageHeader(this.requestId, setFlag));
          // buildSecurityTiming must precede buildEncryptedPdu because it sets the
          // securityEngineId the scoped PDU and encryption use.
          berReader.writeElement(this.buildSecurityTiming());
          BerReader berReader2 = this.buildEncryptedPdu(this.messageId);
          byte[] array2 = null;
          // Encrypts the encoded scoped PDU with a fresh 8-byte salt and replaces it with an octet
          // string holding the ciphertext.
          if ((setFlag & 0x2) != 0x0 && n != 9) {
            this.usm.configure(this.securityEngineId, this.securityModel, this.authPassword, this.privPassword);
            array2 = new byte[8];
            this.random.nextBytes(array2);
            final byte[] encryptData = this.usm.encryptData(berReader2.toByteArray(), array2);
            berReader2 = new BerReader();
            berReader2.writeRaw(encryptData);
            berReader2.tag = 4;
          }
          berReader.writeElement(berReader2);
          berReader.finish();
          array = berReader.toByteArray();
          if ((setFlag & 0x1) != 0x0) {
            // Locate the 12-byte authentication placeholder, then fill in the salt and the MAC.
            final int d = new ByteArrayBuilder().append(array).indexOf(ScratchBuffers.block12);
            // The privacy parameters follow the 12 auth bytes as an octet string with a one-byte
            // tag and a one-byte length, so the salt content starts at d + 14 (12 + 2).
            if (array2 != null) {
              System.arraycopy(array2, 0, array, d + 14, 8);
            }
            this.usm.configure(this.securityEngineId, this.securityModel, this.authPassword, this.privPassword);
            // The MAC is computed over the finished message with the placeholder still in place
            // and then copied over it, so the bytes must not change after this point.
            final byte[] computeAuthCode = this.usm.computeAuthCode(array);
            System.arraycopy(computeAuthCode, 0, array, d, 12);
            break;
          }
          break;
        }
        default: {
          // An unrecognized stored version returns without sending, and the finally block still
          // clears the pending code.
          return;
        }
      }
      // The hook sees each outgoing message with direction 2 before it is sent.
      this.onPacket(array, 2, super.remoteHost, super.remotePort);
      super.sendPacket(array);
      // In blocking mode every code except a response spins on doEvents until responseReceived
      // becomes true.
      if (((SnmpConstants) this).blockingMode != 0 && n != 4) {
        while (!this.responseReceived) {
          super.doEvents();
        }
      }
    }
    finally {
      // Runs on success and on error: it frees the manager for the next call and puts back a
      // borrowed remote port, ignoring any failure to do so.
      this.pendingOperation = 0;
      if (b) {
        try {
          super.setRemotePort(0);
        }
        catch (ComponentException ex) {}
      }
    }
  }

  public void notifyPacket(final byte[] array, final String s, final int n) {
    // Packets are ignored here while a delegate is set; otherwise the hook sees them with
    // direction 1 and the shared dispatcher is reloaded and run.
    if (((SnmpConstants) this).delegate != null) {
      return;
    }
    this.onPacket(array, 1, s, n);
    this.eventDispatcher.reset(array, s, n);
    this.eventDispatcher.process();
  }

  /**
   * Decodes the bytes as text and parses a decimal number, so "300" gives 300; non-numeric text is
   * rethrown wrapped in ComponentException.
   */
  private static long parseLongValue(final byte[] array) throws ComponentException {
    try {
      return Long.parseLong(Encoding.decode(array));
    }
    catch (NumberFormatException ex) {
      throw new ComponentException(ex);
    }
  }

  private BerReader buildVarBindList() throws ComponentException {
    final BerReader berReader = new BerReader();
    for (int i = 0; i < this.objectCount; ++i) {
      final BerReader berReader2 = new BerReader();
      berReader2.writeOid(this.objectNames[i]);
      // Get, getNext and getBulk send a NULL value for every binding whatever type is stored.
      switch ((this.pendingOperation == 1 || this.pendingOperation == 2 || this.pendingOperation == 6) ? 5 : this.objectTypes[i]) {
        case 2: {
          // The parsed long is cast to int, keeping its low 32 bits.
          berReader2.writeTaggedInteger((int)parseLongValue(this.objectValues[i]), this.objectTypes[i]);
          break;
        }
        case 65:
        case 66:
        case 67:
        case 71: {
          // The cast turns "4294967295" into int -1 before writeTaggedUnsigned encodes it under
          // the stored tag.
          berReader2.writeTaggedUnsigned((int)parseLongValue(this.objectValues[i]), this.objectTypes[i]);
          break;
        }
        case 70: {
          // Type 70 keeps the full 64-bit value.
          berReader2.writeTaggedLong(parseLongValue(this.objectValues[i]), this.objectTypes[i]);
          break;
        }
        case 5: {
          berReader2.writeTaggedNull(5);
          break;
        }
        case 4: {
          berReader2.writeTaggedOctets(this.objectValues[i], this.objectTypes[i]);
          break;
        }
        case 64: {
          // Type 64 values are stored as text and encoded from the decoded string.
          berReader2.writeTaggedString(Encoding.decode(this.objectValues[i]), this.objectTypes[i]);
          break;
        }
        case 6: {
          berReader2.writeTaggedOid(Encoding.decode(this.objectValues[i]), this.objectTypes[i]);
          break;
        }
        case 128:
        case 129:
        case 130: {
          // Types 128 to 130 are written as the bare tag with a zero length and no content.
          berReader2.writeRaw(new byte[] { (byte)this.objectTypes[i], 0 });
          break;
        }
        default: {
          // Any other type sends the stored bytes as they are under its own tag.
          berReader2.writeTaggedBytes(this.objectValues[i], this.objectTypes[i]);
          break;
        }
      }
      berReader2.finish();
      // Each binding is finished as its own sequence and appended as raw bytes inside the outer
      // list.
      berReader.writeRaw(berReader2.toByteArray());
    }
    berReader.finish();
    return berReader;
  }

  public void wakeWaiters() {
    // notifyAll requires the caller to hold this lock's monitor, or Java throws
    // IllegalMonitorStateException.
    this.lock.notifyAll();
  }

  /**
   * Empty hooks for subclasses; onPacket receives each sent message with direction 2 and each
   * received one with direction 1, along with the host and port.
   */
  public void onPacket(final byte[] array, final int n, final String s, final int n2) {
  }

  public void onStatusChanged(final SnmpMessage snmpMessage) {
  }

  public void onStart(final SnmpMessage snmpMessage) {
  }

  public void onEnd(final SnmpMessage snmpMessage) {
  }

  public void onResponseReceived(final SnmpMessage snmpMessage) {
  }

  public void onError(final SnmpMessage snmpMessage) {
  }

  public void onTrap(final SnmpMessage snmpMessage) {
  }

  public void onFinish(final SnmpMessage snmpMessage) {
  }

  public void onVariableUpdate(final int n, final String s) {
  }

  public void onInform(final SnmpMessage snmpMessage) {
  }

  public void onDiscover(final SnmpMessage snmpMessage) {
  }

  public void onPduSent(final SnmpMessage snmpMessage, final boolean[] array) {
  }

  public void onProgress(final SnmpMessage snmpMessage, final boolean[] array) {
  }

  public void onWarn(final SnmpMessage snmpMessage, final boolean[] array) {
  }

  public void onNotify(final SnmpMessage snmpMessage, final boolean[] array) {
  }

  public void onComplete(final SnmpMessage snmpMessage, final boolean[] array) {
  }

  public void onTrapReceived(final String s, final int n, final String[] array) {
  }
}
