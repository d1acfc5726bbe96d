/*
 * Connects the SnmpManager's hooks to an SnmpEventListener. Each hook unpacks fields of an
 * SnmpMessage into the matching fire method, and does nothing when no listener is set. The
 * constructor keeps the event sink only if it implements SnmpEventListener. Several pairs of hooks
 * fire the same event: onComplete and onWarn fire a discovery response, onProgress and onNotify a
 * discovery request. Only onInform writes listener changes back into the message, and only
 * onDiscover changes a message without a listener.
 */
package CalnoRio;

public class SnmpEventForwarder extends SnmpManager
{
  /**
   * Stays null when the event sink does not implement SnmpEventListener, which turns every
   * forwarding hook into a no-op.
   */
  private SnmpEventListener listener;
  
  public SnmpEventForwarder(Object eventSink, Object owner) throws ComponentException
  {
    super(null, owner);
    if ((eventSink instanceof SnmpEventListener)) {
      this.listener = ((SnmpEventListener)eventSink);
    }
    // Sets the inherited fields role and reportable once the superclass is built with a null first
    // argument.
    this.role = 1;
    this.reportable = true;
  }
  
  public String handleProperty(SnmpRequest request)
    throws ComponentException
  {
    // Adds nothing; it delegates unchanged to SnmpManager.
    return super.handleProperty(request);
  }
  
  public void onPacket(byte[] packet, int direction, String address, int port)
  {
    if (this.listener != null) {
      this.listener.firePacketTrace(packet, direction, address, port);
    }
  }
  
  public void onDiscover(SnmpMessage message)
  {
    // This is the only hook that needs no listener: when ByteArrayBuilder.matches accepts the
    // message's userName against localizedKey, the manager's passwords and securityModel are
    // copied into the message.
    if (ByteArrayBuilder.matches(message.userName, this.localizedKey))
    {
      message.authPassword = this.authPassword;
      message.privPassword = this.privPassword;
      message.authType = this.securityModel;
    }
  }
  
  public void onComplete(SnmpMessage message, boolean[] flags)
  {
    if (this.listener != null) {
      // The 64-bit engineTime is split into two ints: with engineTime 0x0000000500000007, >> 32
      // gives 5 and the int cast of the low half gives 7.
      this.listener.fireDiscoveryResponse(message.securityEngineId, (int)(message.engineTime >> 32), (int)(message.engineTime & -1), message.userNameString, message.securityFlags, message.contextName, message.port);
    }
  }
  
  public void onWarn(SnmpMessage message, boolean[] flags)
  {
    if (this.listener != null) {
      // Fires the same discovery-response event as onComplete.
      this.listener.fireDiscoveryResponse(message.securityEngineId, (int)(message.engineTime >> 32), (int)(message.engineTime & -1), message.userNameString, message.securityFlags, message.contextName, message.port);
    }
  }
  
  public void onVariableUpdate(int code, String description)
  {
    if (this.listener != null) {
      // Passes the code and description straight through as an error event.
      this.listener.fireError(code, description);
    }
  }
  
  public void onPduSent(SnmpMessage message, boolean[] flags)
  {
    if (this.listener != null) {
      // The cast requires message.error to be a non-null ComponentException; any other value
      // throws before the listener is called.
      this.listener.fireBadPacket(message.packet, message.contextName, message.port, ((ComponentException)message.error).code, message.error.getMessage(), flags);
    }
  }
  
  public void onInform(SnmpMessage message)
  {
    if (this.listener != null)
    {
      // The listener may change the error index and status through these one-element arrays.
      int[] errorIndex = { message.errorIndex };
      int[] errorStatus = { message.errorStatus };
      // The name is taken from the error status before the listener can change it.
      String errorName = SnmpManager.errorName(message.errorStatus);
      this.listener.fireInformRequest(message.requestId, message.getVersionCode(), message.community, message.userNameString, message.securityFlags, message.contextName, message.port, errorIndex, errorStatus, errorName);
      // Copying the arrays back lets a listener's changes to the error index and status take
      // effect in the message.
      message.errorIndex = errorIndex[0];
      message.errorStatus = errorStatus[0];
    }
  }
  
  public void onResponseReceived(SnmpMessage message)
  {
    if (this.listener != null) {
      // Passes the error name derived from errorStatus along with the raw values.
      this.listener.fireResponse(message.requestId, message.getVersionCode(), message.community, message.userNameString, message.securityFlags, message.contextName, message.port, message.errorIndex, message.errorStatus, SnmpManager.errorName(message.errorStatus));
    }
  }
  
  public void onError(SnmpMessage message)
  {
    if (this.listener != null) {
      // Reports the message through fireReport, with the same fields as a response.
      this.listener.fireReport(message.requestId, message.getVersionCode(), message.community, message.userNameString, message.securityFlags, message.contextName, message.port, message.errorIndex, message.errorStatus, SnmpManager.errorName(message.errorStatus));
    }
  }
  
  public void onTrap(SnmpMessage message)
  {
    if (this.listener != null) {
      // The trap OID and time ticks come from message accessors, not fields.
      this.listener.fireTrap(message.requestId, message.getVersionCode(), message.community, message.userNameString, message.securityFlags, message.getTrapOid(), message.getTimeTicks(), message.contextName, message.port);
    }
  }
  
  public void onProgress(SnmpMessage message, boolean[] flags)
  {
    if (this.listener != null) {
      // The flags array goes to the listener as it is, so the listener can set its entries.
      this.listener.fireDiscoveryRequest(message.securityEngineId, (int)(message.engineTime >> 32), (int)(message.engineTime & -1), message.userNameString, message.securityFlags, message.contextName, message.port, flags);
    }
  }
  
  public void onNotify(SnmpMessage message, boolean[] flags)
  {
    if (this.listener != null) {
      // Fires the same discovery-request event as onProgress.
      this.listener.fireDiscoveryRequest(message.securityEngineId, (int)(message.engineTime >> 32), (int)(message.engineTime & -1), message.userNameString, message.securityFlags, message.contextName, message.port, flags);
    }
  }
}
