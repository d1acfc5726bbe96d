package teltetix;

import java.util.EventObject;

/**
* Event data of the transfer event.
*/
public class HtmlmailerTransferEvent extends EventObject
{
    /**
    * The bytes of the message sent so far.
    */
    public long bytesTransferred;

    /**
    * Creates an instance of the HtmlmailerTransferEvent class.
    * @param source The source of the event.
    */
    public HtmlmailerTransferEvent(Object source)
    {
        super(source);
    }
}
