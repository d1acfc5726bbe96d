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
import java.util.stream.Collectors;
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
 * J21-J30: SNMP polling of fibre devices, begun behind the licence check. The SnmpPoll is made as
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
		Files.createDirectory(dir.resolve("ftpDir"));
		Files.writeString(dir.resolve("HitDFmon.config"), String.join("\n",
				"DFFileStore=" + dir.resolve("DFFILE.STORE"), "DFTempStore=" + dir.resolve("devices.export"),
				"SecretStore=" + dir.resolve("object.dat28"), "FTPdirectory=" + dir.resolve("ftpDir"),
				"LogNameTemplate=" + dir.resolve("HiTrack"), "HTMLdocRoot=" + Path.of("Documents").toAbsolutePath(),
				"SNMPpollPort=0", "SNMPtimeout=1", "NotifyCommError=yes", "DebugFlags=1", ""));
		Config.initialise();
		Config.read(dir.resolve("HitDFmon.config").toString());
		DataStore.initialise(false);
		SecurityList.initialise();
		agent = new SnmpTableAgent();
		// SnmpPoll(0) past new Snmpmgr(): the poller listens to its manager, on its local port
		SnmpPoll.readConfig();
		poller = new ObjenesisStd().newInstance(SnmpPoll.class);
		snmpmgr = SnmpmgrTestFactory.create();
		Field field = SnmpPoll.class.getDeclaredField("snmpManager");
		field.setAccessible(true);
		field.set(poller, snmpmgr);
		snmpmgr.addSnmpmgrEventListener(poller);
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
	static String page(CGI_FibreDisplay cgi, StringBuffer out) {
		cgi.process();
		return out.toString();
	}

	/** Sets the bad object, polls again: the error count and the incident report. */
	static String pollBad(DeviceFibre device, String badObject) throws Exception {
		long before = reports();
		agent.put(badObject);
		poller.pollOverview(device);
		assertEquals(4, device.getStatus() & 0xf, device.getField(4));
		assertEquals(before + 1, reports());
		return device.getField(4);
	}

	/** The log lines written while the poll runs (DebugFlags=1 copies each to System.out). */
	static List<String> logOf(Runnable poll) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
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
			Path last = files.filter(f -> f.getFileName().toString().startsWith("CHAI")).sorted().reduce((a, b) -> b).get();
			return Files.readString(last);
		}
	}

	@Test
	void brocade() throws Exception {
		DeviceFibre device = polled("brocade.walk");
		assertEquals("Okay", device.getField(4));
		FibreSystemData sys = device.getDataRecord();
		assertEquals("200e", sys.field(-2));
		assertEquals("v5.3.1b", sys.field(BrocadeSys.FIRMWARE_VERSION));
		assertEquals("LWX0123456", device.getField(2));
		assertEquals(3, sys.getSet(BrocadeSys.SENSOR, false).length);
		assertEquals(4, sys.getSet(BrocadeSys.PORT, false).length);
		StringBuffer out = new StringBuffer();
		String page = page(new CGI_BrocadeDisplay(out, device), out);
		assertTrue(page.contains("FAN #1"), page);
		assertTrue(page.contains("Long Wave Laser"), page);

		assertEquals("Port 1 Operational Status", pollBad(device,
				".1.3.6.1.4.1.1588.2.1.1.1.6.2.1.4.2 = INTEGER: faulty(4)"));
		assertTrue(lastReport().contains("Faulty"), lastReport());
	}

	@Test
	void cisco() throws Exception {
		DeviceFibre device = polled("cisco.walk");
		assertEquals("Okay", device.getField(4));
		FibreSystemData sys = device.getDataRecord();
		assertEquals("DS-C9124-K9", sys.field(-2));
		assertEquals("JAF1234ABCD", device.getField(2));
		assertEquals(5, sys.getSet(CiscoSys.ENTITY_MIB, false).length);
		assertEquals(2, sys.getSet(CiscoSys.PORT, false).length);
		StringBuffer out = new StringBuffer();
		String page = page(new CGI_CiscoDisplay(out, device), out);
		assertTrue(page.contains("FTLF8524P2BNV"), page);

		assertEquals("2 Errors", pollBad(device, ".1.3.6.1.4.1.9.9.91.1.1.1.1.4.21590 = INTEGER: 70"));
		assertEquals("module-1 temp 38->70 >= 60, module-1 temp Threshold Exceeded", device.getField(5));
	}

	@Test
	void fcMgmt() throws Exception {
		DeviceFibre device = polled("fcmgmt.walk");
		assertEquals("Okay", device.getField(4));
		FibreSystemData sys = device.getDataRecord();
		assertEquals("FC/9000-16", sys.field(-2));
		assertEquals("123456", device.getField(2));
		assertEquals(2, sys.getSet(FcConnUnit.REVS, false).length);
		assertEquals(3, sys.getSet(FcConnUnit.SENSORS, false).length);
		StringBuffer out = new StringBuffer();
		String page = page(new CGI_FcDisplay(out, device), out);
		assertTrue(page.contains("Power Supply 1"), page);

		assertEquals("Sensor [2] Status", pollBad(device, ".1.3.6.1.3.94.1.8.1.4.16.0.0.96.105.18.52.86.0.0.0.0.0.0.0.0.2 = INTEGER: failed(5)"));
	}

	@Test
	void mcDataEos() throws Exception {
		DeviceFibre device = polled("mcdeos.walk");
		assertEquals("Okay", device.getField(4));
		FibreSystemData sys = device.getDataRecord();
		assertEquals("Sphereon 4400", sys.field(-2));
		assertEquals("MCD0123456", device.getField(2));
		assertEquals(List.of(2, 4, 1, 4), List.of(sys.getSet(McdEosSys.TEMPERATURE, false).length, sys.getSet(McdEosSys.FRU, false).length,
				sys.getSet(McdEosSys.BOARD, false).length, sys.getSet(McdEosSys.PORT, false).length));
		StringBuffer out = new StringBuffer();
		String page = page(new CGI_MEODisplay(out, device), out);
		assertTrue(page.contains("Switch Module Outlet") && page.contains("<td class=statusGood>Active</td>"), page);

		assertEquals("Port 1 Status", pollBad(device, ".1.3.6.1.4.1.289.2.2.3.1.4.1.1.3.2 = INTEGER: failed(3)"));
	}

	@Test
	void mcDataEfc() throws Exception {
		DeviceFibre device = polled("mcdefc.walk");
		assertEquals("Okay", device.getField(4));
		FibreSystemData sys = device.getDataRecord();
		assertEquals("ED-6064", sys.field(-2));
		assertEquals("MC6064A123", device.getField(2));
		assertEquals(4, sys.getSet(Ef6000Sys.FRU, false).length);
		assertEquals(4, sys.getSet(Ef6000Sys.EF6000_PORT, false).length);
		StringBuffer out = new StringBuffer();
		String page = page(new CGI_McdDisplay(out, device), out);
		assertTrue(page.contains("PS2-SN"), page);

		assertEquals("Port [1] Oper. Status", pollBad(device, ".1.3.6.1.4.1.289.2.1.1.2.3.1.1.3.2 = INTEGER: faulty(4)"));

		DeviceFibre es1000 = polled("mcdes1000.walk");
		assertEquals("Okay", es1000.getField(4));
		assertEquals(3, es1000.getDataRecord().getSet(Ef6000Sys.ES1000_PORT, false).length);
		out = new StringBuffer();
		page = page(new CGI_McdDisplay(out, es1000), out);
		assertTrue(page.matches("(?s).*H Port Table.*tape-b.*B Port Table.*ISL.*"), page);
	}

	@Test
	void nishan() throws Exception {
		DeviceFibre device = polled("nishan.walk");
		assertEquals("Okay", device.getField(4));
		FibreSystemData sys = device.getDataRecord();
		assertEquals("Eclipse-1620", sys.field(-2));
		assertEquals("NSN0420123", device.getField(2));
		assertEquals(List.of(2, 2, 2, 2, 4), Stream.of(McdNishanSys.VOLTAGE, McdNishanSys.FAN, McdNishanSys.PS, McdNishanSys.CARD,
				McdNishanSys.PORT).map(i -> sys.getSet(i, false).length).collect(Collectors.toList()));
		StringBuffer out = new StringBuffer();
		String page = page(new CGI_McdNishanDisplay(out, device), out);
		assertTrue(page.contains("3.3V") && page.contains("Fan 2") && page.contains("P-CRD2") && page.contains("fc4"), page);

		assertEquals("Port [1] Oper Status", pollBad(device, ".1.3.6.1.4.1.4369.1.9.13.1.1.5.2 = INTEGER: 2"));
	}

	@Test
	void netApp() throws Exception {
		DeviceFibre device = polled("netapp.walk");
		assertEquals("Okay", device.getField(4));
		FibreSystemData sys = device.getDataRecord();
		assertEquals("FAS3020", sys.field(-2));
		assertEquals("fas3020-b", sys.field(NetApp.PARTNERNAME));
		StringBuffer out = new StringBuffer();
		String page = page(new CGI_NaDisplay(out, device), out);
		assertTrue(page.contains("There are no failed fans.") && page.contains("Can takeover"), page);

		assertEquals("Env OverTemp", pollBad(device, ".1.3.6.1.4.1.789.1.2.4.1.0 = INTEGER: yes(2)"));
	}

	@Test
	void adic() throws Exception {
		DeviceFibre device = polled("adic.walk");
		assertEquals("Okay", device.getField(4));
		FibreSystemData sys = device.getDataRecord();
		assertEquals("Scalar i500", sys.field(-2));
		assertEquals("ADIC203100123", device.getField(2));
		assertEquals(2, sys.getSet(AdicSys.DRIVE, false).length);
		assertEquals(2, sys.getSet(AdicSys.PARTITION, false).length);
		StringBuffer out = new StringBuffer();
		String page = page(new CGI_AdicDisplay(out, device), out);
		assertTrue(page.contains("Drive Table") && page.contains("[1,1,2]") && page.contains("Partition Table") && page.contains("Library-B"), page);

		assertEquals("Adic Drive [2]  RAS Status", pollBad(device, ".1.3.6.1.4.1.3764.1.10.10.11.3.1.11.2 = INTEGER: failed(2)"));
	}

	@Test
	void archivas() throws Exception {
		DeviceFibre device = polled("archivas.walk");
		assertEquals("Okay", device.getField(4));
		FibreSystemData sys = device.getDataRecord();
		assertEquals("System is healthy", sys.field(ArchivasSys.STATEMSG));
		assertEquals("Running", sys.field(ArchivasSys.RETENTIONSTATUS));
		assertEquals(Snmpmgr.snmpverV2c, snmpmgr.getSNMPVersion());
		assertEquals(2, sys.getSet(ArchivasSys.NODE, false).length);
		assertEquals(4, sys.getSet(ArchivasSys.STORAGE, false).length);
		StringBuffer out = new StringBuffer();
		String page = page(new CGI_ArchivasDisplay(out, device), out);
		assertTrue(page.contains("127.0.10.22") && page.contains("c0t4d0"), page);

		assertEquals("Archivas Storage [3] 0 Status", pollBad(device, ".1.3.6.1.4.1.19312.7.1.11.3 = INTEGER: broken(1)"));
	}

	@Test
	void titan() throws Exception {
		DeviceFibre device = polled("titan.walk");
		assertEquals("Okay", device.getField(4));
		FibreSystemData sys = device.getDataRecord();
		assertEquals("titan-cl1", sys.field(TitanSys.CLUSTERNAME));
		assertEquals(Snmpmgr.snmpverV2c, snmpmgr.getSNMPVersion());
		assertEquals(List.of(2, 3, 2, 2, 2, 1), Stream.of(TitanSys.POWER, TitanSys.TEMP, TitanSys.FAN, TitanSys.PNODE, TitanSys.VNODE,
				TitanSys.LICENSE).map(i -> sys.getSet(i, false).length).collect(Collectors.toList()));
		StringBuffer out = new StringBuffer();
		String page = page(new CGI_TitanDisplay(out, device), out);
		assertTrue(page.contains("titan-2") && page.contains("evs2") && page.contains("Single"), page);

		assertEquals("Titan Power [4098]  Status", pollBad(device, ".1.3.6.1.4.1.11096.6.1.1.1.2.1.13.1.3.1.2 = INTEGER: failed(2)"));
	}

	@Test
	void snmpV3DeviceIsDiscoveredThenPolled() throws Exception {
		agent.addMd5User("hitrack", "maplesyrup");
		SecuritySnmpV3 user = new SecuritySnmpV3("hitrack");
		user.setField(SecuritySnmpV3.AUTHPASS, "maplesyrup");
		SecurityList.add(user);
		agent.load(Path.of("src/test/resources/snmp/brocade.walk"));
		DeviceFibre device = device("v3switch", "hitrack", agent.port());
		poller.pollOverview(device);
		assertEquals("Okay", device.getField(4));
		assertEquals(Snmpmgr.snmpverV3, snmpmgr.getSNMPVersion());
		assertArrayEquals(agent.usm.getLocalEngineID().getValue(), snmpmgr.getRemoteEngineId());
		assertEquals(4, device.getDataRecord().getSet(BrocadeSys.PORT, false).length);
	}

	@Test
	void silentAgentEndsAsCommunicationFailure() throws Exception {
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			DeviceFibre device = device("silent", "public", silent.getLocalPort());
			long start = System.currentTimeMillis();
			List<String> log = logOf(() -> poller.pollOverview(device));
			assertTrue(System.currentTimeMillis() - start >= 5000, "five attempts of SNMPtimeout=1 s");
			assertEquals(2, device.getStatus() & 0xf);
			assertEquals("No Path", device.getField(4));
			assertTrue(log.contains("Report (2) - No Path") && log.contains("No System Data available for report"), log.toString());
		}
	}

	@Test
	void unknownSysObjectIdDisablesTheDevice() throws Exception {
		agent.table.clear();
		agent.put(".1.3.6.1.2.1.1.2.0 = OID: .1.3.6.1.4.1.99999.1");
		DeviceFibre device = device("toaster", "public", agent.port());
		poller.pollOverview(device);
		assertEquals(3, device.getStatus() & 0xf);
		assertEquals("Failed to Determine Type", device.getField(4));
		assertNull(device.getDataRecord());
	}

	@Test
	void mibwalkLogsEveryOidFromTheLocation() throws Exception {
		agent.load(Path.of("src/test/resources/snmp/brocade.walk"));
		DeviceFibre device = new DeviceFibre("mibwalk", "1.3.6.1.4.1.1588.2.1.1.1.6.2.1.7", "", "SITE1", "127.0.0.1:" + agent.port(), "", "public");
		device.getPort(1).setLocal("lo:127.0.0.1");
		List<String> walked = logOf(() -> poller.pollOverview(device)).stream().filter(l -> l.startsWith("MW: ")).collect(Collectors.toList());
		assertEquals(List.of("MW: 1.3.6.1.4.1.1588.2.1.1.1.6.2.1.7.1 = 3", "MW: 1.3.6.1.4.1.1588.2.1.1.1.6.2.1.7.2 = 3",
				"MW: 1.3.6.1.4.1.1588.2.1.1.1.6.2.1.7.3 = 2", "MW: 1.3.6.1.4.1.1588.2.1.1.1.6.2.1.7.4 = 1"), walked.subList(0, 4));
		assertEquals("1.3.6.1.4.1.1588.2.1.1.1.6.2.1.7.4", device.getField(1));
		assertEquals("MIB WALKER", device.getField(0));
	}
}
