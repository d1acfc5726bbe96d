package hds.hitrack.dfmon;

import ipworksssl.Filemailers;
import ipworksssl.FilemailersConnectionStatusEvent;
import ipworksssl.FilemailersEndTransferEvent;
import ipworksssl.FilemailersErrorEvent;
import ipworksssl.FilemailersEventListener;
import ipworksssl.FilemailersPITrailEvent;
import ipworksssl.FilemailersSSLServerAuthenticationEvent;
import ipworksssl.FilemailersSSLStatusEvent;
import ipworksssl.FilemailersStartTransferEvent;
import ipworksssl.FilemailersTransferEvent;
import ipworksssl.TelteTixSSLException;

import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * This class manages checking files for transportation and handles the SMTP
 * transport of the files.
 *
 */
final class SMTPclient extends CallHomeAgent implements FilemailersEventListener {

	/** attach id number **/
	static final int cId = 9000;

    private static final int
    	FIELD_SOURCE_INDEX = 0,
    	FIELD_DESTINATION_INDEX = 1,
    	FIELD_DELIVERY_NOTIFY_INDEX = 2,
    	FIELD_REPLY_TO_INDEX = 3,
    	FIELD_FIREWALL_ID_INDEX = 4,
    	FIELD_SECURITY_ID_INDEX = 5,
    	FIELD_HOST_INDEX = 6,
    	FIELD_PORT_INDEX = 7,
    	FIELD_LOCAL_INTERFACE_INDEX = 8,
    	FIELD_USER_ID_INDEX = 9,
    	FIELD_TIMEOUT_INDEX = 10,
    	FIELD_MAX_SIZE_INDEX = 11,
    	FIELD_COUNT = 12;

    final static String myType = "SMTP";

	private static final int[] FIELD_DISPLAY_ORDER = {
    	FIELD_HOST_INDEX,
    	FIELD_PORT_INDEX,
    	FIELD_LOCAL_INTERFACE_INDEX,
    	FIELD_SOURCE_INDEX,
    	FIELD_DESTINATION_INDEX,
    	FIELD_REPLY_TO_INDEX,
    	FIELD_USER_ID_INDEX,
    	FIELD_FIREWALL_ID_INDEX,
    	FIELD_SECURITY_ID_INDEX,
    	FIELD_TIMEOUT_INDEX
	};

    private static final String[] FIELD_LABELS = {
		"Mail Server",
		"Port",
		"Local Interface",
		"From",
		"To",
		"Delivery Failure Notification",
		"Mail Server User ID",
		"Firewall ID",
		"SSL ID",
		"Timeout (sec.)"
	};

    /**
     * program instance variables -- MUST BE IN ORDER
     * 	source, destination, delivery notify, replyTo, firewall type,
	 *  security ID, host, port, local interface, user, timeout, maxSize
     */
    private FieldType[] fields;

    /**
     * initialise the smtp fields from the config settings
     */
    SMTPclient() {
    	initFields();
		try {
	    	enabled = Config.getDefault("CallHomeEnabled").equalsIgnoreCase("yes");
        } catch (DF_Exception e) {
        }
        for (int index = 0; index < fields.length; index++) {
			try {
        		fields[index].set(Config.getDefault(fields[index].title()));
       	    } catch (DF_Exception e) {
				LogEntry.add(9804, "FAILED TO CONFIGURE [" + index + "] '" + fields[index].title() + "' - " + e);
        	}
        }
    }

    /**
     * initialise the smtp fields from a data entry form
     *
     * @param siteID monitor site id
     */
    SMTPclient(String siteID) {
    	initFields();
    	this.enabled = Config.getPString("CallHomeEnabled", "no").equalsIgnoreCase("yes");
   	    for (int index = 0; index < fields.length; index++) {
			try {
				ConfigBase item = Config.getItem(fields[index].title());
    	        fields[index].set(item.getNowValue());
   	        } catch (DF_Exception e) {
				LogEntry.add(9804, "FAILED TO CONFIGURE [" + index + "] '" + fields[index].title() + "' - " + e);
       	    }
        }

		if(fields[FIELD_LOCAL_INTERFACE_INDEX].toString().equals("NOT_SET")) {
        	fields[FIELD_LOCAL_INTERFACE_INDEX].set(Config.getPString("DefaultIFace", "NOT_SET"));
		}
	}

