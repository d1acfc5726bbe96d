// Replacement (stubs/) for IP*Works! SSL's Filemailers component, which this program imports but does
// not ship: the members its SMTP call home (SMTPclient) calls, handed on to Apache commons-net's
// AuthenticatingSMTPClient (STARTTLS or implicit TLS through SSLComponent, AUTH LOGIN or CRAM-MD5, the
// firewall as the socket's java.net.Proxy). send() writes one MIME message: the text, then each
// attachment in base64.
package ipworksssl;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TooManyListenersException;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.apache.commons.net.smtp.SimpleSMTPHeader;

public class Filemailers extends SSLComponent<FilemailersEventListener, FilemailersSSLServerAuthenticationEvent, FilemailersSSLStatusEvent> {

	private static final String BOUNDARY = "=_Filemailers_part_boundary";
	private static final String[] PRIORITIES = { "", "normal", "urgent", "non-urgent" };

	private final List<String> attachments = new ArrayList<>();
	private String subject = "", from = "", sendTo = "", messageId = "", messageText = "";
	private String deliveryNotificationTo = "", replyTo = "", mailServer = "", user = "", password = "";
	private int priority, mailPort = 25, authMechanism, sslStartMode, timeout = 60;
	private boolean authenticating;

	public Filemailers() {
		super(FilemailersSSLServerAuthenticationEvent::new, FilemailersEventListener::SSLServerAuthentication,
			FilemailersSSLStatusEvent::new, FilemailersEventListener::SSLStatus);
	}

	public void addFilemailersEventListener(FilemailersEventListener l) throws TooManyListenersException { listen(l); }

	public void addAttachment(String file) throws TelteTixSSLException { attachments.add(file); }
	public void setSubject(String subject) throws TelteTixSSLException { this.subject = subject; }
	public void setFrom(String from) throws TelteTixSSLException { this.from = from; }
	/** Comma-separated addresses. */
	public void setSendTo(String sendTo) throws TelteTixSSLException { this.sendTo = sendTo; }
	public void setMessageId(String id) throws TelteTixSSLException { messageId = id; }
	public void setMessageText(String text) throws TelteTixSSLException { messageText = text; }
	/** 0 unspecified, 1 normal, 2 urgent, 3 non-urgent. */
	public void setPriority(int priority) throws TelteTixSSLException { this.priority = priority; }
	/** Where a read receipt is asked to go (Disposition-Notification-To). */
	public void setDeliveryNotificationTo(String to) throws TelteTixSSLException { deliveryNotificationTo = to; }
	public void setReplyTo(String replyTo) throws TelteTixSSLException { this.replyTo = replyTo; }
	/** 0 TLS as the port implies (465 implicit, else STARTTLS), 1 implicit, 2 STARTTLS, 3 no TLS. */
	public void setSSLStartMode(int mode) throws TelteTixSSLException { sslStartMode = mode; }
	public String getMailServer() { return mailServer; }
	public void setMailServer(String server) throws TelteTixSSLException { mailServer = server; }
	public int getMailPort() { return mailPort; }
	public void setMailPort(int port) throws TelteTixSSLException { mailPort = port; }
	/** With User set: 0 AUTH LOGIN, 1 AUTH CRAM-MD5. */
	public void setAuthMechanism(int mechanism) throws TelteTixSSLException { authMechanism = mechanism; }
	public void setUser(String user) throws TelteTixSSLException { this.user = user; }
	public void setPassword(String password) throws TelteTixSSLException { this.password = password; }
	/** Seconds; 0 waits for ever. */
	public void setTimeout(int seconds) throws TelteTixSSLException { timeout = seconds; }

