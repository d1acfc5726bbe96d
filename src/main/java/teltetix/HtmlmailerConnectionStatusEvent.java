package teltetix;

import java.util.EventObject;

/**
* Event data of the connectionStatus event.
*
*
*/
public class HtmlmailerConnectionStatusEvent extends EventObject
{
    /**
    * The kind of connection event.
    */
    public String connectionEvent;

    /**
    * The status code of the connection event.
    */
    public int statusCode;

    /**
    * A line of text that describes the status event.
    */
    public String description;

    /**
    * Creates an instance of the HtmlmailerConnectionStatusEvent class.
    * @param source The source of the event.
    */
    public HtmlmailerConnectionStatusEvent(Object source)
    {
        super(source);
        connectionEvent = null;
        statusCode = 0;
        description = null;
    }
}
