package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import devices.C2nasPlatform;
import devices.HiRsaServer;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Software devices added from the web UI of a running monitor and polled by it
 * (SoftPoll) from the stand-ins in stubs/devices, on 127.0.0.1 on free ports. One monitor, its
 * devices added at once, serves both jobs (a poll every QueryInterval, 60 s at least). Reports
 * stay queued in ftpDir: the FTP agent the daily report needs has nothing listening.
 */
class SoftwareDevicesTest {

	@TempDir
	static Path dir;
	static Path run;
	static Monitor monitor;
	static HiRsaServer hirsa;
	static C2nasPlatform nas;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; port() gives the port chosen.
		hirsa = new HiRsaServer("127.0.0.1:0", dir.resolve("hirsa").toFile());
		// Two addresses, one per controller, become IP1 and IP2 of nas1; the files polled come in
		// pairs, p0_ and p1_.
		nas = new C2nasPlatform("127.0.0.1:0", "127.0.0.1:0", dir.resolve("c2nas").toFile());
		run = Files.createDirectories(dir.resolve("run"));
		// The monitor's JVM is given the keystore of nas as its trust store, so the HTTPS
		// connections to nas succeed.
		monitor = new Monitor(run, List.of("-Djavax.net.ssl.trustStore=" + nas.keyStore, "-Djavax.net.ssl.trustStorePassword=changeit"),
				"QueryInterval=60", "SiteId=SOFT1", "FTPhost=127.0.0.1", "FTPport=" + WebUiTest.freePort());
		add("rsa1", "127.0.0.1:" + hirsa.port(), "", "HiRSA");
		// Nothing listens on this port, so the summary shows rsadead as No Access.
		add("rsadead", "127.0.0.1:" + WebUiTest.freePort(), "", "HiRSA");
		add("nas1", "127.0.0.1:" + nas.port(0), "127.0.0.1:" + nas.port(1), "C2NAS");
	}

	@AfterAll
	static void stop() throws Exception {
		monitor.close();
		hirsa.stop();
		nas.stop();
	}

	private static void add(String name, String ip1, String ip2, String type) throws Exception {
		assertTrue(monitor.post("/CGI-ADD", "SUBMIT", "Add", "NAME", name, "LOCATION", "Lab", "SITE_ID", "SOFT1", "IP1", ip1,
				"IP2", ip2, "SERIAL", "", "NIC1", "", "NIC2", "", "SECURITYID", "", "FORM", "ADDSOFTWARE", "ENABLED", "enabled",
				"DEVTYPE", type).contains("Add Successful"));
	}

	/** waits up to seconds for done, failing with the monitor's log */
	private static void waitFor(int seconds, BooleanSupplier done) throws Exception {
		// Checks every 500 ms; fails only when a check after the deadline still finds done false.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean(); Thread.sleep(500))
			if (System.currentTimeMillis() > end)
				fail("timed out; log:\n" + monitor.log());
	}

	/** the queued reports CHA<kind>....<ext> */
	private static List<Path> reports(char kind, String ext) {
		// Until ftpDir exists, the IOException gives an empty list. ext is part of the regex and
		// matches() covers the whole name, so "C2NAS" does not match a .C2NASZIP0 file.
		try (Stream<Path> s = Files.list(run.resolve("ftpDir"))) {
			return s.filter(f -> f.getFileName().toString().matches("CHA" + kind + "\\w+\\." + ext)).collect(Collectors.toList());
		} catch (IOException e) {
			return List.of();
		}
	}

	/** the link to the device's display page on the summary page */
	private static String link(String name, String cgi) throws Exception {
		// The name is wrapped in > and < so that one device's name does not match inside a longer
		// one.
		for (String row : monitor.get("/CGI-SUMMARY").split("<tr"))
			if (row.contains(">" + name + "<")) {
				Matcher m = Pattern.compile(cgi + "\\?REF=\\d+").matcher(row);
				assertTrue(m.find(), row);
				return "/" + m.group();
			}
		return fail(name + " not on the summary");
	}

	@Test
	void hiRsaServerIsPolled() throws Exception {
		Path store = run.resolve("FileStore/127.0.0.1:" + hirsa.port());
		// The polls run every 60 s, so 240 s allows for several rounds.
		waitFor(240, () -> reports('I', "jarfaldvm").size() == 2);
		try (Stream<Path> prd = Files.list(store.resolve("PRD"))) {
			// The PRD folder must hold exactly one .jar and one .xml file.
			assertEquals(List.of("jar", "xml"), prd.map(f -> f.toString().replaceAll(".*\\.", "")).sorted().collect(Collectors.toList()));
		}
		assertTrue(Files.readString(run.resolve("ftpDir/Report.Store")).matches("(?s).*jarfaldvm,I,[1-9]\\d*,SOFT1,.*"));
		String detail = monitor.get(link("rsa1", "CGI-DEVSOFTDETAIL"));
		assertTrue(detail.contains(">HiCommand Device Manager<") && detail.contains("75010001")
				&& detail.contains("Storage subsystem reported a failure"), detail);
		assertTrue(monitor.get("/CGI-SUMMARY").matches("(?s).*>rsadead<.*No Access.*"));

		String fal = hirsa.addFal();
		// One new FAL set gives exactly one more report.
		waitFor(150, () -> reports('I', "jarfaldvm").size() == 3);
		assertTrue(Files.isRegularFile(store.resolve(fal).resolve("FAL_DVM_127.0.0.1_" + fal + ".xml")));

		// Counted just before the request so that only the report the request makes is awaited.
		int periodic = reports('P', "jarprddvm").size();
		monitor.post("/CGI-CALLHOMEHISTORY", "Cmd", "Request Report");
		waitFor(10, () -> reports('P', "jarprddvm").size() == periodic + 1);
		assertFalse(monitor.log().contains("THREAD FAILURE"));
	}

	@Test
	void hiC2nasIsPolled() throws Exception {
		Path store = run.resolve("FileStore/c2nas/C2N20240001");
		waitFor(240, () -> Stream.of("p0_hwstatus.xml", "p1_hwstatus.xml", "p0_event.xml", "p1_event.xml",
				"eventHistory.xml").allMatch(f -> Files.exists(store.resolve(f))));
		String page = link("nas1", "CGI-C2NAS");
		String shown = monitor.get(page);
		assertTrue(shown.contains("node1") && shown.contains("Not installed") && shown.contains("Controller node0 started"), shown);

		// The ref is the number after "=" in the display link; both start boxes ask for the logs
		// of both controllers.
		monitor.post("/CGI-C2NAS", "ref", page.replaceAll(".*=", ""), "start0", "on", "start1", "on", "cmd", "Transfer");
		waitFor(60, () -> reports('I', "C2NASZIP0").size() == 1 && reports('I', "C2NASZIP1").size() == 1);
		for (int c = 0; c < 2; c++)
			try (InputStream in = new GZIPInputStream(Files.newInputStream(store.resolve("log" + c + "zip.tar.gz")))) {
				assertTrue(new String(in.readAllBytes()).contains("node" + c + " log collected"));
			}

		nas.event(0, "Error", "Disk HDD0 failed");
		waitFor(150, () -> reports('I', "C2NAS").size() == 1);
		assertTrue(Files.readString(reports('I', "C2NAS").get(0)).contains("Disk HDD0 failed"));
		assertTrue(Files.readString(store.resolve("eventHistory.xml")).contains("<Severity>Error</Severity>"));
	}
}
