/*
 * Builds an HTML email and sends it with an Htmlmailer, keeping a status text in result that
 * getResult returns. report() drives each step: loadConfig reads the settings, one append method
 * fills body, addListeners hooks up logging, and then each local address is tried in turn
 * (resolveServerAndPort, then sendMail) until a send succeeds. The body is a device report when a
 * Device was given, otherwise a transport history or test mail chosen by requestCode. The address
 * that last worked is kept in a static field shared by all instances and passed to the next
 * address lookup.
 */
package hds.hitrack.dfmon;

import teltetix.Htmlmailer;
import teltetix.HtmlmailerConnectionStatusEvent;
import teltetix.HtmlmailerEndTransferEvent;
import teltetix.HtmlmailerErrorEvent;
import teltetix.HtmlmailerEventListener;
import teltetix.HtmlmailerPITrailEvent;
import teltetix.HtmlmailerStartTransferEvent;
import teltetix.HtmlmailerTransferEvent;
import teltetix.TelteTixException;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;
import java.util.TooManyListenersException;

final class EmailUser {

	/**
	 * CALLHOMEHISTORY and EMAILTEST are the request codes that report() accepts when no device is
	 * set.
	 */
	static final int cId = 35000;

	static final int CALLHOMEHISTORY	= 1;
	static final int EMAILTEST			= 2;

	/**
	 * Static, so a success in one instance is passed to DevicePort.getLocalAddressList by every
	 * later report().
	 */
	private static InetAddress lastGoodAddress = null;

	private Device			device;
	private String			mailFrom;
	private String			mailServer;
	private String			mailRecipients;
	private String			localIface;
	private String			docRoot;
	private String			subject;
	private String			result;
	private int				requestCode;
	private long			messageId;
	private Htmlmailer		mailer;
	private StringBuffer	body;
	private InetAddress		localAddress;
	private int				mailPort;


	/**
	 * A device report ignores requestCode, because report() checks device first.
	 */
	EmailUser(Device device) {
		this.device		= device;
		requestCode		= 0;
		result			= "Not Started";
		localAddress	= null;
	}


	/**
	 * Leaves device null, so report() chooses the body from requestCode.
	 */
	EmailUser(int requestCode) {
		device			= null;
		this.requestCode= requestCode;
		result			= "Not Started";
		localAddress	= null;
	}




	/**
	 * Returns false, with result set, if the mailer refuses another listener. report() then stops
	 * before any send is tried.
	 */
	private boolean addListeners() {
		try {
			mailer.addHtmlmailerEventListener(new HtmlmailerEventListener() {

				public void PITrail(HtmlmailerPITrailEvent e) {
					final int direction;
					// Direction 0 logs as '>', 1 as '<', and any other value as '!'. The int is
					// cast back to char when logged.
					switch (e.direction) {
						case 0:
							direction = '>';
							break;
						case 1:
							direction = '<';
							break;
						default:
							direction = '!';
					}
					if (Config.debug(32))
						LogEntry.add(35405, "Mail Trace: "+(char)direction+' '+e.message);
				}


				public void connectionStatus(HtmlmailerConnectionStatusEvent e) {
					if (Config.debug(32))
						LogEntry.add(35409, "FTP Connection Event: "+e.connectionEvent+", "+e.description+" ["+e.statusCode+']');
				}


				public void error(HtmlmailerErrorEvent e) {
					LogEntry.add(35604, "MAIL ERROR: "+e.description);
				}


				public void startTransfer(HtmlmailerStartTransferEvent e) {
				}


				public void transfer(HtmlmailerTransferEvent e) {
				}


				public void endTransfer(HtmlmailerEndTransferEvent e) {
				}

			});
		} catch (TooManyListenersException e) {
			LogEntry.add(35613, "TOO MANY LISTENERS !");
			result = "Too Many Listeners - Email Failed";
			return false;
		}
		return true;
	}



	/**
	 * messageId is the current time in milliseconds. It serves both as the message id and as the
	 * "Generated at" time in every body variant.
	 */
	private boolean loadConfig() {
		messageId = new Date().getTime();

		try {
			mailFrom = Config.getPString("MAILUSER_SOURCE");
			mailServer = Config.getPString("MAILUSER_DESTINATION");
			mailRecipients = Config.getPString("MAILUSER_USERLIST");
			localIface = Config.getPString("MAILUSER_LOCALIFACE");
			docRoot = Config.getPString("HTMLDocRoot");
			// Only the subject has a default (""); a DF_Exception from any other lookup fails the
			// whole configuration.
			subject = Config.getPString("MAILSUBJECT","");
		} catch (DF_Exception e) {
			LogEntry.add(35601, "(EmailUser) FAILED TO CONFIGURE");
			result = "Failed to Configure";
			return false;
		}
		// A sender or recipient list that is blank after trimming fails here; the mail server
		// value is not checked.
		if ((mailFrom.trim().length() < 1) || (mailRecipients.trim().length() < 1)) {
			result = "No Server or Mail Receipients defined";
			return false;
		}
		return true;
	}