	private void initFields() {
		fields = new FieldType[FIELD_COUNT];
		fields[FIELD_SOURCE_INDEX] = new FieldString("SmtpSource", 40);
		fields[FIELD_DESTINATION_INDEX] = new FieldString("SmtpDestination", 40);
		fields[FIELD_DELIVERY_NOTIFY_INDEX] = new FieldString("SmtpDeliveryNotify", 40);
		fields[FIELD_REPLY_TO_INDEX] = new FieldString("SmtpReplyTo", 40);
		fields[FIELD_FIREWALL_ID_INDEX] = new FieldString("SmtpFirewallId", 40);
		fields[FIELD_SECURITY_ID_INDEX] = new FieldString("SmtpSecurityId", 40);
		fields[FIELD_HOST_INDEX] = new FieldString("SmtpHost", 40);
		fields[FIELD_LOCAL_INTERFACE_INDEX] = new FieldString("SmtpLocalInterface", 40);
		fields[FIELD_USER_ID_INDEX] = new FieldString("SmtpUserId", 40);
		fields[FIELD_PORT_INDEX] = new FieldInt("SmtpPort");
		fields[FIELD_TIMEOUT_INDEX] = new FieldInt("SmtpTimeout");
		fields[FIELD_MAX_SIZE_INDEX] = new FieldInt("SmtpMaxSize");

		localAddress = null;
	}

    /**
     * check whether config fields have been changed and update
     *
     * @param ser HTTP service request to process
     * @return DtaConfigReturn type if changed
     */
    DtaConfigReturn checkConfig(HTTPService ser) {

        String newValue;
        boolean c = false;

        for (int f = 0; f < fields.length; f++) {
            newValue = ser.getParam("cfg_" + fields[f].title());
            if (newValue != null)
                if (fields[f].toString().equals(newValue) == false) {
                    fields[f].set(newValue);
                    c = true;
                }
        }
        if (super.checkConfig(ser).hasChanged) {
            c = true;
        }
        return new DtaConfigReturn(c);
    }

    /**
     * connect to the smtp mail server, always true here.
     *
     * @return true
     */
    boolean connect() {
        return true;
    }

    /**
     * get the smtp host address and port
     *
     * @return the encoded smtp host:port
     */
    String getDestination() {
        return HTTPService.encode( fields[FIELD_HOST_INDEX].toString() + ':' + fields[FIELD_PORT_INDEX].toString() );
    }

    void getDetailConfig(StringBuffer buf) {
        buf.append("<p>Detail configuration for SMTP Client selected in list above.</p>");
        buf.append("<p><table>\n");

		for (int displayPosition = 0; displayPosition < FIELD_DISPLAY_ORDER.length; displayPosition++) {
			int j = 10;
			int fieldIndex = FIELD_DISPLAY_ORDER[displayPosition];

			buf.append( "<tr> <th>" + FIELD_LABELS[displayPosition] + "</th>");
			switch (fields[fieldIndex].getType().name()) {
				case "typeInt": j = 6; break;
				case "typeString": j = (int) fields[fieldIndex].toNumber(); break;
			}

			int[] types = null;
			String caption = null;

			switch(fieldIndex) {
				case FIELD_SECURITY_ID_INDEX:
					if (types == null) {
						types = SecurityList.SSL_TYPES;
						caption = SecurityList.displayDescriptions[4];
					}
				case FIELD_USER_ID_INDEX:
					if (types == null) {
						types = SecurityList.USER_TYPES;
						caption = SecurityList.displayDescriptions[5];
					}
				case FIELD_FIREWALL_ID_INDEX:
					if (types == null) {
						types = SecurityList.SOCK_TYPES;
						caption = SecurityList.displayDescriptions[3];
					}
					buf.append("<td><select name=\"cfg_" + fields[fieldIndex].title() + "\">");
					getDetailConfigSecurity(buf, SecurityList.getList(types), fields[fieldIndex].toString());
					break;
				case FIELD_LOCAL_INTERFACE_INDEX:
					buf.append("<td><select name=\"cfg_" + fields[fieldIndex].title() + "\">");
					buf.append (HtmlData.buildNicList(fields[fieldIndex].toString()));
					break;
				default:
					buf.append("<td><input type=\"text\" name=\"cfg_" + fields[fieldIndex].title());
					buf.append( "\" value=\"" + escapeAttribute(fields[fieldIndex].toString()));
					buf.append( "\" size=\"" + j + "\" maxlength=\"" + j + '\"');
					buf.append( "></input></td></tr>\n");
					break;
			}
		}
		super.getDetailConfig(buf);
    }

