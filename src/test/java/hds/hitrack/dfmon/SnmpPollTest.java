package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;

import teltetix.SnmpTableAgent;
import teltetix.Snmpmgr;
import teltetix.SnmpmgrTestFactory;

/**
 * SNMP polling of fibre devices, begun behind the licence check. The SnmpPoll is made as
 * its constructor makes it past {@code new Snmpmgr()}; each device is stored as the web UI adds it
 * and polled against a stand-in agent serving a family's snmpwalk file (src/test/resources/snmp).
 */
class SnmpPollTest {

	@TempDir
	static Path dir;
	static SnmpTableAgent agent;
	static SnmpPoll poller;
	static Snmpmgr snmpmgr;

	@BeforeAll
	static void monitor() throws Exception {
		// ftpDir is where the incident reports, files named CHAI*, are counted.
		Files.createDirectory(dir.resolve("ftpDir"));
		// SNMPtimeout=1 keeps the silent-agent test near 5 s. DebugFlags=1 copies log lines to
		// System.out for logOf.
		Files.writeString(dir.resolve("HitDFmon.config"), String.join("\n",
				"DFFileStore=" + dir.resolve("DFFILE.STORE"), "DFTempStore=" + dir.resolve("devices.export"),
				"SecretStore=" + dir.resolve("object.dat28"), "FTPdirectory=" + dir.resolve("ftpDir"),
				"LogNameTemplate=" + dir.resolve("HiTrack"), "HTMLdocRoot=" + Path.of("Documents").toAbsolutePath(),
				"SNMPpollPort=0", "SNMPtimeout=1", "NotifyCommError=yes", "DebugFlags=1", ""));
		// Config is read before the stores open, because their paths come from it.
		Config.initialise();
		Config.read(dir.resolve("HitDFmon.config").toString());
		DataStore.initialise(false);
		SecurityList.initialise();
		Script.findScripts();
		agent = new SnmpTableAgent();
		// SnmpPoll(0) past new Snmpmgr(): the poller listens to its manager, on its local port
		SnmpPoll.readConfig();
		poller = new ObjenesisStd().newInstance(SnmpPoll.class);
		snmpmgr = SnmpmgrTestFactory.create();
		Field field = SnmpPoll.class.getDeclaredField("snmpManager");
		field.setAccessible(true);
		field.set(poller, snmpmgr);
		snmpmgr.addSnmpmgrEventListener(poller);
		// The local port comes from the config; 6161 applies only if none is set.
		snmpmgr.setLocalPort(Config.getPint("SnmpPollPort", 6161) + 0);
	}

	@AfterAll
	static void stop() throws Exception {
		agent.close();
	}

	/** A fibre device added as CGI_ActDelMod.addFibre adds it, enabled, polled from 127.0.0.1. */
	static DeviceFibre device(String name, String securityId, int port) {
		DeviceFibre device = new DeviceFibre(name, "Lab", "", "SITE1", "127.0.0.1:" + port, "", securityId);
		device.getPort(1).setLocal("lo:127.0.0.1");
		// Storing the port record matches what the web UI's add does. The store is shared by every
		// test in this class.
		DataStore.writeRecord(device.getPort(1));
		return device;
	}

	/** Serves the family's walk file, adds a device for it and polls it once. */
	static DeviceFibre polled(String walk) throws Exception {
		agent.load(Path.of("src/test/resources/snmp", walk));
		DeviceFibre device = device(walk, "public", agent.port());
		poller.pollOverview(device);
		return device;
	}

	/** The display page the CGI class generates for the device. */
	static String page(BiFunction<StringBuffer, DeviceFibre, CGI_FibreDisplay> display, DeviceFibre device) {
		StringBuffer out = new StringBuffer();
		display.apply(out, device).process();
		return out.toString();
	}

	/**
	 * A family's job: its device polled, the values stored (model, serial unless null, the number of
	 * each kind of sub-object) and shown on its display page, then polled with the bad object: the error.
	 */
	static DeviceFibre family(String walk, BiFunction<StringBuffer, DeviceFibre, CGI_FibreDisplay> display, String model,
			String serial, List<Integer> subObjects, String bad, String error, String... shown) throws Exception {
		DeviceFibre device = polled(walk);
		assertEquals("Okay", device.getField(4));
		FibreSystemData sys = device.getDataRecord();
		assertEquals(model, sys.field(-2));
		if (serial != null) assertEquals(serial, device.getField(2));
		// The number of entries in each sub-object set, in order; an empty list means the family
		// has none.
		assertEquals(subObjects, IntStream.range(0, sys.subObjects.length).mapToObj(i -> sys.getSet(i, false).length).collect(Collectors.toList()));
		String page = page(display, device);
		for (String text : shown) assertTrue(page.contains(text), text + " in " + page);
		assertEquals(error, pollBad(device, bad));
		return device;
	}

	/** Sets the bad object, polls again: the error count and the incident report. */
	static String pollBad(DeviceFibre device, String badObject) throws Exception {
		long before = reports();
		agent.put(badObject);
		poller.pollOverview(device);
		// Status & 0xf is 4 after a bad object; the tests below expect 2 for no path and 3 for an
		// unknown type.
		assertEquals(4, device.getStatus() & 0xf, device.getField(4));
		// Each failed poll must write exactly one new report.
		assertEquals(before + 1, reports());
		return device.getField(4);
	}

