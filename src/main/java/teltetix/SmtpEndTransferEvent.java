package teltetix;

import java.util.EventObject;

/**
* Event data of the endTransfer event.
*/
public class SmtpEndTransferEvent extends EventObject
{

    /**
    * Creates an instance of the SmtpEndTransferEvent class.
    * @param source The source of the event.
    */
    public SmtpEndTransferEvent(Object source)
    {
        super(source);
    }
}
