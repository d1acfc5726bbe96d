/*
 * Holds an error code and its text for the error handler.
 */
package teltetix;

public class SnmpmgrErrorEvent extends java.util.EventObject {

  public int errorCode = 0;
  public String description = null;


  public SnmpmgrErrorEvent(Object source) {
    super(source);
  }

}
