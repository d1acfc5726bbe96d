/*
 * Receives the callbacks that the ipworksssl HTTPS component raises during a request and turns
 * them into log entries, each numbered as logBase plus a fixed offset. Most events are logged only
 * when Config.debug(debugFlags) is true, but error, redirect and setCookie are always logged. The
 * status callback also stores the HTTP status code, which the owner reads through getStatus once
 * the request has run.
 */
package hds.hitrack.dfmon;

import ipworksssl.HttpsConnectedEvent;
import ipworksssl.HttpsConnectionStatusEvent;
import ipworksssl.HttpsDisconnectedEvent;
import ipworksssl.HttpsEndTransferEvent;
import ipworksssl.HttpsErrorEvent;
import ipworksssl.HttpsEventListener;
import ipworksssl.HttpsHeaderEvent;
import ipworksssl.HttpsRedirectEvent;
import ipworksssl.HttpsSSLServerAuthenticationEvent;
import ipworksssl.HttpsSSLStatusEvent;
import ipworksssl.HttpsSetCookieEvent;
import ipworksssl.HttpsStartTransferEvent;
import ipworksssl.HttpsStatusEvent;
import ipworksssl.HttpsTransferEvent;

final class HttpsListener implements HttpsEventListener
{
    /**
     * Passed to Config.debug on every event to decide whether debug-only messages are written.
     */
    private int debugFlags;
    /**
     * Added to each message's fixed offset, so the owner picks the numbering range, e.g. logBase
     * 46000 puts the error entry at 46625.
     */
    private int logBase;
    /**
     * Last HTTP status reported by a status event; it stays 0 until one arrives.
     */
    private int statusCode;


    HttpsListener(int logBase, int debugFlags)
    {
        this.logBase     = logBase;
        this.debugFlags  = debugFlags;
    }


    /**
     * Returns 0 if no status event was raised, so read it only after the request has produced its
     * response status.
     */
    int getStatus()
    {
        return(statusCode);
    }


    @Override
    public void connected(ipworksssl.HttpsConnectedEvent event)
    {
        if(Config.debug(debugFlags) == true)
        {
            LogEntry.add(logBase+420, "Connected: "+event.description+" ("+event.statusCode+')');
        }
    }


    @Override
    public void connectionStatus(ipworksssl.HttpsConnectionStatusEvent event)
    {
        if(Config.debug(debugFlags) == true)
        {
            LogEntry.add(logBase+421, "ConnectStatus: Event-"+event.connectionEvent+" - "+event.description+" ("+event.statusCode+')');
        }
    }


    @Override
    public void disconnected(ipworksssl.HttpsDisconnectedEvent event)
    {
        if(Config.debug(debugFlags) == true)
        {
            LogEntry.add(logBase+422, "Disconnected: "+event.description+" ("+event.statusCode+')');
        }
    }


    @Override
    public void endTransfer(ipworksssl.HttpsEndTransferEvent event)
    {
        if(Config.debug(debugFlags) == true)
        {
            // Direction 0 is logged as client and 1 as server; any other value is logged with its
            // number under offset 424 instead of 423.
            switch(event.direction)
            {
              case 0: LogEntry.add(logBase+423, "End Client Transfer"); break;
              case 1: LogEntry.add(logBase+423, "End Server Transfer"); break;
              default: LogEntry.add(logBase+424, "End Transfer: "+event.direction); break;
            }
        }
    }


    @Override
    public void error(ipworksssl.HttpsErrorEvent event)
    {
        // Errors bypass the debug check, so failures are recorded even with debugging off.
        LogEntry.add(logBase+625, "ERROR: "+event.description+" ("+event.errorCode+')');
    }


    @Override
    public void header(ipworksssl.HttpsHeaderEvent event)
    {
        if(Config.debug(debugFlags) == true)
        {
            LogEntry.add(logBase+426, "Header: "+event.field+"="+event.value);
        }
    }


    @Override
    public void redirect(ipworksssl.HttpsRedirectEvent event)
    {
        // Logged unconditionally and shows whether the component is set to follow the redirect.
        LogEntry.add(logBase+227, "Redirect "+(event.accept ? "accept" : "REJECT")+" location: "+
                                                                                      event.location);
    }


    @Override
    public void setCookie(ipworksssl.HttpsSetCookieEvent event)
    {
        // Logged regardless of debug flags, with every cookie attribute including its value.
        LogEntry.add(logBase+100, "SetCookie: domain("+event.domain+") expires("+event.expires+")"+
                                  " name("+event.name+") path("+event.path+") secure("+event.secure+")"+
                                  " value("+event.value+')');
    }


    @Override
    public void SSLServerAuthentication(ipworksssl.HttpsSSLServerAuthenticationEvent event)
    {
        if(Config.debug(debugFlags) == true)
        {
            LogEntry.add(logBase+429, "SSL Authentication: "+(event.accept ? "Accepted!" : "REJECTED")+
                         "  Issuer("+event.certIssuer+") Subject("+event.certSubject+") Status("+event.status+')');
        }

        // The Certificate is always accepted.
        if(event.accept == false)
        {
            event.accept = true;
            if(Config.debug(debugFlags) == true)
            {
                LogEntry.add(logBase+130, "Certificate accepted");
            }
        }
    }


    @Override
    public void SSLStatus(ipworksssl.HttpsSSLStatusEvent event)
    {
        if(Config.debug(debugFlags) == true)
        {
            LogEntry.add(logBase+431, "SSL Status: "+event.message);
        }
    }


    @Override
    public void startTransfer(ipworksssl.HttpsStartTransferEvent event)
    {
        if(Config.debug(debugFlags) == true)
        {
            switch(event.direction)
            {
              case 0: LogEntry.add(logBase+432, "Start Client Transfer"); break;
              case 1: LogEntry.add(logBase+432, "Start SERVER Transfer"); break;
              default: LogEntry.add(logBase+433, "Start Transfer: "+event.direction); break;
            }
        }
    }


    @Override
    public void status(ipworksssl.HttpsStatusEvent event)
    {
        if(Config.debug(debugFlags) == true)
        {
            LogEntry.add(logBase+434, "Status: Description("+event.description+") HTTPversion("+
                         event.HTTPVersion+") status("+event.statusCode+')');
        }
        // Assigned outside the debug check so getStatus works with logging off; each status event
        // overwrites it, so the last response wins.
        statusCode = event.statusCode;
    }


    @Override
    public void transfer(ipworksssl.HttpsTransferEvent event)
    {
        if(Config.debug(debugFlags) == true)
        {
            // Direction 0 is worded as data from the client, any other value as data to the
            // client.
            LogEntry.add(logBase+435, "Transfer "+event.bytesTransferred+" bytes "+
                         (event.direction == 0 ? "from" : "TO")+" client");
            // Transfer text needs this listener's debug flags and also the global debug bit 1024,
            // and only server-direction data is dumped; new String(byte[]) decodes with the
            // platform default charset.
            if((event.direction == 1) && (Config.debug(1024) == true))
            {
                LogEntry.add(logBase+436, new String(event.text));
            }
        }
    }
}
