package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line jobs: each runs HitDFmon.main in its own JVM, as a user starts it,
 * in a temporary working folder (the monitor calls System.exit and starts threads).
 */
class HitDFmonJobsTest {

	@TempDir
	Path dir;

	/** a DF array with a quoted field, switches with a community and an SNMPv3 user, a HiRSA server,
	 *  an unknown model with no address (ignored) and a line too short to be a device (skipped) */
	static final String CSV = """
			df1,"Lab, Room 1",,SITE1,127.0.5.1,127.0.5.2,,df800,-any-,-any-,,,
			sw1,Rack 2,SER9,SITE1,127.0.5.3,,,Brocade,-any-,,,,public
			sw2,Rack 2,SER8,SITE1,127.0.5.4,,,NetApp,-any-,,snmpuser,authpass12,
			rsa1,Rack 3,,SITE1,127.0.5.5,,,hirsa,-any-,,,,
			tape9,Rack 4,,SITE1,,,,robot,,,,,
			only,three,columns
			""";

	// ---- running HitDFmon.main in a JVM of its own

	private Process start(String... args) throws Exception {
		// HitDFmon.main runs in a JVM of its own in the working folder; what it prints lands in
		// out.txt.
		return WebUiTest.java(dir, args);
	}

	/** runs to its end: exit code, then what it printed */
	private String run(int exit, String... args) throws Exception {
		Process p = start(args);
		// The 60 s bound makes a hung job fail instead of blocking the build.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "ended");
		String out = Files.readString(dir.resolve("out.txt"));
		// The printed output is the failure message, so a wrong exit code shows why.
		assertEquals(exit, p.exitValue(), out);
		return out;
	}

	/** starts the monitor, waits until GET /CGI-LOGON answers, stops it: the page */
	private String serve(int port, String... args) throws Exception {
		Process p = start(args);
		try {
			long end = System.currentTimeMillis() + 60000;
			while (true) {
				// A monitor that has already exited fails at once with its output, instead of
				// after the full minute.
				assertTrue(p.isAlive(), () -> "monitor ended: " + read("out.txt"));
				try {
					HttpURLConnection c = (HttpURLConnection)
							new URL("http://127.0.0.1:" + port + "/CGI-LOGON").openConnection();
					try (InputStream in = c.getInputStream()) {
						return new String(in.readAllBytes());
					}
				} catch (IOException notYet) {
					assertTrue(System.currentTimeMillis() < end, "web port never answered");
					Thread.sleep(300);
				}
			}
		} finally {
			// Waiting for the JVM to end keeps it from writing into the folder during the next
			// step or the cleanup.
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
		}
	}

	private int config(String name, String... lines) throws IOException {
		int port;
		// Port 0 asks for any free loopback port. The socket is closed again so that the monitor
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		// HTMLservicePort comes first, followed by the caller's lines.
		Files.write(dir.resolve(name), Stream.concat(Stream.of("HTMLservicePort=" + port),
				Stream.of(lines)).collect(Collectors.toList()));
		return port;
	}

	private String read(String name) {
		try {
			return Files.readString(dir.resolve(name));
		} catch (IOException e) {
			// A missing file reads as empty, so the assertion message built from it never throws.
			return "";
		}
	}

	/** the day's log, HiTrack<yyyymmdd>.log */
	private String log() throws IOException {
		try (Stream<Path> s = Files.list(dir)) {
			// Only a name of HiTrack plus eight digits and .log matches, which is the day's log.
			Path log = s.filter(f -> f.getFileName().toString().matches("HiTrack\\d{8}\\.log"))
					.findFirst().orElseThrow();
			return Files.readString(log);
		}
	}

	private void importCsv() throws Exception {
		Files.writeString(dir.resolve("in.csv"), CSV);
		run(0, "import", "in.csv");
	}

	// ---- the jobs

	@Test
	void runsTheMonitorWithANamedConfig() throws Exception {
		int port = config("site.config");
		String page = serve(port, "site.config");
		assertTrue(page.contains("pword"), page);
		String log = log();
		assertTrue(log.contains("PollControl Thread Starting"), log);
		// The monitor writes its defaults back into the named config, DailyCall among them.
		assertTrue(read("site.config").contains("DailyCall"));
		assertTrue(new File(dir.toFile(), "DFFILE.STORE").length() > 0);
		assertTrue(new File(dir.toFile(), "object.dat28").length() > 0);
	}

