package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.auth.LoginAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import teltetix.SmtpTestServer;

/**
 * Call home, each job through the monitor run as a user starts it: agents made by
 * configuration lines, reports made by the monitor itself ("Request Report" on the history page, or
 * the daily report), received by servers on 127.0.0.1 and by the modem stand-in.
 */
class CallHomeJobsTest {

	@TempDir
	Path dir;

	/**
	 * Every monitor in this class starts with these lines; config appends the test's own lines
	 * after them.
	 */
	static final String[] BASE = { "SiteId=SITE12", "IncludeLoopback=yes", "DefaultIFace=lo:127.0.0.1",
			"InactiveTransport=yes", "DebugFlags=2" };

	static String[] config(String... lines) {
		return Stream.concat(Stream.of(BASE), Stream.of(lines)).toArray(String[]::new);
	}

	/** the daily htdf_cfg record: 'F' patched to the agent's marker at 19, its destination at 112 */
	static void assertHtdfCfg(byte[] record, char marker, String destination) {
		// Fixed layout: 154 bytes, the site id in the first 7 bytes with a trailing space, one
		// marker character at offset 19, and a 30-byte destination at 112 whose padding trim
		// removes.
		assertEquals(154, record.length);
		assertEquals("SITE12 ", new String(record, 0, 7));
		assertEquals(marker, (char) record[19]);
		assertEquals(destination, new String(record, 112, 30).trim());
	}

	// ---- servers

	/** Apache FtpServer on 127.0.0.1, user hitrack with the password, writing into home */
	static FtpServer ftp(Path home, String password, int[] port) throws Exception {
		FtpServerFactory server = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		// Passive ports "0" lets the server pick any free data port, so parallel runs do not
		// collide.
		data.setPassivePorts("0");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		server.addListener("default", listener.createListener());
		ftpUser(server.getUserManager(), home, password);
		FtpServer ftp = server.createServer();
		ftp.start();
		// Read back only after start, because with port 0 the real port is known once the listener
		// is bound.
		port[0] = server.getListener("default").getPort();
		return ftp;
	}

	static void ftpUser(UserManager users, Path home, String password) throws Exception {
		BaseUser user = new BaseUser();
		user.setName("hitrack");
		user.setPassword(password);
		user.setHomeDirectory(home.toString());
		// Without WritePermission the APPE upload would be refused.
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		users.save(user);
	}

	static byte[] onlyFile(Path folder, String prefix) throws Exception {
		try (Stream<Path> s = Files.list(folder)) {
			// Uploaded names carry a suffix after the prefix, so the prefix selects them. The
			// assertion message lists every match when there is not exactly one.
			List<Path> files = s.filter(f -> f.getFileName().toString().startsWith(prefix)).toList();
			assertEquals(1, files.size(), files.toString());
			return Files.readAllBytes(files.get(0));
		}
	}

