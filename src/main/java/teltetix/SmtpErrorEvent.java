package teltetix;

import java.util.EventObject;

/**
* Event data of the error event.
*/
public class SmtpErrorEvent extends EventObject
{
    /**
    * The error code.
    */
    public int errorCode;

    /**
    * A text that describes the error.
    */
    public String description;

    /**
    * Creates an instance of the SmtpErrorEvent class.
    * @param source The source of the event.
    */
    public SmtpErrorEvent(Object source)
    {
        super(source);
    }
}
