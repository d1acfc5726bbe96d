package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command interface of the running monitor, over a socket. */
class CmdInterfaceTest {

	@TempDir
	static Path dir;
	static Process monitor;
	static int web, port;

	@BeforeAll
	static void start() throws Exception {
		web = WebUiTest.freePort();
		port = WebUiTest.freePort();
		// a blank line in the report store is passed over
		Files.createDirectories(dir.resolve("ftpDir"));
		Files.writeString(dir.resolve("ftpDir").resolve("Report.Store"), "\n");
		monitor = WebUiTest.start(dir, web, "CmdIfacePort = " + port + "\n");
	}

	@AfterAll
	static void stop() throws Exception {
		monitor.destroy();
		monitor.waitFor(20, TimeUnit.SECONDS);
	}

	/** One connection: each line sent and its reply read, a list up to its count line. */
	static List<String> session(String... lines) throws Exception {
		List<String> replies = new ArrayList<>();
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			for (String line : lines) {
				out.write((line + "\r\n").getBytes());
				String reply;
				do
					replies.add(reply = in.readLine());
				while (line.equals("list") && !reply.endsWith(" device(s)"));
			}
		}
		return replies;
	}

	@Test
	void addListModifyDeleteOverASocket() throws Exception {
		assertEquals(List.of("", "", "",
				"type=storage ip1=127.0.13.5 Name=df9 Location='Lab 2' Serial_Nr= Site_ID=SITE1 Status_Detail='New Entry'",
				"type=switch ip1=127.0.13.6 Name=sw9 Location='Rack 9, O\\'Neil row' Serial_Nr=SER9 Site_ID=NOT_SET Status_Detail='New Entry'",
				"2 device(s)", "", "501 command 'frobnicate' not recognised"),
				session("add type=storage ip1=127.0.13.5 name=df9 location='Lab 2' siteid=SITE1",
						"add type=switch ip1=127.0.13.6 name=sw9 serial=SER9",
						"modify ip1=127.0.13.6 location='Rack 9, O\\'Neil row'", "list",
						"delete ip1=127.0.13.5", "frobnicate now"));
		String summary = WebUiTest.http(web, false, "GET", "/CGI-SUMMARY", WebUiTest.logon(web, "Administrator", "changeme"), null);
		assertTrue(summary.contains("<td>sw9</td><td>Rack 9, O'Neil row</td>"), summary);
		assertFalse(summary.contains("df9"), summary);
		// it listens on the loopback address only
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", port).close());
	}

	/** A command refused (no or unknown type, unknown address) answers an empty line and changes nothing. */
	@Test
	void refusedCommandsChangeNothingAndTheSessionGoesOn() throws Exception {
		List<String> replies = session("list", "add ip1=127.0.13.8", "add type=router ip1=127.0.13.8",
				"delete ip1=127.0.13.99", "modify ip1=127.0.13.99 name=x", "list");
		int n = replies.size() / 2;
		assertEquals(List.of("", "", "", ""), replies.subList(n - 2, n + 2));
		assertEquals(replies.subList(0, n - 2), replies.subList(n + 2, replies.size()));
	}
}
