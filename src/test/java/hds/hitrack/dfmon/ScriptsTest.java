package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;
import org.snmp4j.smi.OID;

import devices.TelnetSwitch;
import teltetix.SnmpTableAgent;
import teltetix.Snmpmgr;
import teltetix.SnmpmgrTestFactory;

/**
 * An expect script run over telnet to a switch (the stand-in devices.TelnetSwitch) from the
 * running monitor's web UI; then, in this JVM behind the licence check, the error script of a
 * failed SNMP poll and the time limit of a script.
 */
class ScriptsTest {

	static final String SCRIPT = """
			<script name="showSystem" startState="login">
			  <deviceType>mcdata</deviceType>
			  <runWhen>ondemand error</runWhen>
			  <state name="login"><prompt nextState="password">login:*<response>admin</response></prompt></state>
			  <state name="password"><prompt nextState="command">password:*<response>secret</response></prompt></state>
			  <state name="command"><prompt nextState="logout">Switch>*<response file="yes">show system</response></prompt></state>
			  <state name="logout"><prompt nextState="terminate">Switch>*<response>exit</response></prompt></state>
			</script>
			""";

	@Test
	void scriptRunFromTheWebIsIndexedAndShown(@TempDir Path run) throws Exception {
		try (TelnetSwitch telnet = new TelnetSwitch("127.0.0.1:0", false)) {
			Files.createDirectory(run.resolve("script"));
			Files.writeString(run.resolve("script/showSystem.script"), SCRIPT);
			Files.writeString(run.resolve("in.csv"),
					"mcd1,Rack 7,SER77,SITE1,127.0.0.1:" + telnet.port() + ",,,McData,-any-,,,,public\n");
			assertTrue(WebUiTest.java(run, "import", "in.csv").waitFor(60, TimeUnit.SECONDS));
			int port = WebUiTest.freePort();
			Process monitor = WebUiTest.start(run, port, "");
			try {
				String cookie = WebUiTest.logon(port, "Administrator", "changeme");
				Matcher ref = Pattern.compile("CGI-MCDDISPLAY\\?REF=(\\d+)")
						.matcher(WebUiTest.http(port, false, "GET", "/CGI-SUMMARY", cookie, null));
				assertTrue(ref.find());
				WebUiTest.http(port, false, "POST", "/CGI-RUNSCRIPT", cookie, Map.of("ref", ref.group(1), "cmd", "showSystem"));
				String index = WebUiTest.http(port, false, "GET", "/CGI-SCRIPTINDEX", cookie, null);
				Matcher out = Pattern.compile("CGI-SCRIPTOUT\\?REF=(SOUT\\d+\\.scout)\">1</a></td><td>mcd1</td>").matcher(index);
				assertTrue(out.find(), index);
				assertTrue(index.contains("<td>showSystem</td><td>Demand</td><td>Success</td>"), index);
				assertTrue(Files.readString(run.resolve("script").resolve(out.group(1))).contains("Firmware: 09.01.00"));
				assertTrue(WebUiTest.http(port, false, "GET", "/CGI-SCRIPTOUT?REF=" + out.group(1), cookie, null)
						.contains("Firmware: 09.01.00"));
				// a second run; the index's form, one entry a page, then its Next button
				WebUiTest.http(port, false, "POST", "/CGI-RUNSCRIPT", cookie, Map.of("ref", ref.group(1), "cmd", "showSystem"));
				for (int i = 0; !index.contains("\">2</a></td><td>mcd1</td>") && i < 40; i++, Thread.sleep(500))
					index = WebUiTest.http(port, false, "GET", "/CGI-SCRIPTINDEX", cookie, null);
				assertTrue(index.contains("<form method=\"POST\" action=\"/CGI-SCRIPTINDEX\">"), index);
				String page = WebUiTest.http(port, false, "POST", "/CGI-SCRIPTINDEX", cookie,
						WebUiTest.form(index, "maxpage", "1", "submit", "Next"));
				assertTrue(page.contains("\">2</a></td><td>mcd1</td>") && !page.contains("\">1</a></td>"), page);
				assertTrue(page.contains("name=\"maxpage\" value=\"1\""), page);
			} finally {
				monitor.destroy();
				monitor.waitFor(20, TimeUnit.SECONDS);
			}
		}
	}

