package teltetix;

import java.util.EventObject;

/**
* Event data of the expand event.
*/
public class SmtpExpandEvent extends EventObject
{

    /**
    * Creates an instance of the SmtpExpandEvent class.
    * @param source The source of the event.
    */
    public SmtpExpandEvent(Object source)
    {
        super(source);
    }
}
