package teltetix;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.subethamail.smtp.AuthenticationHandler;
import org.subethamail.smtp.AuthenticationHandlerFactory;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Test scope: a SubEthaSMTP server on 127.0.0.1 (free port) keeping the messages it receives; it
 * refuses recipients whose address starts with "unknown" (550).
 */
public class SmtpTestServer implements AutoCloseable {

	/** What the server received: the authenticated user (or null), the recipients and the message. */
	public record Received(Object user, List<String> to, MimeMessage message) {
	}

	private final List<Received> received = new ArrayList<>();
	private final SMTPServer server;

	/** auth: the server's authentication handlers, or null for none */
	public SmtpTestServer(AuthenticationHandlerFactory auth) throws IOException {
		SMTPServer.Builder builder = SMTPServer.port(0).bindAddress(InetAddress.getByName("127.0.0.1"));
		if (auth != null)
			builder.authenticationHandlerFactory(auth);
		server = builder.messageHandlerFactory(context -> new MessageHandler() {
			final List<String> to = new ArrayList<>();

			public void from(String from) {
			}

			public void recipient(String rcpt) throws RejectException {
				if (rcpt.startsWith("unknown"))
					throw new RejectException(550, "5.1.1 <" + rcpt + ">: no such user");
				to.add(rcpt);
			}

			public String data(InputStream data) throws IOException {
				try {
					MimeMessage m = new MimeMessage(Session.getInstance(new Properties()),
							new ByteArrayInputStream(data.readAllBytes()));
					synchronized (received) {
						received.add(new Received(context.getAuthenticationHandler()
								.map(AuthenticationHandler::getIdentity).orElse(null), to, m));
						received.notifyAll();
					}
				} catch (jakarta.mail.MessagingException e) {
					throw new IOException(e);
				}
				return null;
			}

			public void done() {
			}
		}).build();
		server.start();
	}

	public int port() {
		return server.getPortAllocated();
	}

	/** the last message received, waiting up to the given seconds for a first one */
	public Received last(int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		synchronized (received) {
			while (received.isEmpty() && System.currentTimeMillis() < end)
				received.wait(1000);
			if (received.isEmpty())
				throw new AssertionError("no mail in " + seconds + " s");
			return received.get(received.size() - 1);
		}
	}

	public void close() {
		server.stop();
	}
}