	/**
	 * Writes an explanatory header, then lets CGI_CallHomeHistory append its own table to the same
	 * buffer. It always returns true.
	 */
	private boolean appendTransportHistory(StringBuffer sb) {

		sb.append("<h2>Transport History</h2>\n");

		sb.append("<p>This email has been generated because a data transfer");
		  sb.append(" (transport) to the Hi-Track Center has failed.");
		   sb.append("<br>Please determine and correct the cause of this failure");
		   	sb.append(" and restart the transport process, usng the Administrator");
		   		sb.append(" account and the 'Transport History' menu button.</p>");

		sb.append("<p>If there are any entries in the 'Incident Reports' table");
		  sb.append(" then those device errors have not been notified to Hi-Track. ");
		   sb.append("<br>Generated at: \t<strong>");
		  sb.append(Util.date2String(new Date(messageId), Util.displayTimestamp));
		  sb.append(";   id: "+messageId);
		  sb.append("</strong>\n</p>\n");

		   new CGI_CallHomeHistory(sb).process();
		return true;
	}



	/**
	 * Picks a display class from bits of device.getStatus(). Bits 0xf000 give the family, and bits
	 * 0xff0 give the type within it. For example, status 0x10C0 is family 0x1000 with type 0xC0 =
	 * 192, so CGI_DF800display is used.
	 */
	private boolean appendDeviceReport(StringBuffer sb) {

		sb.append("<h2>Report Generation</h2>\n");

		sb.append("<p>Report Trigger: \t<strong>");
		sb.append(device.getField(5));

		sb.append("</strong>\n<br>Mail Message ID: \t<strong>");
		sb.append(messageId);

		sb.append("</strong>\n<br>Generated at: \t<strong>");
		sb.append(Util.date2String(new Date(messageId), Util.displayTimestamp));

		sb.append("</strong>\n</p>\n");

		Cgi cgi = null;
		int status = device.getStatus(), family=status&0xf000;
		// Families 0x1000 and 0x3000 always get a display, through their default branches. Only
		// the last group can reject a device.
		if(family==0x1000) {
			switch(family=status&0xff0) {
				case 192: {
					cgi = new CGI_DF800display(sb, device);
					break;
				}
				default: {
					cgi = new CGI_DevDetail(sb, device);
				}
			}
		}
		else if(family==0x3000) {
			switch(family=status&0xff0) {
				case 32: {
					cgi = new CGI_DsC2nasDisplay(sb, device);
					break;
				}
				default: {
					cgi = new CGI_DevSoftDetail(sb, device);
				}
			}
		}
		else {
			switch(family=(status&0xff0)) {
				case 48 : {
					cgi = new CGI_FcDisplay(sb, (DeviceFibre) device);
					break;
				}
				case 272 : {
					cgi = new CGI_FcDisplay(sb, (DeviceFibre) device);
					break;
				}
				case 32: {
					cgi = new CGI_CiscoDisplay(sb, (DeviceFibre) device);
					break;
				}
				case 16: {
					cgi = new CGI_BrocadeDisplay(sb, (DeviceFibre) device);
					break;
				}
				case 64: {
					cgi =new CGI_McdDisplay(sb, (DeviceFibre) device);
					break;
				}
				case 576: {
					cgi =new CGI_McdNishanDisplay(sb, (DeviceFibre) device);
					break;
				}
				case 80 : {
					cgi =new CGI_NaDisplay(sb, (DeviceFibre) device);
					break;
				}
				case 96 : {
					cgi =new CGI_AdicDisplay(sb, (DeviceFibre) device);
					break;
				}
				case 112 : {
					cgi =new CGI_ArchivasDisplay(sb, (DeviceFibre) device);
					break;
				}
				case 320  :	{
					cgi =new CGI_MEODisplay(sb, (DeviceFibre) device);
					break;
				}
				case 128  :	{
					cgi =new CGI_TitanDisplay(sb, (DeviceFibre) device);
					break;
				}
				// An unknown type sets result and returns false before cgi.process() could be
				// called on a null cgi.
				default:
					result = "Invalid Device Type: "+Util.fmtHexValue(device.getStatus()&0xff0,8)+" for Device "+device.getField(-2);
					LogEntry.add(35503, result);
					return false;
			}
		}

		cgi.process();
		return true;
	}



