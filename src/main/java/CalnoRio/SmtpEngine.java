package CalnoRio;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * The SMTP protocol layer on Transfer (the engine of Smtp, base of Htmlmailer's HtmlMailEngine):
 * greeting, login, the mail transaction and a plain text message. Its events go to the sink
 * (MailEventSink). Each member says which property or method of the components it serves.
 */
public class SmtpEngine extends Transfer {

	private final MailEventSink events;
	/** From. */
	public String from = "";
	/** SendTo: addresses separated by commas. */
	public String sendTo = "";
	/** Cc. */
	public String cc = "";
	/** BCc. */
	public String bcc = "";
	/** User: when set, Connect logs in. */
	public String user = "";
	/** Password. */
	public String password = "";
	/** AuthMechanism: 0 AUTH LOGIN, 1 CRAM-MD5. */
	public int authMechanism;
	/** ReplyTo. */
	public String replyTo = "";
	private String subject = "";
	private String messageText = "";
	private String messageDate = "";
	private String messageId = "";
	private String otherHeaders = "";

	public SmtpEngine(Object sink, Object owner) {
		super(sink, owner);
		events = (MailEventSink) sink;
		// The default port is 25 until MailPort is set.
		remotePort = 25;
	}

	/** From. */
	public void setFrom(String s) {
		from = Encoding.normalize(s);
	}

	/** SendTo. */
	public void setSendTo(String s) {
		sendTo = Encoding.normalize(s);
	}

	/** Cc. */
	public void setCc(String s) {
		cc = Encoding.normalize(s);
	}

	/** BCc. */
	public void setBcc(String s) {
		bcc = Encoding.normalize(s);
	}

	/** User. */
	public void setUser(String s) {
		user = Encoding.normalize(s);
	}

	/** Password. */
	public void setPassword(String s) {
		password = Encoding.normalize(s);
	}

	/** ReplyTo. */
	public void setReplyTo(String s) {
		replyTo = Encoding.normalize(s);
	}

	/** Subject. */
	public String getSubject() {
		return subject;
	}

	/** Subject. */
	public void setSubject(String s) {
		subject = Encoding.normalize(s);
	}

	/** MessageText: the body (Htmlmailer: the text alternative of the HTML). */
	public String getMessageText() {
		return messageText;
	}

	/** MessageText. */
	public void setMessageText(String s) {
		messageText = Encoding.normalize(s);
	}

	/** MessageDate: the Date header; empty: the time of sending. */
	public String getMessageDate() {
		return messageDate;
	}

	/** MessageDate. */
	public void setMessageDate(String s) {
		messageDate = Encoding.normalize(s);
	}

	/** MessageId: the Message-ID header; empty: one made at sending. */
	public String getMessageId() {
		return messageId;
	}

	/** MessageId. */
	public void setMessageId(String s) throws ComponentException {
		messageId = Encoding.normalize(s);
	}

	/** OtherHeaders: further header lines, as given. */
	public String getOtherHeaders() {
		return otherHeaders;
	}

	/** OtherHeaders. */
	public void setOtherHeaders(String s) {
		otherHeaders = Encoding.normalize(s);
	}

	/** MailServer. */
	public String getMailServer() {
		return remoteHost;
	}

	/** MailServer. */
	public void setMailServer(String s) throws ComponentException {
		remoteHost = Encoding.normalize(s);
	}

	/** MailPort (25 unless set). */
	public int getMailPort() {
		return remotePort;
	}

	/** MailPort. */
	public void setMailPort(int port) throws ComponentException {
		remotePort = port;
	}

	/** LocalHost: the local address connections are made from. */
	public String getLocalHost() {
		return localHost;
	}

	/** LocalHost. */
	public void setLocalHost(String s) throws ComponentException {
		localHost = Encoding.normalize(s);
	}

	/** Timeout in seconds (0: none). Not getTimeout, which would override Transfer's. */
	public int getTimeoutSeconds() {
		return getTimeout();
	}

	/** Timeout. Not setTimeout, which would override Transfer's. */
	public void setTimeoutSeconds(int seconds) {
		setTimeout(seconds);
	}

	/** FirewallType: 0 none, 1 tunnel, 2 SOCKS4, 3 SOCKS5. */
	public void setFirewallType(int type) throws ComponentException {
		firewallType = type;
	}

	/** FirewallHost. */
	public void setFirewallHost(String s) throws ComponentException {
		firewallHost = Encoding.normalize(s);
	}

	/** FirewallPort (0: 80 for a tunnel, 1080 for SOCKS). */
	public void setFirewallPort(int port) throws ComponentException {
		firewallPort = port;
	}

	/** FirewallUser. */
	public void setFirewallUser(String s) throws ComponentException {
		firewallUser = Encoding.normalize(s);
	}

	/** FirewallPassword. */
	public void setFirewallPassword(String s) throws ComponentException {
		firewallPassword = Encoding.normalize(s);
	}

	/** Connected. */
	public boolean isConnected() {
		return isOnline();
	}

	/** Connected: true connects, false disconnects. */
	public void setConnected(boolean on) throws ComponentException {
		if (on) {
			connect();
		} else {
			disconnect();
		}
	}

	/** Idle: no message is being sent. */
	public boolean isIdle() {
		// phase is 2 only inside deliver's mail transaction.
		return phase != 2;
	}

	/** Config: no configuration settings are known. */
	public String config(String setting) throws ComponentException {
		throw new ComponentException("Unknown configuration setting: " + setting);
	}

	/** Command: sends a command line; its reply is in LastReply. */
	public void sendCommand(String line) throws ComponentException {
		command(line, 0);
	}

	/** DoEvents: takes in what the server has sent. Not doEvents, which would override ClientBase's. */
	public void processEvents() throws ComponentException {
		pollEvents(0);
	}

	/** Interrupt: ends what is going on by closing the connection. */
	public void interrupt() throws ComponentException {
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Connect: opens the connection, greets (EHLO, else HELO) and logs in when User is set. */
	public void connect() throws ComponentException {
		// Any earlier connection state is dropped before connecting.
		reset();
		try {
			completeSend();
			events.fireConnectionStatus("Connected", 0, "Connected to " + remoteHost + ":" + remotePort + ".");
			// A null line sends nothing and only reads the server's greeting, which must be 220.
			command(null, 220);
			String name = "[" + socket.getLocalAddress().getHostAddress() + "]";
			try {
				command("EHLO " + name, 250);
			} catch (ComponentException e) {
				// Only a 5xx reply to EHLO falls back to HELO; any other failure propagates.
				if (e.code / 100 != 5) {
					throw e;
				}
				command("HELO " + name, 250);
			}
			if (user.length() == 0) {
				return;
			}
			if (authMechanism == 1) {
				command("AUTH CRAM-MD5", 334);
				// substring(4) removes the "334 " code and space, leaving the server's challenge.
				command(Encoding.toText(computeDigest(Encoding.toBytes(lastReply.substring(4)), user, password)), 235);
			} else {
				// AUTH LOGIN sends the user and then the password, each base64-encoded; each must
				// get 334, and the last must get 235.
				command("AUTH LOGIN", 334);
				command(Base64.getEncoder().encodeToString(codec.encode(user)), 334);
				command(Base64.getEncoder().encodeToString(codec.encode(password)), 235);
			}
		} catch (ComponentException e) {
			// Every failure during connect is reported and the engine is reset.
			throw fail(e);
		}
	}

	/** Disconnect: QUIT, then the connection is closed. */
	public void disconnect() throws ComponentException {
		try {
			if (isOnline()) {
				// QUIT is sent only when online; reset in the finally block closes the connection
				// even if QUIT fails.
				command("QUIT", 221);
			}
		} finally {
			reset();
		}
	}

	/** Send: the message to each of SendTo, Cc and BCc. */
	public void send() throws ComponentException {
		deliver(from, recipients(), message());
	}

	/** ResetHeaders: empties the headers' properties. */
	public void resetHeaders() throws ComponentException {
		// MessageText, User, Password and the connection settings are kept.
		from = sendTo = cc = bcc = replyTo = subject = messageDate = messageId = otherHeaders = "";
	}

	/** Queue: writes the message, with its sender and recipients, to a new .queued file in the folder given. */
	public String queue(String folder) throws ComponentException {
		// The file format is one X-Sender line, one X-Receiver line per recipient, then the
		// message; processQueue strips these lines again.
		StringBuilder b = new StringBuilder("X-Sender: " + from + "\r\n");
		for (String to : recipients()) {
			b.append("X-Receiver: ").append(to).append("\r\n");
		}
		b.append(message());
		try {
			File f = File.createTempFile("msg", ".queued", new File(folder));
			Files.write(f.toPath(), codec.encode(b.toString()));
			return f.getPath();
		} catch (IOException e) {
			throw new TransferException(304, "Cannot write a file in \"" + folder + "\".");
		}
	}

	/** ProcessQueue: sends each .queued file of the folder given, deleting it once sent. */
	public void processQueue(String folder) throws ComponentException {
		// listFiles gives null when the folder is missing or cannot be read.
		File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(".queued"));
		if (files == null) {
			throw new TransferException(303, "Cannot open folder \"" + folder + "\".");
		}
		for (File file : files) {
			String text;
			try {
				text = codec.decode(Files.readAllBytes(file.toPath()));
			} catch (IOException e) {
				throw new TransferException(303, "Cannot open file \"" + file + "\".");
			}
			String from = "";
			List<String> to = new ArrayList<String>();
			while (text.startsWith("X-Sender: ") || text.startsWith("X-Receiver: ")) {
				int end = text.indexOf("\r\n");
				String value = text.substring(text.indexOf(' ') + 1, end);
				if (text.startsWith("X-S")) {
					from = value;
				} else {
					to.add(value);
				}
				text = text.substring(end + 2);
			}
			deliver(from, to, text);
			// A file is deleted only after it is delivered; a failure throws, leaving that file
			// and the rest in place.
			file.delete();
		}
	}

	/** The message as sent: headers, OtherHeaders, then content(). */
	public String message() throws ComponentException {
		return headers() + terminateHeaders(otherHeaders) + content();
	}

	/** The header lines of the message. */
	public String headers() {
		StringBuilder b = new StringBuilder();
		header(b, "From", from);
		header(b, "To", sendTo);
		header(b, "Cc", cc);
		header(b, "Subject", subject);
		header(b, "Date", messageDate.length() > 0 ? messageDate
				: DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()));
		String sender = address(from);
		header(b, "Message-ID", messageId.length() > 0 ? messageId
				: "<" + UUID.randomUUID() + sender.substring(Math.max(0, sender.indexOf('@'))) + ">");
		header(b, "Reply-To", replyTo);
		return b.toString();
	}

	/** What follows the headers: the blank line and MessageText. */
	public String content() throws ComponentException {
		return "\r\n" + messageText;
	}

	protected static void header(StringBuilder b, String name, String value) {
		if (value.length() > 0) {
			b.append(name).append(": ").append(value).append("\r\n");
		}
	}

	private List<String> recipients() {
		List<String> list = new ArrayList<String>();
		// Empty fields leave empty pieces, which are skipped. BCc addresses get the message but
		// appear in no header.
		for (String to : (sendTo + "," + cc + "," + bcc).split(",")) {
			if (to.trim().length() > 0) {
				list.add(to.trim());
			}
		}
		return list;
	}

	// The address in "Name <address>" or the text itself.
	private static String address(String s) {
		int start = s.indexOf('<');
		// When there is no '<', or no '>' after it, the trimmed text itself is returned.
		int end = s.indexOf('>', start);
		return start >= 0 && end > start ? s.substring(start + 1, end) : s.trim();
	}

	// Connects (and disconnects after) when not connected, and runs the mail transaction.
	private void deliver(String from, List<String> to, String message) throws ComponentException {
		// The connection is opened and closed here only when it was not already open; an open
		// connection stays open.
		boolean connected = isOnline();
		if (!connected) {
			connect();
		}
		try {
			phase = 2;
			command("MAIL FROM:<" + address(from) + ">", 250);
			for (String rcpt : to) {
				command("RCPT TO:<" + address(rcpt) + ">", 250);
			}
			command("DATA", 354);
			events.fireStartTransfer();
			offset = 0;
			// The whole message is dot-stuffed and ended by the "." line that terminates DATA.
			byte[] data = codec.encode(stuffed(message) + ".\r\n");
			// The last chunk is the remainder: 10000 bytes with a chunk size of 4096 go as 4096,
			// 4096 and 1808.
			for (int off = 0; off < data.length; off += getChunkSize()) {
				send(data, off, Math.min(getChunkSize(), data.length - off), 2);
			}
			events.fireEndTransfer();
			// After the data, the server's final 250 reply is read without sending a command.
			command(null, 250);
			// phase returns to 1 only on success; on failure, fail() resets the engine.
			phase = 1;
		} catch (ComponentException e) {
			throw fail(e);
		}
		if (!connected) {
			disconnect();
		}
	}

	// The message with CR LF line ends, each line starting with '.' given another.
	private static String stuffed(String message) {
		String[] lines = message.split("\r\n|\r|\n", -1);
		// The -1 limit keeps a trailing empty piece, which is then dropped, so "a\n.b\n" becomes
		// "a\r\n..b\r\n" with no extra blank line.
		int count = lines.length > 1 && lines[lines.length - 1].length() == 0 ? lines.length - 1 : lines.length;
		StringBuilder b = new StringBuilder();
		for (int n = 0; n < count; n++) {
			b.append(lines[n].startsWith(".") ? "." : "").append(lines[n]).append("\r\n");
		}
		return b.toString();
	}

	/** Sends a command line (null: none, for a reply still to come) and reads the reply, which must have the code expected (0: any). */
	public void command(String line, int expected) throws ComponentException {
		expectedCode = expected;
		if (line != null) {
			events.firePITrail(0, line);
			sendString(line + "\r\n");
		}
		readReply();
		// With an expected code, a reply whose status isn't 2 throws with the reply's code and
		// text.
		if (expected != 0 && status != 2) {
			throw new ComponentException(replyCode, lastReply);
		}
	}

	// Reports the error and closes, leaving the engine ready for another try.
	private ComponentException fail(ComponentException e) {
		// The error is fired before the reset closes the connection.
		events.fireError(e.code, e.getMessage());
		reset();
		return e;
	}

	public void fireLine(String line) {
		super.fireLine(line);
		// Received lines are reported with direction 1; command() reports sent lines with 0.
		events.firePITrail(1, line);
	}

	public void onData(long sent, byte[] data) {
		events.fireTransfer(sent);
	}

	public void fireClose(ComponentException e) {
		super.fireClose(e);
		// A null e means a normal close, reported with status 0.
		events.fireConnectionStatus("Disconnected", e == null ? 0 : e.code,
				e == null ? "Disconnected." : e.getMessage());
	}
}
