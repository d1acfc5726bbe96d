package teltetix;

import java.util.EventListener;

/**
 * The event listener for the Htmlmailer component. Methods of this interface are called by the component
 * when an event is fired.
 *
 *
 */
public interface HtmlmailerEventListener extends EventListener
{
    /**
     * This event is fired in order to report the status of the connection to the mail (SMTP) server.
     *
     * @param e A HtmlmailerConnectionStatusEvent that contains the event data
     * @see HtmlmailerConnectionStatusEvent
     */
    void connectionStatus(HtmlmailerConnectionStatusEvent e);

    /**
     * The endTransfer event is fired when a transfer has completed.
     *
     * @param e A HtmlmailerEndTransferEvent that contains the event data
     * @see HtmlmailerEndTransferEvent
     */
    void endTransfer(HtmlmailerEndTransferEvent e);

    /**
     * This event is fired when an error occurs.
     *
     * @param e A HtmlmailerErrorEvent that contains the event data
     * @see HtmlmailerErrorEvent
     */
    void error(HtmlmailerErrorEvent e);

    /**
     * This event traces the messages sent to or received from the host.
     *
     * @param e A HtmlmailerPITrailEvent that contains the event data
     * @see HtmlmailerPITrailEvent
     */
    void PITrail(HtmlmailerPITrailEvent e);

    /**
     * The startTransfer event is fired when a transfer begins.
     *
     * @param e A HtmlmailerStartTransferEvent that contains the event data
     * @see HtmlmailerStartTransferEvent
     */
    void startTransfer(HtmlmailerStartTransferEvent e);

    /**
     * The transfer event is fired during a transfer.
     *
     * @param e A HtmlmailerTransferEvent that contains the event data
     * @see HtmlmailerTransferEvent
     */
    void transfer(HtmlmailerTransferEvent e);

}