	/**
	 * The only body that needs no device or other display class. It always returns true.
	 */
	private boolean appendTestMail(StringBuffer sb) {

		sb.append("<h2>Hi-Track Monitor Test Mail</h2>\n");

		sb.append("<p>This email has been generated as a test for Hi-Track Monitor's");
			sb.append(" email facility.</p>");

		sb.append("<p>Generated at: \t<strong>");
		sb.append(Util.date2String(new Date(messageId), Util.displayTimestamp));
		sb.append(";   id: "+messageId);
		sb.append("</strong>\n</p>\n");

		return true;
	}


	String getResult() {
		return result;
	}



	/**
	 * The body is rebuilt on every call, and the mailer is created only after configuration
	 * succeeds.
	 */
	void report() {

		body = new StringBuffer();

		if (!loadConfig())
			return;
		mailer = new Htmlmailer();

		if (device != null) {
			if(!appendDeviceReport(body)) return;
		}
		else {
			switch (requestCode) {
				case CALLHOMEHISTORY: {
					appendTransportHistory(body);
					break;
				}
				case EMAILTEST: {
					appendTestMail(body);
					break;
				}
				default: {
					result = "Invalid request code: "+requestCode;
					return;
				}
			}
		}


		if (!addListeners())
			return;

		boolean send = false;

		// If the list is empty the loop never runs, and the result at that point ("Not Started")
		// is what gets logged as the failure.
		InetAddress[] addrs = DevicePort.getLocalAddressList(localIface, lastGoodAddress);

		// The loop stops at the first successful send. Each failure leaves its reason in result,
		// so the final log shows the last interface's error.
		for (int i=0; !send && i < addrs.length; i++) {
			localAddress = addrs[i];
			resolveServerAndPort();

			send = sendMail();

			if (send)
				lastGoodAddress = localAddress;

			if (!send && Config.debug(32))
				LogEntry.add(35412, "Send Via Interface "+localAddress.getHostAddress()+" Failed: "+result);
		}

		if (!send)
			LogEntry.add(35608, result);
	}



	/**
	 * Returns true only after mailer.send() completes. Any TelteTixException becomes a false
	 * return with result holding its message.
	 */
	private boolean sendMail() {

		try {

			// Actually send the email...

			mailer.setLocalHost(localAddress.getHostAddress());

			mailer.setMailServer(mailServer);

			if (mailPort > 0)
				mailer.setMailPort(mailPort);

			mailer.setMessageHTML(body.toString());

			// Image indexes are 1-based. Each image name found in the HTML is rewritten to an
			// absolute path under docRoot, for example "logo.gif" becomes "<abs
			// docRoot>/logo.gif".
			int icount = mailer.getImageCount();

			String docRootAbs = (new File(docRoot)).getAbsolutePath() + File.separator;
			for (int i=1; i <= icount; i++) {
				String fname = docRootAbs+mailer.getImages(i);
				if (Config.debug(32))
					LogEntry.add(35406, "Include ["+i+"]: "+fname);
				mailer.setImages(i, fname);
			}

			mailer.setFrom(mailFrom);

			// Semicolons in the configured list become commas, so "a@x;b@y" is sent as "a@x,b@y".
			mailer.setSendTo(mailRecipients.replace(';', ','));

			// A configured subject wins. Otherwise the subject is generic without a device, or
			// names the device when there is one.
			if( subject != null  && subject.length() >= 1 ) {
				mailer.setSubject( subject );
			} else if (device == null)
				mailer.setSubject("Hi-Track Monitor Error");
			else
				mailer.setSubject("Hi-Track reported error at '"+device.getByName("name")+'\'');

			mailer.send();

			result = "Sent Email ID."+messageId+" via "+mailer.getLocalHost()+'/'+mailServer+" to "+mailRecipients;

			LogEntry.add(35107, result);

			return true;

		} catch (TelteTixException e) {
			result = "FAILED TO SEND HTML EMAIL: "+e.getMessage();
			return false;
		}
	}




	/**
	 * A sender without '@' gets "@" plus the canonical host name of the current local address.
	 * Once that is appended, later calls leave it alone.
	 */
	private void resolveServerAndPort() {
		String hostname = localAddress.getCanonicalHostName();

		if (mailFrom.indexOf('@')<0 && hostname != null)
			mailFrom += "@"+hostname;

		mailPort = -1;
		int colonPos = mailServer.indexOf(':');
		String ps = "";
		// colonPos > 0 ignores a leading colon. "mailhost:2525" gives port 2525 and server
		// "mailhost". A non-numeric port sets result and keeps port -1, yet the server text is
		// still cut at the colon.
		if (colonPos > 0) {
			try {
				ps = mailServer.substring(colonPos+1);
				mailPort = Integer.parseInt(ps);
				LogEntry.add(35110, "Set Mail Server Port: "+mailPort);
			} catch (NumberFormatException e) {
				result = "FAILED TO DECODE MAIL SERVER PORT: "+ps;
				LogEntry.add(35611, result);
				mailPort = -1;
			}
			mailServer = mailServer.substring(0, colonPos);
		}
	}
}
