/*
 * An AWT event that is also an ActiveEvent whose dispatch does nothing.
 */
package CalnoRio;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

public class DispatchableEvent
  extends AWTEvent
  implements ActiveEvent
{
  public DispatchableEvent()
  {
    // The source is a fresh Object and the id is 0.
    super(new Object(), 0);
  }
  
  public void dispatch() {}
}