	@Test
	void printsTheUsage() throws Exception {
		String out = run(0, "?");
		assertTrue(out.contains("Hi-Track DF Monitor V4.0\nUsage:-"), out);
		assertTrue(out.contains("idle (configurationFile)"), out);
	}

	@Test
	void idleServesTheWebWithoutPolling() throws Exception {
		int port = config("idle.config");
		assertTrue(serve(port, "idle", "idle.config").contains("pword"));
		String log = log();
		assertTrue(log.contains("Starting other threads"), log);
		assertFalse(log.contains("PollControl"), log);
	}

	@Test
	void importsDevices() throws Exception {
		// Import with no file name is fatal and exits with 1.
		String out = run(1, "import");
		assertTrue(out.contains("Fatal Error"), out);
		assertTrue(log().contains("COMMA-DELIMITED-FILE MUST BE SPECIFIED"));
		importCsv();
		// With no config present, the first start creates HitDFmon.config with the defaults, web
		// port 6696 among them.
		String config = read("HitDFmon.config");    // made at first start, as with no config
		assertTrue(config.contains("HTMLservicePort = 6696") && config.contains("DailyCall"), config);
		assertTrue(log().contains("Ignoring: tape9"));
		run(0, "export", "out.csv");
		// On export, df800 becomes AMS/SMS, the quoted field stays quoted, sw2's user moves to the
		// last column without its password, and tape9 and the short line are absent.
		assertEquals(List.of(
				"df1,\"Lab, Room 1\",,SITE1,127.0.5.1,127.0.5.2,,AMS/SMS,-any-,-any-,,,",
				"sw1,Rack 2,SER9,SITE1,127.0.5.3,,,Brocade,-any-,,,,public",
				"sw2,Rack 2,SER8,SITE1,127.0.5.4,,,NetApp,-any-,,,,snmpuser",
				"rsa1,Rack 3,,SITE1,127.0.5.5,,,hirsa,-any-,,,,"),
				Files.readAllLines(dir.resolve("out.csv")));
		// a file that cannot be opened leaves the devices as they were
		run(0, "import", "nosuch.csv");
		run(0, "export", "again.csv");
		assertEquals(Files.readAllLines(dir.resolve("out.csv")), Files.readAllLines(dir.resolve("again.csv")));
	}

	@Test
	void exportsAndBacksUpDevices() throws Exception {
		importCsv();
		// With BackupRewrite=0 the idle monitor is expected to write devices.export; the loop
		// allows 600 × 100 ms = 60 s for it.
		config("HitDFmon.config", "BackupRewrite=0");
		Process p = start("idle");
		for (int i = 0; i < 600 && !Files.exists(dir.resolve("devices.export")); i++)
			Thread.sleep(100);
		p.destroy();
		p.waitFor(30, TimeUnit.SECONDS);
		run(0, "export", "out.csv");
		List<String> out = Files.readAllLines(dir.resolve("out.csv"));
		assertEquals(4, out.size());
		// The backup must equal an export line for line.
		assertEquals(out, Files.readAllLines(dir.resolve("devices.export")));
	}

	@Test
	void secureIdLogsTheLogonUsersMasked() throws Exception {
		importCsv();
		int port = config("HitDFmon.config", "FeatureSet=secureid");
		// The page itself is not checked; serve only waits until the monitor is up and has logged.
		serve(port, "secureid");
		String log = log();
		assertTrue(log.contains("Administrator=*****") && log.contains("Monitor=*****"), log);
		assertTrue(log.contains("snmpuser=snmpuser/*****"), log);
		assertFalse(log.contains("authpass12"), log);
	}

	@Test
	void showsStorage() throws Exception {
		importCsv();
		// Output and log are joined because a line may appear in either.
		String shown = run(0, "showstorage") + log();
		assertTrue(shown.contains("Device DF: df1"), shown);
		assertTrue(shown.contains("Device Fibre: sw1"), shown);
		assertTrue(shown.contains("Device Fibre: sw2"), shown);
		assertTrue(shown.contains("No showStorage() for: rsa1"), shown);
	}
}