	/** the entries of a zip: name -> bytes */
	static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		Map<String, byte[]> entries = new ConcurrentHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// readAllBytes reads to the end of the current entry only, so each entry is read
			// before getNextEntry moves on.
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
				entries.put(e.getName(), in.readAllBytes());
		}
		return entries;
	}

	// ---- the jobs

	@Test
	void ftpAppendsTheReportInBinaryInActiveMode() throws Exception {
		Path home = Files.createDirectories(dir.resolve("ftp"));
		int[] port = new int[1];
		FtpServer ftp = ftp(home, "pw", port);
		// Setting ActivePortStart and ActivePortEnd to this one port pins the data port, so the
		// PORT arguments can be asserted.
		int active = WebUiTest.freePort();
		try (Monitor m = new Monitor(Files.createDirectories(dir.resolve("mon")), List.of(), config("FTPport=" + port[0],
				"FTPuserName=hitrack", "FTPpassword=pw", "FTPpassive=no", "ActivePortStart=" + active,
				"ActivePortEnd=" + active, "FTPhost=127.0.0.1"))) {
			m.post("/CGI-CALLHOMEHISTORY", "cmd", "Request Report");
			String log = m.awaitLog("[SEND OK] File Transfer Successful", 60);
			assertTrue(log.contains("TYPE I") && log.contains("APPE htdf_cfg.SITE12_"), log);
			// The last two PORT numbers are the port's high and low byte, e.g. 50000 gives 195,80.
			assertTrue(log.contains("PORT 127,0,0,1," + active / 256 + "," + active % 256), log);
			assertHtdfCfg(onlyFile(home, "htdf_cfg.SITE12_"), 'F', "127.0.0.1");
		} finally {
			ftp.stop();
		}
	}

	@Test
	void httpsPutsTheReportAndRefusesACertificateNotMatchingHttpsCertRE() throws Exception {
		Path keys = dir.resolve("server.p12");
		// A self-signed RSA key valid for 2 days. Its subject is the CN that only the second
		// agent's HttpsCertRE accepts.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=callhome.vendor.example",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit")
				.inheritIO().start();
		assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys.toFile())) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// No trust managers are given because the server only presents its own key and asks the
		// client for none.
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		Map<String, byte[]> put = new ConcurrentHashMap<>();
		https.createContext("/", x -> {
			// The map key joins method, path and Authorization header, so one entry records all
			// three for the assertions.
			put.put(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " "
					+ x.getRequestHeaders().getFirst("Authorization"), x.getRequestBody().readAllBytes());
			// Length -1 sends 201 with no response body.
			x.sendResponseHeaders(201, -1);
			x.close();
		});
		https.start();
		// two agents: the first refuses the server's certificate, the second takes the default HttpsCertRE
		try (Monitor m = new Monitor(dir, List.of(), config("FTPuserName=hitrack", "FTPpassword=pw",
				"HttpsPort=" + https.getAddress().getPort(), "HttpsCertRE=^CN=other$", "HttpsHost=127.0.0.1",
				"HttpsCertRE=^CN=callhome\\S*vendor.example$", "HttpsHost=127.0.0.1"))) {
			m.post("/CGI-CALLHOMEHISTORY", "cmd", "Request Report");
			String log = m.awaitLog("[SEND OK] File Transfer Successful", 60);
			// Agents are tried in configuration order: the refused one fails and logs first, then
			// the second sends.
			assertTrue(log.indexOf("[SEND FAIL] Failed to Upload file") < log.indexOf("[SEND OK]"), log);
			assertTrue(log.contains("Server certificate rejected"), log);
			// Exactly one PUT arrives, because the agent that rejects the certificate never sends
			// its body.
			assertEquals(1, put.size(), put.keySet().toString());
			String request = put.keySet().iterator().next();
			assertTrue(request.matches("PUT /hitrack/htdf_cfg\\.SITE12_\\S+ Basic aGl0cmFjazpwdw=="), request);
			assertHtdfCfg(put.get(request), 'H', "127.0.0.1");
		} finally {
			https.stop(0);
		}
	}

	@Test
	void smtpMailsTheZippedReportsLoggedOnAsARemoteUser() throws Exception {
		// a DF array where nothing answers: its first poll, at the next minute, makes an incident report
		Files.writeString(dir.resolve("in.csv"), "dfgone,Lab,,SITE12,127.0.12.11,,,df600,-any-,,,,\n");
		// The import has to exit 0 before the monitor starts, so the array is known at its first
		// scan.
		assertEquals(0, Monitor.start(dir, List.of(), "import", "in.csv").waitFor());
		// started early in a minute, the requested report goes out before that poll
		int second = LocalTime.now().getSecond();
		// Past second 40 this sleeps into the next minute, e.g. at second 45 for 16 s, landing at
		// second 1.
		if (second > 40)
			Thread.sleep((61 - second) * 1000L);
		// The login handler accepts any user name with password "secret", the password of the
		// remote user made below.
		try (SmtpTestServer smtp = new SmtpTestServer(new LoginAuthenticationHandlerFactory((user, password, c) -> {
			if (!password.equals("secret"))
				throw new LoginFailedException();
		})); Monitor m = new Monitor(dir, List.of(), config("QueryInterval=60", "NotifyCommError=yes",
				"SmtpPort=" + smtp.port(), "SmtpUserId=mailer",
				"SmtpSource=monitor@site12.example", "SmtpDestination=center@vendor.example", "SmtpHost=127.0.0.1"))) {
			// the remote user, made on the user management page as a user does
			m.post("/CGI-USERMANAGE", "typelist", "6");
			m.post("/CGI-USERMANAGE", "newUser", "mailer");
			m.post("/CGI-USERMANAGE", "User Name", "hitrack", "Password", "secret", "Password_confirm", "secret", "Type", "0");
			m.post("/CGI-CALLHOMEHISTORY", "cmd", "Request Report");
			SmtpTestServer.Received mail = smtp.last(60);
			// The SMTP logon uses the User Name stored for the remote user "mailer" named by
			// SmtpUserId, not that id itself.
			assertEquals("hitrack", mail.user());
			assertEquals(List.of("center@vendor.example"), mail.to());
			assertEquals("HTM SITE12: Daily Report", mail.message().getSubject());
			jakarta.mail.Multipart parts = (jakarta.mail.Multipart) mail.message().getContent();
			assertEquals("dfmon.zip", parts.getBodyPart(1).getFileName());
			Map<String, byte[]> zip = unzip(parts.getBodyPart(1).getInputStream().readAllBytes());
			assertEquals(5, zip.size(), zip.keySet().toString());    // the record and the array's four pages
			String name = zip.keySet().stream().filter(n -> n.startsWith("htdf_cfg")).findFirst().orElseThrow();
			assertTrue(name.matches("htdf_cfg\\.SITE12_\\S+\\.SITE12"), name);
			// For mail the destination field holds host and port.
			assertHtdfCfg(zip.get(name), 'M', "127.0.0.1:" + smtp.port());
			m.awaitLog("[Send Successful] ZipFile sent to Hi-Track", 10);
			// The loop waits up to 150 s until last(1) returns a different message than the
			// report, which should be the incident mail.
			for (int i = 0; i < 150 && smtp.last(1) == mail; i++)
				Thread.sleep(1000);
			assertEquals("HTM SITE12: Incident", smtp.last(1).message().getSubject());
		}
	}

	@Test
	void dialUpSendsTheZippedReportsToTheModem() throws Exception {
		Path modem = dir.resolve("ttyModem"), line = dir.resolve("ttyLine");
		// socat joins two ptys: the monitor opens ttyModem and the answering side reads ttyLine.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + modem, "pty,raw,echo=0,link=" + line)
				.inheritIO().start();
		Path received = Files.createDirectories(dir.resolve("modem"));
		try {
			// The link appears only once socat is running, so this waits for it for up to 5 s.
			for (int i = 0; i < 50 && !Files.exists(line); i++)
				Thread.sleep(100);
			Thread host = new Thread(() -> {
				try {
					devices.Modem.main(new String[] { line.toString(), received.toString() });
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			host.setDaemon(true);
			host.start();
			// The pty path is handed to the monitor's JVM as a comm port so DialUpComPort can open
			// it.
			try (Monitor m = new Monitor(Files.createDirectories(dir.resolve("mon")), List.of("-Djavax.comm.ports=" + modem),
					config("DialUpComPort=" + modem, "DialUpInit=ATZ", "DialUpNumber=ATDT5551234"))) {
				m.post("/CGI-CALLHOMEHISTORY", "cmd", "Request Report");
				m.awaitLog("[Send Successful] ZipFile sent to Hi-Track", 90);
				// The first five lines of modem.log record the init and dial strings in the order
				// sent, then the call header.
				assertEquals(List.of("command ATZ", "command ATDT5551234", "call type 9a", "new data 33", "site id SITE12"),
						Files.readAllLines(received.resolve("modem.log")).subList(0, 5));
				Map<String, byte[]> zip = unzip(Files.readAllBytes(received.resolve("dfmon.zip")));
				assertEquals(1, zip.size());
				// For dial-up the destination field holds the dial string.
				assertHtdfCfg(zip.values().iterator().next(), 'D', "ATDT5551234");
			}
		} finally {
			socat.destroy();
		}
	}

	@Test
	void dailyReportAtDailyCallBackupAndMaintenance() throws Exception {
		Path home = Files.createDirectories(dir.resolve("ftp"));
		int[] port = new int[1];
		FtpServer ftp = ftp(home, "pw", port);
		Path mon = Files.createDirectories(dir.resolve("mon"));
		// old files maintenance removes: a temporary file, a log file and a call-home history entry
		FileTime old = FileTime.fromMillis(System.currentTimeMillis() - 40 * 86400000L);
		Files.setLastModifiedTime(Files.writeString(mon.resolve("ipw1.tmp"), "x"), old);
		Files.setLastModifiedTime(Files.writeString(mon.resolve("HiTrack20200101.log"), "x"), old);
		Files.createDirectories(mon.resolve("ftpDir"));
		// One history entry carries a fixed timestamp so its removal can be checked in the
		// rewritten logFile.
		Files.writeString(mon.resolve("ftpDir/logFile"), "<!-- history -->\n<ACTION date=\"2020/01/01\" "
				+ "time=\"00:00:00\" timestamp=\"1577836800000\">\n<Code>SEND OK</Code>\n</ACTION>\n");
		// df1 not monitored; df2 monitored, its page data not yet in memory (nothing answers its polls)
		Files.writeString(mon.resolve("in.csv"), "df1,Lab,,SITE12,127.0.12.9,,,NMdf800,-any-,,,,\n"
				+ "df2,Lab,,SITE12,127.0.12.10,,,df800,-any-,,,,\n");
		assertEquals(0, Monitor.start(mon, List.of(), "import", "in.csv").waitFor());
		LocalTime now = LocalTime.now();
		// DailyCall counts minutes since midnight and is set to the next minute, capped at 1439
		// (23:59). For example, 14:05 gives 846.
		int dailyCall = Math.min(now.getHour() * 60 + now.getMinute() + 1, 1439);
		try (Monitor m = new Monitor(mon, List.of(), config("QueryInterval=60", "DailyCall=" + dailyCall,
				"BackupRewrite=1", "FTPport=" + port[0], "FTPuserName=hitrack", "FTPpassword=pw", "FTPhost=127.0.0.1"))) {
			String log = m.awaitLog("Deleted old entries from Call-Home logFile", 30);
			assertFalse(Files.exists(mon.resolve("ipw1.tmp")) || Files.exists(mon.resolve("HiTrack20200101.log")), log);
			String history = Files.readString(mon.resolve("ftpDir/logFile"));
			assertFalse(history.contains("1577836800000"), history);
			assertTrue(history.contains("1 Entries older than"), history);
			m.awaitLog("Daily Report Complete", 200);
			log = m.awaitLog("to htdf_cfg.SITE12_", 60);
			// A device not monitored is listed as Not Reported rather than skipped.
			assertTrue(log.matches("(?s).*Device: df1/Lab/127.0.12.9 \\[\\d+\\] Not Reported.*"), log);
			// df2's four page files are sent even though none of its polls was answered.
			for (String page : List.of("30", "33", "3A", "3E"))
				onlyFile(home, "htdf8mp" + page + ".SITE12_");
			assertHtdfCfg(onlyFile(home, "htdf_cfg.SITE12_"), 'F', "127.0.0.1");
			// The exported model names are rewritten, and df1 keeps its NM prefix.
			assertEquals("df1,Lab,,SITE12,127.0.12.9,,,NMAMS/SMS,-any-,,,,\ndf2,Lab,,SITE12,127.0.12.10,,,AMS/SMS,-any-,,,,",
					Files.readString(mon.resolve("devices.export")).trim());
		} finally {
			ftp.stop();
		}
	}

	@Test
	void inactivityTimeoutEndsTheMonitor() throws Exception {
		// DataOutputStream writes the fields big-endian in this order: int, two chars, three
		// longs. Both timestamps lie 3 days back, past the one-day InactiveTimeout.
		try (DataOutputStream store = new DataOutputStream(new FileOutputStream(dir.resolve("DFFILE.STORE").toFile()))) {
			long created = System.currentTimeMillis() - 3 * 86400000L;
			store.writeInt(1);
			store.writeChar('2');
			store.writeChar('D');
			store.writeLong(created);
			store.writeLong(created);
			store.writeLong(0);
		}
		Files.write(dir.resolve("HitDFmon.config"), List.of("HTMLservicePort=" + WebUiTest.freePort(),
				"InactiveTimeout=1", "InactiveSleep=1"));
		Process p = Monitor.start(dir, List.of());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// The inactivity timeout ends the process with exit value 1.
		assertEquals(1, p.exitValue());
		String log = Files.readString(dir.resolve("out.txt"));
		assertTrue(log.contains("Fatal Error"), log);
		try (Stream<Path> s = Files.list(dir)) {
			log = Files.readString(s.filter(f -> f.toString().endsWith(".log")).findFirst().orElseThrow());
		}
		assertTrue(log.contains("INACTIVITY TIMEOUT AFTER 1 DAYS"), log);
	}

	@Test
	void historyListsAgentsQueueAndHistoryAndStopsAndStartsTransport() throws Exception {
		// A free port with nothing listening, so every FTP connect fails.
		int closed = WebUiTest.freePort();
		try (Monitor m = new Monitor(dir, List.of(), config("CallHomeRetry=30", "FTPport=" + closed,
				"FTPuserName=hitrack", "FTPpassword=pw", "FTPhost=127.0.0.1"))) {
			m.post("/CGI-CALLHOMEHISTORY", "cmd", "Request Report");
			m.awaitLog("[CONNECT FAIL]", 30);
			String page = m.get("/CGI-CALLHOMEHISTORY");
			assertTrue(page.contains("<td>FTP</td><td>127.0.0.1:" + closed + "/hitrack</td><td>yes</td>"), page);
			assertTrue(page.contains("Periodic Files (Daily Reports)") && page.contains("Hi-Track</td>"), page);
			assertTrue(page.contains("<td>CONNECT FAIL</td><td>failed to log on to FTP server</td>"), page);
			assertTrue(page.contains("Sleeping for 30 seconds, before attempt 2 of 10"), page);
			page = m.post("/CGI-CALLHOMEHISTORY", "cmd", "Stop Transport Activity");
			assertTrue(page.contains("value=\"Start Transport Activity\""), page);
			page = m.post("/CGI-CALLHOMEHISTORY", "cmd", "Start Transport Activity");
			assertTrue(page.contains("value=\"Stop Transport Activity\""), page);
			String log = m.awaitLog("Call Home Activity Stop Requested", 10);
			// Split length minus one counts the "Starting" lines: three are expected by the time
			// the stop is logged.
			assertEquals(3, log.split("\\[CHA \\] 02105 Starting").length - 1, log);
		}
	}

	@Test
	void wrongFtpPasswordIsLoggedAndRetriedThenTheRefusedMailerIsLoggedAndTheReportStillSent() throws Exception {
		Path home = Files.createDirectories(dir.resolve("ftp"));
		int[] port = new int[1];
		FtpServer ftp = ftp(home, "pw", port);
		try (Monitor m = new Monitor(Files.createDirectories(dir.resolve("mon")), List.of(), config("CallHomeRetry=30",
				"CallHomeCount=2", "MailUser_Destination=127.0.0.1:25", "MailUser_UserList=ops@site12.example",
				"FTPport=" + port[0], "FTPuserName=hitrack", "FTPpassword=wrong", "FTPhost=127.0.0.1"))) {
			m.post("/CGI-CALLHOMEHISTORY", "cmd", "Request Report");
			// both rounds, CallHomeRetry apart, fail: the Transport History mail stops at the licence check, logged
			String log = m.awaitLog("teltetix component 42 is not licensed", 90);
			assertTrue(log.contains("530 Authentication failed"), log);
			List<LocalTime> fails = log.lines().filter(l -> l.contains("[CONNECT FAIL]"))
					.map(l -> LocalTime.parse(l.substring(0, 12))).toList();
			assertEquals(2, fails.size(), log);
			// The second failed round starts at least CallHomeRetry (30 s) after the first.
			assertTrue(fails.get(0).plusSeconds(30).compareTo(fails.get(1)) <= 0, fails.toString());
			// the call-home thread is restarted (once the stack trace is logged: up to a minute) and,
			// the password now right, sends the report
			ftpUser(((DefaultFtpServer) ftp).getServerContext().getUserManager(), home, "wrong");
			log = m.awaitLog("[SEND OK] File Transfer Successful", 120);
			assertTrue(log.contains("Restarting Failed Thread"), log);
			assertHtdfCfg(onlyFile(home, "htdf_cfg.SITE12_"), 'F', "127.0.0.1");
		} finally {
			ftp.stop();
		}
	}
}