	/** Connects, negotiates TLS, logs in if User is set and sends the message to each of SendTo. */
	public void send() throws TelteTixSSLException {
		AuthenticatingSMTPClient smtp = null;
		try {
			boolean implicit = sslStartMode == 1 || sslStartMode == 0 && mailPort == 465;
			smtp = new AuthenticatingSMTPClient(implicit, tls());
			smtp.setEndpointCheckingEnabled(true);
			smtp.addProtocolCommandListener(new ProtocolCommandListener() {
				public void protocolCommandSent(ProtocolCommandEvent e) {
					piTrail(0, authenticating && !e.getCommand().equals("AUTH") ? "*****" : e.getMessage());
				}
				public void protocolReplyReceived(ProtocolCommandEvent e) { piTrail(1, e.getMessage()); }
			});
			smtp.setProxy(proxy());
			smtp.setConnectTimeout(timeout * 1000);
			smtp.setDefaultTimeout(timeout * 1000);
			smtp.connect(mailServer, mailPort, localAddress(), 0);
			FilemailersConnectionStatusEvent s = new FilemailersConnectionStatusEvent(this);
			s.connectionEvent = "Remote host connection complete";
			s.statusCode = smtp.getReplyCode();
			s.description = smtp.getReplyString().trim();
			fire(l -> l.connectionStatus(s));
			String helo = "[" + smtp.getLocalAddress().getHostAddress() + "]";
			check(smtp, SMTPReply.isPositiveCompletion(smtp.getReplyCode()) && smtp.elogin(helo));
			if (sslStartMode != 3 && !implicit)
				check(smtp, smtp.execTLS() && smtp.elogin(helo));
			if (!user.isEmpty()) {
				authenticating = true;
				check(smtp, smtp.auth(authMechanism == 1 ? AuthenticatingSMTPClient.AUTH_METHOD.CRAM_MD5
					: AuthenticatingSMTPClient.AUTH_METHOD.LOGIN, user, password));
				authenticating = false;
			}
			check(smtp, smtp.setSender(from));
			for (String to : sendTo.split(","))
				check(smtp, smtp.addRecipient(to.trim()));
			Writer data = smtp.sendMessageData();
			check(smtp, data != null);
			fire(l -> l.startTransfer(new FilemailersStartTransferEvent(this)));
			writeMessage(data);
			data.close();
			check(smtp, smtp.completePendingCommand());
			fire(l -> l.endTransfer(new FilemailersEndTransferEvent(this)));
			smtp.logout();
		} catch (IOException | GeneralSecurityException e) {
			throw new TelteTixSSLException(e);
		} finally {
			authenticating = false;
			try {
				if (smtp != null && smtp.isConnected())
					smtp.disconnect();
			} catch (IOException e) {
				throw new TelteTixSSLException(e);
			}
		}
	}

	private static void check(AuthenticatingSMTPClient smtp, boolean ok) throws TelteTixSSLException {
		if (!ok)
			throw new TelteTixSSLException(smtp.getReplyString().trim());
	}

	private void writeMessage(Writer out) throws IOException {
		SimpleSMTPHeader header = new SimpleSMTPHeader(from, sendTo, subject);
		if (!messageId.isEmpty())
			header.addHeaderField("Message-ID", "<" + messageId + ">");
		if (!replyTo.isEmpty())
			header.addHeaderField("Reply-To", replyTo);
		if (!deliveryNotificationTo.isEmpty())
			header.addHeaderField("Disposition-Notification-To", deliveryNotificationTo);
		if (priority > 0 && priority < PRIORITIES.length)
			header.addHeaderField("Priority", PRIORITIES[priority]);
		header.addHeaderField("MIME-Version", "1.0");
		header.addHeaderField("Content-Type", "multipart/mixed; boundary=\"" + BOUNDARY + "\"");
		out.write(header.toString());
		out.write("\r\n--" + BOUNDARY + "\r\nContent-Type: text/plain; charset=ISO-8859-1\r\n\r\n");
		out.write(messageText);
		for (String attachment : attachments) {
			String name = new File(attachment).getName();
			out.write("\r\n--" + BOUNDARY + "\r\nContent-Type: application/octet-stream; name=\"" + name
				+ "\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\""
				+ name + "\"\r\n\r\n");
			out.write(Base64.getMimeEncoder().encodeToString(Files.readAllBytes(new File(attachment).toPath())));
		}
		out.write("\r\n--" + BOUNDARY + "--\r\n");
	}

	private void piTrail(int direction, String message) {
		FilemailersPITrailEvent e = new FilemailersPITrailEvent(this);
		e.direction = direction;
		e.message = message.trim();
		fire(l -> l.PITrail(e));
	}
}
