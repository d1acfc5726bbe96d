/*
 * Declares callbacks for received and sent data, errors, events and status text, each taking byte
 * arrays, strings and ints.
 */
package CalnoRio;

public abstract interface SnmpCallbacks
{
  public abstract void onDataReceived(byte[] data, String address, String label, String text, int port, int flags);
  
  public abstract void onDataSent(byte[] data, String address, String label, String text, boolean complete);
  
  public abstract void onError(int errorCode, String description);
  
  public abstract void onEvent(String address, int port, String text, int code);
  
  public abstract void onStatus(String message);
}