	/** The log lines written while the poll runs (DebugFlags=1 copies each to System.out). */
	static List<String> logOf(Runnable poll) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is swapped for the poll and always restored, even when the poll throws.
		System.setOut(new PrintStream(log, true));
		try {
			poll.run();
		} finally {
			System.setOut(stdout);
		}
		return log.toString().lines().collect(Collectors.toList());
	}

	static long reports() throws Exception {
		try (Stream<Path> files = Files.list(dir.resolve("ftpDir"))) {
			return files.filter(f -> f.getFileName().toString().startsWith("CHAI")).count();
		}
	}

	static String lastReport() throws Exception {
		try (Stream<Path> files = Files.list(dir.resolve("ftpDir"))) {
			// The report taken is the last one by file name.
			Path last = files.filter(f -> f.getFileName().toString().startsWith("CHAI")).sorted().reduce((a, b) -> b).get();
			return Files.readString(last);
		}
	}

	@Test
	void brocade() throws Exception {
		family("brocade.walk", CGI_BrocadeDisplay::new, "200e", "LWX0123456", List.of(3, 4),
				".1.3.6.1.4.1.1588.2.1.1.1.6.2.1.4.2 = INTEGER: faulty(4)", "Port 1 Operational Status", "v5.3.1b", "FAN #1", "Long Wave Laser");
		assertTrue(lastReport().contains("Faulty"), lastReport());
	}

	@Test
	void ciscoWithEntityMibAndSensorThresholds() throws Exception {
		DeviceFibre device = family("cisco.walk", CGI_CiscoDisplay::new, "DS-C9124-K9", "JAF1234ABCD", List.of(5, 2),
				".1.3.6.1.4.1.9.9.91.1.1.1.1.4.21590 = INTEGER: 70", "2 Errors", "1/2/4 Gbps FC Module", "&gt;= 75", "FTLF8524P2BNV");
		// Field 5 holds the sensor's threshold text.
		assertEquals("module-1 temp 38->70 >= 60, module-1 temp Threshold Exceeded", device.getField(5));
	}

	@Test
	void fcMgmt() throws Exception {
		// the unit's WWN holds bytes above 0x7F: each kept as it came (serial from bytes 5-7)
		family("fcmgmt.walk", CGI_FcDisplay::new, "FC/9000-16", "ABCDEF", List.of(2, 3),
				".1.3.6.1.3.94.1.8.1.4.16.0.0.96.105.171.205.239.0.0.0.0.0.0.0.0.2 = INTEGER: failed(5)", "Sensor [2] Status", "Hardware Version", "Power Supply 1",
				"10:00:00:60:69:AB:CD:EF");
	}

	@Test
	void mcDataEos() throws Exception {
		family("mcdeos.walk", CGI_MEODisplay::new, "Sphereon 4400", "MCD0123456", List.of(2, 4, 1, 4),
				".1.3.6.1.4.1.289.2.2.3.1.4.1.1.3.2 = INTEGER: failed(3)", "Port 1 Status", "Switch Module Outlet", "<td class=statusGood>Active</td>");
	}

	@Test
	void mcDataEfcEf6000AndEs1000() throws Exception {
		family("mcdefc.walk", CGI_McdDisplay::new, "ED-6064", "MC6064A123", List.of(4, 4, 0),
				".1.3.6.1.4.1.289.2.1.1.2.3.1.1.3.2 = INTEGER: faulty(4)", "Port [1] Oper. Status", "PS2-SN");
		DeviceFibre es1000 = polled("mcdes1000.walk");
		assertEquals("Okay", es1000.getField(4));
		// The ES1000 walk yields 3 ports.
		assertEquals(3, es1000.getDataRecord().getSet(Ef6000Sys.ES1000_PORT, false).length);
		String page = page(CGI_McdDisplay::new, es1000);
		// (?s) lets .* cross lines; the tables must appear in this order.
		assertTrue(page.matches("(?s).*H Port Table.*tape-b.*B Port Table.*ISL.*"), page);
	}

	@Test
	void nishan() throws Exception {
		family("nishan.walk", CGI_McdNishanDisplay::new, "Eclipse-1620", "NSN0420123", List.of(2, 2, 2, 2, 4),
				".1.3.6.1.4.1.4369.1.9.13.1.1.5.2 = INTEGER: 2", "Port [1] Oper Status", "3.3V", "Fan 2", "P-CRD2", "fc4");
	}

	@Test
	void netApp() throws Exception {
		family("netapp.walk", CGI_NaDisplay::new, "FAS3020", null, List.of(),
				".1.3.6.1.4.1.789.1.2.4.1.0 = INTEGER: yes(2)", "Env OverTemp", "fas3020-b", "There are no failed fans.", "Can takeover");
	}

	@Test
	void adicDrivesAndPartitions() throws Exception {
		family("adic.walk", CGI_AdicDisplay::new, "Scalar i500", "ADIC203100123", List.of(2, 2),
				".1.3.6.1.4.1.3764.1.10.10.11.3.1.11.2 = INTEGER: failed(2)", "Adic Drive [2]  RAS Status", "Drive Table", "[1,1,2]", "Partition Table", "Library-B");
	}

	@Test
	void archivasOverV2c() throws Exception {
		family("archivas.walk", CGI_ArchivasDisplay::new, "HCAP", null, List.of(2, 4),
				".1.3.6.1.4.1.19312.7.1.11.3 = INTEGER: broken(1)", "Archivas Storage [3] 0 Status", "System is healthy", "127.0.10.22", "c0t4d0");
		// After the poll the manager is left on SNMPv2c.
		assertEquals(Snmpmgr.snmpverV2c, snmpmgr.getSNMPVersion());
	}

	@Test
	void titanOverV2c() throws Exception {
		family("titan.walk", CGI_TitanDisplay::new, "Titan", null, List.of(2, 3, 2, 2, 2, 0, 1),
				".1.3.6.1.4.1.11096.6.1.1.1.2.1.13.1.3.1.2 = INTEGER: failed(2)", "Titan Power [4098]  Status", "titan-cl1", "titan-2", "evs2", "Single");
		assertEquals(Snmpmgr.snmpverV2c, snmpmgr.getSNMPVersion());
	}

	@Test
	void snmpV3DeviceIsDiscoveredThenPolled() throws Exception {
		// The agent's MD5 user and the stored SecuritySnmpV3 user share a name, and the device's
		// security id names that user.
		agent.addMd5User("hitrack", "maplesyrup");
		SecuritySnmpV3 user = new SecuritySnmpV3("hitrack");
		user.setField(SecuritySnmpV3.AUTHPASS, "maplesyrup");
		SecurityList.add(user);
		agent.load(Path.of("src/test/resources/snmp/brocade.walk"));
		DeviceFibre device = device("v3switch", "hitrack", agent.port());
		poller.pollOverview(device);
		assertEquals("Okay", device.getField(4));
		assertEquals(Snmpmgr.snmpverV3, snmpmgr.getSNMPVersion());
		// The engine ID is learned from the agent during discovery.
		assertArrayEquals(agent.usm.getLocalEngineID().getValue(), snmpmgr.getRemoteEngineId());
		assertEquals(4, device.getDataRecord().getSet(BrocadeSys.PORT, false).length);
	}

	@Test
	void silentAgentEndsAsCommunicationFailure() throws Exception {
		// A bound socket that never answers makes every request time out.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			DeviceFibre device = device("silent", "public", silent.getLocalPort());
			long start = System.currentTimeMillis();
			List<String> log = logOf(() -> poller.pollOverview(device));
			// Five attempts of 1 s each make at least 5000 ms.
			assertTrue(System.currentTimeMillis() - start >= 5000, "five attempts of SNMPtimeout=1 s");
			assertEquals(2, device.getStatus() & 0xf);
			assertEquals("No Path", device.getField(4));
			assertTrue(log.contains("Report (2) - No Path") && log.contains("No System Data available for report"), log.toString());
		}
	}

	@Test
	void unknownSysObjectIdDisablesTheDevice() throws Exception {
		// With the table cleared, only the unknown sysObjectID answers.
		agent.table.clear();
		agent.put(".1.3.6.1.2.1.1.2.0 = OID: .1.3.6.1.4.1.99999.1");
		DeviceFibre device = device("toaster", "public", agent.port());
		poller.pollOverview(device);
		assertEquals(3, device.getStatus() & 0xf);
		assertEquals("Failed to Determine Type", device.getField(4));
		// A device of unknown type gets no data record.
		assertNull(device.getDataRecord());
	}

	@Test
	void mibwalkLogsEveryOidFromTheLocation() throws Exception {
		agent.load(Path.of("src/test/resources/snmp/brocade.walk"));
		// The location field holds the OID the walk starts from.
		DeviceFibre device = new DeviceFibre("mibwalk", "1.3.6.1.4.1.1588.2.1.1.1.6.2.1.7", "", "SITE1", "127.0.0.1:" + agent.port(), "", "public");
		device.getPort(1).setLocal("lo:127.0.0.1");
		List<String> walked = logOf(() -> poller.pollOverview(device)).stream().filter(l -> l.startsWith("MW: ")).collect(Collectors.toList());
		// Only the first four walked lines are checked.
		assertEquals(List.of("MW: 1.3.6.1.4.1.1588.2.1.1.1.6.2.1.7.1 = 3", "MW: 1.3.6.1.4.1.1588.2.1.1.1.6.2.1.7.2 = 3",
				"MW: 1.3.6.1.4.1.1588.2.1.1.1.6.2.1.7.3 = 2", "MW: 1.3.6.1.4.1.1588.2.1.1.1.6.2.1.7.4 = 1"), walked.subList(0, 4));
		// After the walk, field 1 holds the last OID walked and field 0 holds "MIB WALKER".
		assertEquals("1.3.6.1.4.1.1588.2.1.1.1.6.2.1.7.4", device.getField(1));
		assertEquals("MIB WALKER", device.getField(0));
	}
}
