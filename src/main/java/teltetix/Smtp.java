package teltetix;

import CalnoRio.ComponentException;
import CalnoRio.MailEventSink;
import CalnoRio.SmtpEngine;

import java.util.TooManyListenersException;

/**
 * A plain SMTP client: connect, send a text message to SendTo (a comma list), disconnect.
 * Its engine is the SMTP layer that Htmlmailer's engine stands on.
 */
public class Smtp implements MailEventSink, java.io.Serializable
{
    private SmtpEngine connection = null;
    /**
     * transient: a deserialized Smtp fires no events until a listener is added again.
     */
    private transient SmtpEventListener eventListener = null;

    public Smtp()
    {
        // The Smtp is both the event sink and the owner of its engine.
        connection = new SmtpEngine(this, this);
    }

    public void setFrom(String from) throws TelteTixException
    {
        connection.setFrom(from);
    }

    public void setLocalHost(String localHost) throws TelteTixException
    {
        try
        {
            connection.setLocalHost(localHost);
        }
        catch (ComponentException e)
        {
            // Engine errors reach callers as TelteTixException.
            throw new TelteTixException(e);
        }
    }

    public void setMailPort(int mailPort) throws TelteTixException
    {
        try
        {
            connection.setMailPort(mailPort);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    public void setMailServer(String mailServer) throws TelteTixException
    {
        try
        {
            connection.setMailServer(mailServer);
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    public void setMessageText(String messageText) throws TelteTixException
    {
        connection.setMessageText(messageText);
    }

    public void setReplyTo(String replyTo) throws TelteTixException
    {
        connection.setReplyTo(replyTo);
    }

    public void setSendTo(String sendTo) throws TelteTixException
    {
        connection.setSendTo(sendTo);
    }

    public void setSubject(String subject) throws TelteTixException
    {
        connection.setSubject(subject);
    }

    public void connect() throws TelteTixException
    {
        try
        {
            connection.connect();
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    public void disconnect() throws TelteTixException
    {
        try
        {
            connection.disconnect();
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    public void send() throws TelteTixException
    {
        try
        {
            connection.send();
        }
        catch (ComponentException e)
        {
            throw new TelteTixException(e);
        }
    }

    public void fireConnectionStatus(String connectionEvent, int statusCode, String description)
    {
        // Each fire method does nothing when no listener is set.
        if(eventListener == null)
            return;
        // Anything thrown by the listener is swallowed, so it never reaches the engine.
        try
        {
            SmtpConnectionStatusEvent e = new SmtpConnectionStatusEvent(this);
            e.connectionEvent = connectionEvent;
            e.statusCode = statusCode;
            e.description = description;
            eventListener.connectionStatus(e);
        }
        catch(Throwable t) { }
    }

    public void fireEndTransfer()
    {
        if(eventListener == null)
            return;
        try
        {
            eventListener.endTransfer(new SmtpEndTransferEvent(this));
        }
        catch(Throwable t) { }
    }

    public void fireError(int errorCode, String description)
    {
        if(eventListener == null)
            return;
        try
        {
            SmtpErrorEvent e = new SmtpErrorEvent(this);
            e.errorCode = errorCode;
            e.description = description;
            eventListener.error(e);
        }
        catch(Throwable t) { }
    }

    public void firePITrail(int direction, String message)
    {
        if(eventListener == null)
            return;
        try
        {
            SmtpPITrailEvent e = new SmtpPITrailEvent(this);
            e.direction = direction;
            e.message = message;
            eventListener.PITrail(e);
        }
        catch(Throwable t) { }
    }

    public void fireStartTransfer()
    {
        if(eventListener == null)
            return;
        try
        {
            eventListener.startTransfer(new SmtpStartTransferEvent(this));
        }
        catch(Throwable t) { }
    }

    public void fireTransfer(long bytesTransferred)
    {
        if(eventListener == null)
            return;
        try
        {
            SmtpTransferEvent e = new SmtpTransferEvent(this);
            e.bytesTransferred = bytesTransferred;
            eventListener.transfer(e);
        }
        catch(Throwable t) { }
    }

    /**
     * There is one listener: a later call replaces the earlier one, and TooManyListenersException
     * is never thrown.
     */
    public synchronized void addSmtpEventListener(SmtpEventListener l) throws TooManyListenersException
    {
        eventListener = l;
    }
}