    private static String escapeAttribute(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int k = 0; k < s.length(); k++) {
            char ch = s.charAt(k);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch); break;
            }
        }
        return out.toString();
    }

    /**
     * get the smtp host address and port
     *
     * @return the smtp host:port for the report email
     */
    String getTarget() {
        return fields[FIELD_HOST_INDEX].toString() + ':' + fields[FIELD_PORT_INDEX].toString();
    }

    /**
     * get the smtp type value
     *
     * @return smtp type value
     */
    String getType() {
        return myType;
    }

	private InetAddress localAddress;

	/**
	 * create and send SMTP message
	 *
	 * @return true if successful, else false
	 */
	private boolean sendMail() {

		SecurityInterface firewallId, userId, sslId;

		firewallId = SecurityList.getInstance(fields[FIELD_FIREWALL_ID_INDEX].toString());
		userId = SecurityList.getInstance(fields[FIELD_USER_ID_INDEX].toString());
		sslId = SecurityList.getInstance(fields[FIELD_SECURITY_ID_INDEX].toString());

		String id = siteId + '_' + Util.fmtHexValue((new Date()).getTime(), 8);
		String msgText = "\r\nMonitor Version: " + Config.getPString("version", "unknown")
						+ "\r\nJRE Version:     " + System.getProperty("java.vm.version")
						+ "\r\nOS Version:      " + System.getProperty("os.name") + "  "
						+ System.getProperty("os.version")
						+ "\r\nStart Time       " + Config.getPString("startTime", "unknown")
						+ "\r\nMessage ID:      " + id;
		Filemailers m = new Filemailers();
		try {
			m.addFilemailersEventListener(this);
			m.addAttachment(directoryName + java.io.File.separatorChar + zipFileName);
			m.setSubject("HTM " + siteId + ": " + (callType == 'P' ? "Daily Report" : "Incident"));
			if (fields[FIELD_SOURCE_INDEX].toString().length() < 1) {
				m.setFrom("HiTrack.Monitor@" + siteId + ".hit");
			} else {
				m.setFrom(fields[FIELD_SOURCE_INDEX].toString());
			}
			m.setSendTo(fields[FIELD_DESTINATION_INDEX].toString());
			m.setMessageId(id);
			m.setMessageText(msgText);
			m.setPriority(2);
			if (fields[FIELD_DELIVERY_NOTIFY_INDEX].toString().length() > 1) {
				m.setDeliveryNotificationTo(fields[FIELD_DELIVERY_NOTIFY_INDEX].toString());
			}
			if (fields[FIELD_REPLY_TO_INDEX].toString().length() > 1) {
				m.setReplyTo(fields[FIELD_REPLY_TO_INDEX].toString());
			}

			// firewall settings come from the firewall security entry
			if (firewallId.type() == 5) {
				m.setFirewallType((int)firewallId.fieldNum(4));
				m.setFirewallHost(firewallId.field(3));
				int firewallPort = (int)firewallId.fieldNum(5);
				if (firewallPort > 0) {
					m.setFirewallPort(firewallPort);
				}
				m.setFirewallUser(firewallId.field(1));
				m.setFirewallPassword(firewallId.field(2));
			} else {
				m.setFirewallType(0);
			}

			if (sslId.type() == 7) {
				m.setSSLStartMode(0);
			} else {
				m.setSSLStartMode(3);
			}
			m.setLocalHost(localAddress.getHostAddress());

			m.setMailPort((int)fields[FIELD_PORT_INDEX].toNumber());
			m.setMailServer(fields[FIELD_HOST_INDEX].toString());

			// mail server login from the user security entry
			if (userId.type() == 6) {
				m.setAuthMechanism((int)userId.fieldNum(3));
				m.setPassword(userId.field(2));
				m.setUser(userId.field(1));
			}
			m.setTimeout((int)fields[FIELD_TIMEOUT_INDEX].toNumber());

			LogEntry.add(100, "  Attempting Connection to Mail Server at " + m.getMailServer() +
			"  at port " + m.getMailPort() + "  via " + m.getLocalHost());
			m.send();
			LogEntry.add(9110, "Sent SMTP message, ID: " + id);
			return true;
        } catch (TelteTixSSLException e) {
			LogEntry.add(9605, "FAILED TO SEND EMAIL: " + e);
        	return false;
        } catch (TooManyListenersException e) {
        	LogEntry.add(9611, "TOO MANY LISTENERS");
        	return false;
        }
	}

    /**
     * send files via smtp, runs in outDir context,  No Function in SMTP DUMMY
     *
     * @param fileName names of the files to be sent
     * @return always true
     */
    boolean sendFile(String fileName) {
        return true;
    }

    /**
     * transfer files via SMTP
     *
     * @return true if successful, else false
     */
    boolean sendFiles() {
		ReportFile file;
		boolean success = false;

        if (Config.debug(2)) {
            LogEntry.add(9412, "Starting SMTP Email Transport");
        }

        if (enabled == false) {
            return false;
        }

        if (!compressFiles()) {
        	return false;
        }
		
		InetAddress[] alist = DevicePort.getLocalAddressList(fields[FIELD_LOCAL_INTERFACE_INDEX].toString(), localAddress);
		for(int a = 0; !success && a < alist.length; a++) {
			localAddress = alist[a];
			success = sendMail();
			if(!success && Config.debug(32)) {
				LogEntry.add(9414, "Send Via Interface " + localAddress.getHostAddress() + " Failed");
			}
		}
		
		if(!success) {// the zip file could not be sent on any interface
			localAddress = null;
			addLogEntry("Send Failed", "Could not send ZipFile to Hi-Track", null);
            return false;
        }

        LogEntry.add(9113, "ZipFile successfully sent");
        Iterator it = zipList.iterator();
        while (it.hasNext()) {
            file = (ReportFile)it.next();
            addLogEntry("Report Sent", "Compressed", file);
            file.delete();
        }
        addLogEntry("Send Successful", "ZipFile sent to Hi-Track", null);
        return true;
    }

    /**
     * write this SMTP_Sender entry in the Monitor config file
     * vector contains one line for each config. entry.
     *
     * @param v The vector list to add the config info to
     */
    void writeConfig(Vector v) {
        StringBuilder sb;
        String e = (enabled == true) ? "yes" : "no";
        int maxNameLen = 0;

        for (int i = 0; i < fields.length; i++) {
            if (fields[i].title().length() > maxNameLen) {
                maxNameLen = fields[i].title().length();
            }
        }

		// the host entry is written last, after the CallHomeEnabled line
		int i;
		for (i = 0; i <= fields.length; i++) {
			if(i == 6) {
				continue;
			}
			int fieldIndex = i;
			if(fieldIndex == fields.length) {
				fieldIndex = 6;
				v.addElement("CallHomeEnabled  = " + e);
			}
            if (fields[fieldIndex].toString().length() >= 1) {
                sb = new StringBuilder(80);
                sb.append(fields[fieldIndex].title());
                while (sb.length() < maxNameLen) {
                    sb.append(' ');
                }
                sb.append(" = ");
                if (fields[fieldIndex].toString().length() < 1) {
                    sb.append("<blank>");
                } else {
                    sb.append(fields[fieldIndex].toString());
                }
                v.addElement(sb.toString());
            }
        }
    }

	/**
	 * provides the current status of the API and TCP/IP connection
	 *
	 * @param event connectionStatus event arguments
	 */
	public void connectionStatus(FilemailersConnectionStatusEvent event) {
		LogEntry.add(9101, "Connect: [" + event.connectionEvent + "] " + event.description + "  [" + event.statusCode + ']');
	}

	/**
 	 * fires when the SMTP server acknowledges the end of the alert message
	 *
	 * @param event endTransfer event arguments
	 */
	public void endTransfer(FilemailersEndTransferEvent event) {
		LogEntry.add(9102, "End SMTP Transfer");
	}

	/**
	 * fires when an error occurs
	 *
	 * @param event error event arguments
	 */
	public void error(FilemailersErrorEvent event) {
    	LogEntry.add(9606, "SMTP ERROR! [" + event.errorCode + "] " + event.description);
    }

	/**
	 * logs the session with the SMTP server
	 *
	 * @param event PITrail event arguments
	 */
	public void PITrail(FilemailersPITrailEvent event) {
		if (!Config.debug(32)) {
			return;
		}
		String direction = "info: ";
		switch (event.direction) {
			case 0:	direction = "client: ";	break;
			case 1:	direction = "server: "; break;
		}
		LogEntry.add(9407, direction + event.message);
    }

	/**
	 * logs information as to the Server Authentication when the
	 * Socket is SSLsecured
	 *
	 * @param event SSLServerAuthentication event arguments
	 */
	public void SSLServerAuthentication(FilemailersSSLServerAuthenticationEvent event) {
		if (!Config.debug(32)) {
			return;
		}
		LogEntry.add(9408, "SSL Authentication: "
			+ " Issuer(" + event.certIssuer + ')'
			+ "  Subject(" + event.certSubject + ')'
			+ "  Status(" + event.status + ')'
			+ "  " + (event.accept ? "accepted" : "REJECTED")
		);
    }

	/**
	 * provides textual details about the progress of the secure
	 * connection when the SSLStartMode property is set to ssl
	 * automatic or ssl manual.
	 */
	public void SSLStatus(FilemailersSSLStatusEvent event) {
		if (!Config.debug(32)) {
			return;
		}
		LogEntry.add(9409, "SSL Status: " + event.message);
    }

	/**
 	 * fires when the SMTP server starts transferring the alert message
	 *
	 * @param event startTransfer event arguments
	 */
	public void startTransfer(FilemailersStartTransferEvent event) {
		LogEntry.add(9103, "Start SMTP Transfer" );
	}

	/**
	 * fires as the alert message is being transferred
	 *
	 * @param event Transfer event arguments
	 */
	public void transfer(FilemailersTransferEvent event) {
    }
}
