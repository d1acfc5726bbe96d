package teltetix;

import java.util.EventObject;

/**
* Event data of the startTransfer event.
*/
public class SmtpStartTransferEvent extends EventObject
{

    /**
    * Creates an instance of the SmtpStartTransferEvent class.
    * @param source The source of the event.
    */
    public SmtpStartTransferEvent(Object source)
    {
        super(source);
    }
}
