package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import devices.DfArray;

/**
 * J18-J20: DF arrays polled by the monitor, started as the README starts it, against DfArray
 * stand-ins on 127.0.9.1xx (TCP 2000, HTTP 80). The devices are imported from a CSV before the
 * start, so the first scan schedules them for the next minute; one monitor serves all the tests.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class DfArrayJobsTest {

	@TempDir
	static Path dir;
	static int port;
	static Process monitor;
	static String admin;
	static DfArray df600, df800, df700, df500, df600h;

	/** dfSms: controller 0 at an address where nothing listens, controller 1 the DF800;
	 *  dfDead: nothing at either address */
	static final String CSV = """
			dfErr,Lab 1,,DFTEST,127.0.9.101,,,df600,-any-,-any-,,,
			dfSms,Lab 2,,DFTEST,127.0.9.108,127.0.9.102,,df800,-any-,-any-,,,
			dfWms,Lab 3,,DFTEST,127.0.9.103,,,df700,-any-,-any-,,,
			dfDead,Lab 4,,DFTEST,127.0.9.104,127.0.9.105,,df700,-any-,-any-,,,
			df500,Lab 5,,DFTEST,127.0.9.106,,,df500,-any-,-any-,,,
			df600h,Lab 6,,DFTEST,127.0.9.107,,,df600h,-any-,-any-,,,
			""";

	@BeforeAll
	static void monitor() throws Exception {
		df600 = array("127.0.9.101", "DF600", true, null);
		df800 = array("127.0.9.102", "DF800", false, null);
		df700 = array("127.0.9.103", "DF700", false, "strc");
		df500 = array("127.0.9.106", "DF500", false, null);
		df600h = array("127.0.9.107", "DF600H", false, null);
		Files.writeString(dir.resolve("in.csv"), CSV);
		assertTrue(WebUiTest.java(dir, "import", "in.csv").waitFor(60, TimeUnit.SECONDS));
		port = WebUiTest.freePort();
		// a transport agent (nothing listens there) so that a report can be requested
		monitor = WebUiTest.start(dir, port, "IncludeLoopback=yes\nNotifyCommError=yes\nQueryInterval=60\n"
				+ "SiteId=DFTEST\nAutoSimpleTrace=yes\nFTPhost=127.0.9.109\n");
		admin = WebUiTest.logon(port, "Administrator", "changeme");
		// the first poll of them all
		waitFor(75, () -> summary().contains("<td>df600h</td>") && !summary().contains("*never*"));
	}

	static DfArray array(String address, String model, boolean fault, String ng) throws Exception {
		DfArray array = new DfArray(address, 2000, model, fault, ng);
		array.start(80);
		return array;
	}

	@AfterAll
	static void stop() throws Exception {
		monitor.destroy();
		monitor.waitFor(20, TimeUnit.SECONDS);
		for (DfArray a : List.of(df600, df800, df700, df500, df600h))
			a.stop();
	}

	static String get(String path) throws Exception {
		return WebUiTest.http(port, false, "GET", path, admin, null);
	}

	/** POSTs the form of the page ("" for none) with these fields set */
	static String post(String path, String page, String... nameValues) throws Exception {
		return WebUiTest.http(port, false, "POST", path, admin, WebUiTest.form(page, nameValues));
	}

	static String summary() {
		try {
			return get("/CGI-SUMMARY");
		} catch (Exception e) {
			return e.toString();
		}
	}

	/** the device's row in the summary, after the caption of the group it is in */
	static String row(String summary, String name) {
		int at = summary.indexOf("<td>" + name + "</td>");
		assertTrue(at > 0, summary);
		int caption = summary.lastIndexOf("<caption>", at);
		return summary.substring(caption, summary.indexOf("</caption>", caption)) + " "
				+ summary.substring(summary.lastIndexOf("<tr>", at), summary.indexOf("</tr>", at));
	}

	static String detail(String name) throws Exception {
		String ref = WebUiTest.ref(summary(), name);
		return get((name.equals("dfSms") ? "/CGI-DF800DISPLAY?REF=" : "/CGI-DEVDETAIL?REF=") + ref);
	}

	/** ftpDir/Report.Store: one line per report waiting to be called home */
	static String store() {
		return WebUiTest.read(dir.resolve("ftpDir/Report.Store"));
	}

	/** the Report.Store line matching: path, type, time, site, serial, name, location, kind, ... */
	static String line(String regex) {
		return store().lines().filter(l -> l.matches(regex)).findFirst().orElseGet(() -> fail(regex + " in " + store()));
	}

	static void waitFor(int seconds, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, () -> "waited " + seconds + " s: " + summary() + store());
			Thread.sleep(500);
		}
	}

	@Test
	void j18ArraysPolledShownAndReported() throws Exception {
		String summary = summary();
		String err = row(summary, "dfErr");
		assertTrue(err.contains("Device Errors") && err.contains(">9500<") && err.contains(df600.serial), err);
		String sms = row(summary, "dfSms");
		assertTrue(sms.contains("Devices Okay") && sms.contains("SMS<") && sms.contains(df800.serial), sms);
		assertTrue(sms.contains("<td class=badTime>127.0.9.108</td><td>127.0.9.102</td>"), sms);
		String dead = row(summary, "dfDead");
		assertTrue(dead.contains("Communication Errors") && dead.contains("<td class=badTime>127.0.9.104</td>"
				+ "<td class=badTime>127.0.9.105</td>"), dead);

		// the fault: the controller's cross and state, the trigger; the DF800 answered through controller 1
		String page = detail("dfErr");
		assertTrue(page.contains("Last Report Trigger: </th><td>controller</td>") && page.contains("<td class=badStatus>Detached</td>")
				&& page.contains("<tr><td><img src=\"cross.gif\"></td>"), page);
		page = detail("dfSms");
		assertTrue(page.contains("DeviceType = DF800M") && page.contains("0862/A-M"), page);
		assertTrue(page.matches("(?s).*<td>127\\.0\\.9\\.102</td>.*Successful.*"), page);
		page = detail("dfDead");
		assertTrue(page.matches("(?s).*127\\.0\\.9\\.104.*Not Responding.*127\\.0\\.9\\.105.*Not Responding.*"), page);

		// incident reports: each page code of the faulty array, and the communication failure
		String store = store();
		for (String pc : List.of("30", "33", "3A", "3E"))
			assertTrue(store.contains(".htdf6p" + pc + ",I,") && store.contains(".htdf7p" + pc + ",I,"), store);
		assertTrue(store.contains(",dfDead,Lab 4,AMS/WMS PC 33,"), store);
		assertFalse(store.contains(",P,"), store);

		// periodic reports, as the daily report writes them
		post("/CGI-CALLHOMEHISTORY", "", "Cmd", "Request Report");
		for (String name : List.of("htdf6p", "htdf8mp", "htdf7p", "htdf5p", "htdf6hp"))
			line(".*\\." + name + "33,P,\\d+,DFTEST,.*");
		line(".*\\.htdf8mp3E,P,\\d+,DFTEST," + df800.serial + ",dfSms,Lab 2,AMS/SMS PC 3E,.*");
		line(".*\\.htdf_cfg,P,.*");
		for (String line : store().split("\n"))
			assertTrue(Files.exists(dir.resolve(line.substring(0, line.indexOf(',')))), line);
	}

	@Test
	void j19SimpleTraceOfTheDf600() throws Exception {
		String page = detail("dfErr");
		assertTrue(page.contains("value=\"Acquire Simple Trace\""), page);
		page = post("/CGI-DFSIMPLETRACE", page, "cmd", "Acquire Simple Trace");
		assertTrue(page.contains("Simple Trace collection will continue as a background activity"), page);
		waitFor(40, () -> store().contains(".dfst_df600,P,"));
		String line = line(".*\\.dfst_df600,P,\\d+,DFTEST," + df600.serial + ",dfErr,Lab 1,Simple Trace,.*");
		assertTrue(WebUiTest.read(dir.resolve(line.substring(0, line.indexOf(','))))
				.startsWith("DF600 " + df600.serial + " normal/cga/GetTrace.cgi/0/SMPL"), line);
	}

	@Test
	void j20TraceAndNncLogsOfTheDf700AndDf800() throws Exception {
		// the Transfer forms on the detail pages, boxes ticked
		post("/CGI-DEVDETAIL", detail("dfWms"), "start_SIMPLETRACE", "on", "start_NORMALNNC0", "on",
				"start_DETAILNNC0", "on", "cmd", "Transfer");
		post("/CGI-DF800DISPLAY", detail("dfSms"), "start_SIMPLETRACE", "on", "cmd", "Transfer");
		waitFor(40, () -> store().contains(".dfnnormalnnc0_df700,P,") && store().contains(".dfddetailnnc0_df700,P,")
				&& store().contains(".dfst_df800,P,"));
		line(".*\\.dfddetailnnc0_df700,P,\\d+,DFTEST," + df700.serial + ",dfWms,Lab 3,DF NAS Log Detail nnc0,.*");
		line(".*\\.dfst_df800,P,\\d+,DFTEST," + df800.serial + ",dfSms,Lab 2,Simple Trace,.*");
		assertFalse(store().contains(".dfst_df700"), store());
		String page = detail("dfWms");
		assertTrue(page.contains("class=statusError>Simple Trace error 'Collection refused: strc not ready'"), page);
		assertTrue(page.matches("(?s).*class=statusGood>NNC 0 complete.*class=statusGood>NNC 0 complete.*"), page);
		assertTrue(detail("dfSms").contains("class=statusGood>Simple Trace complete"));
	}

	/** the model comes from the size of page 0x33; a component failing anew gives an incident, one
	 *  still failed gives none; with NotifyCommError=no an array no longer answering gives none */
	@Test
	void modelsIncidentsAndNotifyCommError() throws Exception {
		String summary = summary();
		assertTrue(row(summary, "df500").contains(">9200<") && row(summary, "df600h").contains(">9580<"), summary);
		post("/CGI-BASECFG", get("/baseCfg.jlml"), "cfg_NotifyCommError", "no");
		df500.setFault(true);
		df600h.stop();
		String before = store();
		String last = row(summary, "dfErr");
		waitFor(75, () -> !row(summary(), "dfErr").equals(last) && row(summary(), "df500").contains("Device Errors")
				&& row(summary(), "df600h").contains("Communication Errors"));
		String added = store().substring(before.length());
		assertTrue(added.contains(".htdf5p33,I,") && !added.contains(".htdf6p33,I,") && !added.contains("htdf6hp"), added);
	}
}
