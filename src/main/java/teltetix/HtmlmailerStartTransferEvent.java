package teltetix;

import java.util.EventObject;

/**
* Event data of the startTransfer event.
*/
public class HtmlmailerStartTransferEvent extends EventObject
{

    /**
    * Creates an instance of the HtmlmailerStartTransferEvent class.
    * @param source The source of the event.
    */
    public HtmlmailerStartTransferEvent(Object source)
    {
        super(source);
    }
}
