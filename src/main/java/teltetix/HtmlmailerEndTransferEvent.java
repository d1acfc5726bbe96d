package teltetix;

import java.util.EventObject;

/**
* Event data of the endTransfer event.
*/
public class HtmlmailerEndTransferEvent extends EventObject
{

    /**
    * Creates an instance of the HtmlmailerEndTransferEvent class.
    * @param source The source of the event.
    */
    public HtmlmailerEndTransferEvent(Object source)
    {
        super(source);
    }
}
