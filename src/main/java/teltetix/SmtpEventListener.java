package teltetix;

import java.util.EventListener;

/**
 * The event listener for the Smtp component. Methods of this interface are called by the component
 * when an event is fired.
 */
public interface SmtpEventListener extends EventListener
{
    /** The status of the connection to the mail (SMTP) server. */
    void connectionStatus(SmtpConnectionStatusEvent e);

    /** The message has been sent. */
    void endTransfer(SmtpEndTransferEvent e);

    /** An error occurred. */
    void error(SmtpErrorEvent e);

    /** A recipient resolved by the server. */
    void expand(SmtpExpandEvent e);

    /** A line sent to or received from the server. */
    void PITrail(SmtpPITrailEvent e);

    /** The message is about to be sent. */
    void startTransfer(SmtpStartTransferEvent e);

    /** A part of the message has been sent. */
    void transfer(SmtpTransferEvent e);
}
