package CalnoRio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Transfer's reply rules, against a line server on 127.0.0.1. */
class TransferTest {

	private ServerSocket server;

	/** Connects a Transfer to a server that answers each line it reads with the next answer ('|': a pause). */
	private Transfer connectTo(String... answers) throws Exception {
		// Port 0 takes any free port. A backlog of 1 is enough because only one Transfer connects.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
				OutputStream o = s.getOutputStream();
				for (String answer : answers) {
					r.readLine();
					// Each '|' splits a reply into writes 20 ms apart, so the reader must join
					// fragments, even a CR cut off from its LF.
					for (String part : answer.split("\\|")) {
						o.write(part.getBytes());
						o.flush();
						Thread.sleep(20);
					}
				}
				// Draining until the client closes keeps the socket open, so an unanswered command
				// ends in the read timeout, not at end of stream.
				while (r.readLine() != null) {
				}
			} catch (Exception e) {
			}
		});
		// As a daemon, a server thread still blocked in a read does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		Transfer c = new Transfer(null, null);
		c.remoteHost = "127.0.0.1";
		c.remotePort = server.getLocalPort();
		c.completeSend();
		return c;
	}

	@AfterEach
	void stop() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	@Test
	void multiLineReplyGivesItsCodeAndAnotherCodeTheErrorState() throws Exception {
		// The 550 line comes in the same writes as the 250 reply, so readReply must stop at the
		// first line with a space after the code and leave the rest for the next call.
		Transfer c = connectTo("250-first\r\n250-sec|ond\r|\n250 last\r\n550 no such user\r\n", "");
		c.expectedCode = 250;
		c.sendString("EHLO x\r\n");
		c.readReply();
		assertEquals(250, c.replyCode);
		assertEquals("250-first\r\n250-second\r\n250 last", c.lastReply);
		// A code equal to expectedCode gives status 2; any other code gives 1.
		assertEquals(2, c.status);
		c.readReply();
		assertEquals(550, c.replyCode);
		assertEquals("550 no such user", c.lastReply);
		assertEquals(1, c.status);
		c.reset();
	}

	@Test
	void cramMd5ResponseToTheRfc2195Example() throws Exception {
		byte[] challenge = Encoding.toBytes("PDE4OTYuNjk3MTcwOTUyQHBvc3RvZmZpY2UucmVzdG9uLm1jaS5uZXQ+");
		byte[] response = new Transfer(null, null).computeDigest(challenge, "tim", "tanstaaftanstaaf");
		assertEquals("dGltIGI5MTNhNjAyYzdlZGE3YTQ5NWI0ZTZlNzMzNGQzODkw", Encoding.toText(response));
	}

	@Test
	void replyThatNeverComesEndsInTheTimeout() throws Exception {
		Transfer c = connectTo();
		c.setTimeout(1);
		c.sendString("NOOP\r\n");
		long start = System.nanoTime();
		ComponentException e = assertThrows(ComponentException.class, c::readReply);
		assertEquals(301, e.code);
		// With a 1 second timeout the failure has to come well inside 5 seconds.
		assertTrue(System.nanoTime() - start < 5_000_000_000L);
		c.reset();
	}
}