	// ---- in this JVM, behind the licence check

	@TempDir
	static Path dir;

	@BeforeAll
	static void monitorInThisJvm() throws Exception {
		Files.createDirectories(dir.resolve("script"));
		Files.writeString(dir.resolve("script/showSystem.script"), SCRIPT);
		Files.writeString(dir.resolve("HitDFmon.config"), String.join("\n",
				"DFFileStore=" + dir.resolve("DFFILE.STORE"), "DFTempStore=" + dir.resolve("devices.export"),
				"SecretStore=" + dir.resolve("object.dat28"), "FTPdirectory=" + dir,
				"LogNameTemplate=" + dir.resolve("HiTrack"), "scriptDirectory=" + dir.resolve("script"),
				"SNMPpollPort=0", "NotifyCommError=yes", ""));
		Config.initialise();
		Config.read(dir.resolve("HitDFmon.config").toString());
		DataStore.initialise(false);
		SecurityList.initialise();
		Script.findScripts();
	}

	/** A switch added as the web UI adds it, polled from 127.0.0.1. */
	static DeviceFibre device(int port) {
		DeviceFibre device = new DeviceFibre("mcd1", "Rack 7", "SER77", "SITE1", "127.0.0.1:" + port, "", "public");
		device.getPort(1).setLocal("lo:127.0.0.1");
		return device;
	}

	/** The result in the index entry of the script run to this port once the run has ended, and its output. */
	static String[] run(int port) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200))
			for (Object o : ScriptIndex.read()) {
				ScriptIndex entry = (ScriptIndex) o;
				if (entry.fetch(ScriptIndex.FIELD_IPADDRESS).equals("127.0.0.1:" + port))
					return new String[] { entry.fetch(ScriptIndex.FIELD_RESULT),
							Files.readString(dir.resolve("script").resolve(entry.fetch(ScriptIndex.FIELD_REFERENCE))) };
			}
		return fail("no script run to port " + port);
	}

	/** Its agent answers the McData sysObjectID, none of its MIB: the poll fails, the error script runs. */
	@Test
	void errorScriptRunsWhenTheSwitchPollFails() throws Exception {
		try (SnmpTableAgent agent = new SnmpTableAgent(); TelnetSwitch telnet = new TelnetSwitch("127.0.0.1:" + agent.port(), false)) {
			agent.table.put(new OID("1.3.6.1.2.1.1.2.0"), new OID("1.3.6.1.4.1.289.1.1.2.58"));
			// SnmpPoll(0) past new Snmpmgr(): the poller listens to its manager
			SnmpPoll poller = new ObjenesisStd().newInstance(SnmpPoll.class);
			Snmpmgr snmpmgr = SnmpmgrTestFactory.create();
			Field field = SnmpPoll.class.getDeclaredField("snmpManager");
			field.setAccessible(true);
			field.set(poller, snmpmgr);
			snmpmgr.addSnmpmgrEventListener(poller);
			snmpmgr.setLocalPort(0);
			DeviceFibre device = device(agent.port());
			poller.pollOverview(device);
			assertEquals("Poll Failed", device.getField(4));
			String[] run = run(agent.port());
			assertEquals("Success", run[0]);
			assertTrue(run[1].contains("Firmware: 09.01.00"), run[1]);
			StringBuffer page = new StringBuffer();
			new CGI_McdDisplay(page, device).process();
			assertTrue(page.toString().contains("name=\"cmd\" value=\"showSystem\""), page.toString());
		}
	}

	@Test
	void scriptWhosePromptNeverComesEndsByItsTimeLimit() throws Exception {
		Field limit = Script.class.getDeclaredField("scriptTimeLimit");
		limit.setAccessible(true);
		try (TelnetSwitch telnet = new TelnetSwitch("127.0.0.1:0", true)) {
			limit.set(null, 3000L);
			Script.startScript("showSystem.script", device(telnet.port()));
			String[] run = run(telnet.port());
			assertEquals("Script Time limit exceeded", run[0]);
			assertTrue(run[1].startsWith("Name: Switch1\n") && run[1].endsWith("ERROR: Script Time limit exceeded\n"), run[1]);
		} finally {
			limit.set(null, 60000L);
		}
	}
}
