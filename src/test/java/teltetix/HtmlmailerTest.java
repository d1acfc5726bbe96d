package teltetix;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.AuthenticationHandler;
import org.subethamail.smtp.AuthenticationHandlerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.auth.LoginAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.auth.MultipleAuthenticationHandlerFactory;

/** Htmlmailer (as a library, and EmailUser's use of it) against a SubEthaSMTP server on 127.0.0.1. */
class HtmlmailerTest {

	static SmtpTestServer server;

	@BeforeAll
	static void start() throws Exception {
		MultipleAuthenticationHandlerFactory auth = new MultipleAuthenticationHandlerFactory();
		auth.addFactory(new LoginAuthenticationHandlerFactory((user, password, context) -> {
			if (!password.equals("secret"))
				throw new LoginFailedException();
		}));
		auth.addFactory(new CramMd5("secret"));
		server = new SmtpTestServer(auth);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/** CRAM-MD5 on the server side (RFC 2195), checked with the JDK's HMAC-MD5. */
	record CramMd5(String password) implements AuthenticationHandlerFactory {
		public List<String> getAuthenticationMechanisms() {
			return List.of("CRAM-MD5");
		}

		public AuthenticationHandler create() {
			return new AuthenticationHandler() {
				final String challenge = "<1896.697170952@postoffice.example>";
				Object user;
				boolean asked;

				public Optional<String> auth(String line, MessageContext context) throws RejectException {
					if (!asked) {
						asked = true;
						return Optional.of("334 " + Base64.getEncoder().encodeToString(challenge.getBytes()));
					}
					String[] answer = new String(Base64.getDecoder().decode(line.trim())).split(" ");
					try {
						Mac mac = Mac.getInstance("HmacMD5");
						mac.init(new SecretKeySpec(password.getBytes(), "HmacMD5"));
						if (!HexFormat.of().formatHex(mac.doFinal(challenge.getBytes())).equals(answer[1]))
							throw new RejectException(535, "5.7.8 authentication failed");
					} catch (java.security.GeneralSecurityException e) {
						throw new IllegalStateException(e);
					}
					user = answer[0];
					return Optional.empty();
				}

				public Object getIdentity() {
					return user;
				}
			};
		}
	}

	/** An Htmlmailer made behind the licence check: its engine set up as the constructor does after it. */
	static Htmlmailer mailer() throws Exception {
		Htmlmailer mailer = HtmlmailerTestFactory.create();
		mailer.setLocalHost("127.0.0.1");
		mailer.setMailServer("127.0.0.1");
		mailer.setMailPort(server.port());
		mailer.setFrom("Hi-Track <hitrack@example.com>");
		mailer.setSubject("Hi-Track reported error");
		return mailer;
	}

	static SmtpTestServer.Received last() throws InterruptedException {
		return server.last(0);
	}

	static Part partOf(Object multipart, int i) throws Exception {
		return (Part) ((Multipart) multipart).getBodyPart(i);
	}

	@Test
	void htmlWithTwoInlineImagesAndAnAttachment(@TempDir Path dir) throws Exception {
		byte[] red = { 'G', 'I', 'F', '8', '9', 'a', 0, (byte) 0xFF, 13, 10, '.', 1 };
		byte[] blue = new byte[3000];
		new java.util.Random(1).nextBytes(blue);
		Files.write(dir.resolve("disk_red.gif"), red);
		Files.write(dir.resolve("blue.png"), blue);
		Files.write(dir.resolve("report.txt"), "line one\n.line two\n".getBytes());
		Htmlmailer mailer = mailer();
		List<String> trail = new ArrayList<>();
		mailer.addHtmlmailerEventListener(new HtmlmailerEventListenerAdapter() {
			public void PITrail(HtmlmailerPITrailEvent e) {
				trail.add(e.direction + e.message);
			}
		});
		mailer.setMessageHTML("<html><body><p>Array DF800 failed</p><IMG SRC=\"disk_red.gif\">"
				+ "<img alt=x src='blue.png'><img src=disk_red.gif></body></html>");
		assertEquals(2, mailer.getImageCount());
		for (int i = 1; i <= mailer.getImageCount(); i++)
			mailer.setImages(i, dir + "/" + mailer.getImages(i));
		mailer.setMessageText("Array DF800 failed");
		mailer.addAttachment(dir.resolve("report.txt").toString());
		mailer.setSendTo("ops@example.com");
		mailer.send();

		MimeMessage m = last().message();
		assertEquals("Hi-Track reported error", m.getSubject());
		assertTrue(m.isMimeType("multipart/mixed"));
		Part alternative = partOf(m.getContent(), 0);
		assertTrue(alternative.isMimeType("multipart/alternative"));
		assertEquals("Array DF800 failed", partOf(alternative.getContent(), 0).getContent());
		Part related = partOf(alternative.getContent(), 1);
		assertTrue(related.isMimeType("multipart/related"));
		Multipart inline = (Multipart) related.getContent();
		assertEquals(3, inline.getCount());
		String html = (String) inline.getBodyPart(0).getContent();
		byte[][] files = { red, blue };
		for (int i = 1; i <= 2; i++) {
			BodyPart image = inline.getBodyPart(i);
			assertEquals("<" + mailer.getImageIds(i) + ">", image.getHeader("Content-ID")[0]);
			assertTrue(html.contains("\"cid:" + mailer.getImageIds(i) + "\""));
			assertArrayEquals(files[i - 1], image.getInputStream().readAllBytes());
		}
		assertTrue(inline.getBodyPart(1).isMimeType("image/gif"));
		Part attachment = partOf(m.getContent(), 1);
		assertEquals("report.txt", attachment.getFileName());
		assertEquals("line one\n.line two\n", new String(attachment.getInputStream().readAllBytes()));
		assertTrue(trail.contains("0DATA") && trail.contains("0QUIT"), trail.toString());
		assertTrue(trail.stream().anyMatch(s -> s.startsWith("1250 ")), trail.toString());
	}

	@Test
	void authLoginAndCramMd5AcceptedByTheServer() throws Exception {
		for (int mechanism : new int[] { Htmlmailer.amUserPassword, Htmlmailer.amCRAMMD5 }) {
			Htmlmailer mailer = mailer();
			mailer.setUser("tim" + mechanism);
			mailer.setPassword("secret");
			mailer.setAuthMechanism(mechanism);
			mailer.setSendTo("ops@example.com");
			mailer.setMessageHTML("<p>auth</p>");
			mailer.send();
			assertEquals("tim" + mechanism, last().user());
		}
	}

	@Test
	void unknownRecipientRejectedThenTheSameObjectSends() throws Exception {
		Htmlmailer mailer = mailer();
		mailer.setMessageHTML("<p>retry</p>");
		mailer.setSendTo("unknown@example.com");
		TelteTixException e = assertThrows(TelteTixException.class, mailer::send);
		assertEquals(550, e.getCode());
		assertTrue(e.getMessage().contains("no such user"), e.getMessage());
		assertTrue(mailer.getLastReply().startsWith("550"));
		mailer.setSendTo("ops@example.com");
		mailer.send();
		assertEquals(List.of("ops@example.com"), last().to());
	}

	@Test
	void sendThroughASocks5Firewall() throws Exception {
		ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		List<String> asked = new ArrayList<>();
		Thread t = new Thread(() -> {
			try (Socket client = proxy.accept()) {
				DataInputStream in = new DataInputStream(client.getInputStream());
				OutputStream out = client.getOutputStream();
				in.readFully(new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0]);
				out.write(new byte[] { 5, 2 });
				in.readUnsignedByte();
				String user = new String(in.readNBytes(in.readUnsignedByte()));
				String password = new String(in.readNBytes(in.readUnsignedByte()));
				out.write(new byte[] { 1, (byte) (password.equals("fwpass") ? 0 : 1) });
				in.readFully(new byte[4]);
				String host = new String(in.readNBytes(in.readUnsignedByte()));
				int port = in.readUnsignedShort();
				asked.add(user + "@" + host + ":" + port);
				try (Socket target = new Socket(host, port)) {
					out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
					Thread back = new Thread(() -> {
						try {
							target.getInputStream().transferTo(out);
						} catch (Exception e) {
						}
					});
					back.start();
					in.transferTo(target.getOutputStream());
					back.join(5000);
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		try (proxy) {
			Htmlmailer mailer = mailer();
			mailer.setFirewallType(Htmlmailer.fwSOCKS5);
			mailer.setFirewallHost("127.0.0.1");
			mailer.setFirewallPort(proxy.getLocalPort());
			mailer.setFirewallUser("fwuser");
			mailer.setFirewallPassword("fwpass");
			mailer.setSendTo("ops@example.com");
			mailer.setSubject("via firewall");
			mailer.setMessageHTML("<p>firewall</p>");
			mailer.send();
			assertEquals("via firewall", last().message().getSubject());
			assertEquals(List.of("fwuser@127.0.0.1:" + server.port()), asked);
		}
	}

	@Test
	void newHtmlmailerIsRefusedByTheLicenceCheck() {
		assertThrows(IllegalStateException.class, Htmlmailer::new);
	}

	/** Empty handlers, as EmailUser leaves those it does not use. */
	static class HtmlmailerEventListenerAdapter implements HtmlmailerEventListener {
		public void connectionStatus(HtmlmailerConnectionStatusEvent e) {
		}

		public void endTransfer(HtmlmailerEndTransferEvent e) {
		}

		public void error(HtmlmailerErrorEvent e) {
		}

		public void PITrail(HtmlmailerPITrailEvent e) {
		}

		public void startTransfer(HtmlmailerStartTransferEvent e) {
		}

		public void transfer(HtmlmailerTransferEvent e) {
		}
	}
}
