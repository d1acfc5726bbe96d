package teltetix;

import java.util.EventObject;

/**
* Event data of the transfer event.
*/
public class SmtpTransferEvent extends EventObject
{
    /**
    * The bytes of the message sent so far.
    */
    public long bytesTransferred;

    /**
    * Creates an instance of the SmtpTransferEvent class.
    * @param source The source of the event.
    */
    public SmtpTransferEvent(Object source)
    {
        super(source);
    }
}
