package teltetix;

import java.util.EventObject;

/**
* Event data of the PITrail event.
*/
public class HtmlmailerPITrailEvent extends EventObject
{
    /**
    * 0: a line sent, 1: a line received.
    */
    public int direction;

    /**
    * The line.
    */
    public String message;

    /**
    * Creates an instance of the HtmlmailerPITrailEvent class.
    * @param source The source of the event.
    */
    public HtmlmailerPITrailEvent(Object source)
    {
        super(source);
    }
}
