package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Smtp;
import teltetix.SmtpConnectionStatusEvent;
import teltetix.SmtpEndTransferEvent;
import teltetix.SmtpErrorEvent;
import teltetix.SmtpEventListener;
import teltetix.SmtpExpandEvent;
import teltetix.SmtpPITrailEvent;
import teltetix.SmtpStartTransferEvent;
import teltetix.SmtpTransferEvent;

import java.util.TooManyListenersException;

/**
 * SMTP Sender.  Warning! there is some default field setting when this class is
 * instantiated.
 */
final class SMTPAgent implements SmtpEventListener {

	/**
	 * attach id number
	 */
	static final int cId = 8000;

	int port;

    /**
     * smtp ip address
     */
	String serverAddress;
	/**
	 * our source ip address
	 */
	String clientAddress;

	String sourceMailAddress, subjectText, destList;
	StringBuffer textBuffer;

	Smtp server;

    public SMTPAgent(String serverAddress, String clientAddress) {
        this.clientAddress = clientAddress;

        // setup the ip address and port
        port = 25;
        int i = serverAddress.indexOf(':');
        if (i < 1) {
            this.serverAddress = serverAddress;
        } else {
            this.serverAddress = serverAddress.substring(0, i);
            try {
                port = Integer.parseInt(serverAddress.substring(i + 1));
            } catch (NumberFormatException e) {
                port = 25;
                LogEntry.add(8601, "PORT NUMBER INVALID - " + serverAddress);
            }
        }

        // setup the rest of the mail variables
        textBuffer = new StringBuffer(1000);
        sourceMailAddress = null;
        subjectText = "(no subject)";

        server = new Smtp();
        try
        {
	        server.addSmtpEventListener(this);
        }
        catch ( TooManyListenersException tme)
        {
        	LogEntry.add(8810, "TOO MANY SMTP LISTENERS");
        }
        if (Config.debug(32)) {
            LogEntry.add(8402, "Mail Server: " + this.serverAddress + ",  port: " + port);
        }
    }

    boolean connect() {
        try {
			server.setMailServer(serverAddress);
			if (port != 25)
			{
				server.setMailPort(port);
			}
			server.setFrom(clientAddress);
			server.setReplyTo("");
			server.connect();

            return true;
        } catch (Exception e) {
			String s = e.getClass().getName();
			if (("java.io.InterruptedIOException".equals(s)) ||
				("java.lang.InterruptedException".equals(s))) {
				throw new MonitorThreadTerminateException(true);
			}
            LogEntry.add(8603, "Failed to Connect to Server - " + e);
            return false;
        }
    }

	/**
	 * disconnect smtp session
	 */
    void disConnect() {
        try {
			server.disconnect();
		} catch (TelteTixException e) {
			LogEntry.add(8706, "DISCONNECT ERROR - " + e);
	    }
    }

    /**
     * set up the source mail address
     *
     * @param s mail address of the sender
     * @return smtp class instance
     */
    public SMTPAgent from(String s) {
        sourceMailAddress = s;
        return this;
    }

    /**
     * send email message
     *
     * @return true if successful, false if failed
     */
    public boolean send() {
        LogEntry.add(8104, "Sending eMail to: " + destList + ", via Mail Server at " + serverAddress);
        try {
			if (sourceMailAddress != null) {
				server.setFrom(sourceMailAddress);
			}
			server.setSendTo(destList);
			server.setSubject(subjectText);
			server.setMessageText(textBuffer.toString());

			server.send();

            return true;
        } catch (TelteTixException e) {
            LogEntry.add(8605, "Failed to send eMail - " + e);
            return false;
        }
    }

	/**
	 * set the local interface to send from
	 * @param localIFace string for name or IP address
	 */
	public void setLocalIface(String localIFace)
	{
    	try {
			server.setLocalHost(localIFace);
		} catch (TelteTixException e) {
    		LogEntry.add(8611, "Failed to set Local Interface: " + e.getMessage());
    	}
    }

    /**
     * set the email subject line
     * @param s The subject line
     * @return smtp class instance
	 */
    public SMTPAgent subject(String s) {
        subjectText = s;
        return this;
    }

	/**
	 * add to the mail message
	 *
	 * @param s The string to add
	 * @return smtp class instance
	 */
	public SMTPAgent text(String s) {
        textBuffer.append(s);
        textBuffer.append("\r\n");  // SMTP line break
        return this;
    }

    /**
     * list of mail recipients,
     *
     * @param s semicolon or comma separated list of recipients
     * @return smtp class instance
     */
    public SMTPAgent to(String s) {
		// allow either comma or semi-colon delimited entries
        destList = s.replace(';', ',');
        return this;
    }


// 	implement required interfaces

	/////////////////////////////////////////////////////////////////
	/**
	 * provides the current status of the API and TCP/IP connection
	 *
	 * @param event connectionStatus event arguments
	 */
	public void connectionStatus(SmtpConnectionStatusEvent event) {
		if (Config.debug(32)) {
			LogEntry.add(8412, "SMTP Connection Event: " + event.connectionEvent +
			", " + event.description + " [" + event.statusCode + ']');
		}
	}

	/////////////////////////////////////////////////////////////////
	/**
 	 * fires when the SMTP server acknowledges the end of the alert message
	 *
	 * @param event endTransfer event arguments
	 */
	public void endTransfer(SmtpEndTransferEvent event) {
        if (Config.debug(32))
        {
			LogEntry.add(8407, "Message Text Transfer Complete");
	    }
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * fires when an error occurs
	 *
	 * @param event error event arguments
	 */
	public void error(SmtpErrorEvent event) {
		LogEntry.add(8708, "ERROR: (" + event.errorCode + ") - " + event.description);
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * expand event fires once per recipient in the SendTo property
	 * as the SMTP server resolves each recipient.
	 *
	 * @param event Expand event arguments
	 */
	public void expand(SmtpExpandEvent event) {

	}

	/////////////////////////////////////////////////////////////////
	/**
	 * logs the session with the SMTP server
	 *
	 * @param event PITrail event arguments
	 */
	public void PITrail(SmtpPITrailEvent event) {
		int logId = 8499;
		if (Config.debug(32) == false)
		{
			return;
		}
		switch (event.direction)
		{
			case 1:   logId = 8414; break;  //inbound
			case 0:   logId = 8415; break;  //outbound
			default:  logId = 8413; break; // info
		}
		LogEntry.add(logId, event.message);
	}

	/////////////////////////////////////////////////////////////////
	/**
 	 * fires when the SMTP server starts transferring the alert message
	 *
	 * @param event Start Transfer event arguments
	 */
	public void startTransfer(SmtpStartTransferEvent event) {
        if (Config.debug(32))
        {
			LogEntry.add(8409, "Message Text Transfer Starting");
	    }
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * fires as the alert message is being transferred
	 *
	 * @param event Transfer event arguments
	 */
	public void transfer(SmtpTransferEvent event) {

	}
}
