package teltetix;

import java.util.EventObject;

/**
* Event data of the connectionStatus event.
*/
public class SmtpConnectionStatusEvent extends EventObject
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
    * A line of text that describes the event.
    */
    public String description;

    /**
    * Creates an instance of the SmtpConnectionStatusEvent class.
    * @param source The source of the event.
    */
    public SmtpConnectionStatusEvent(Object source)
    {
        super(source);
    }
}
