package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import devices.DfArray;

/**
 * DF arrays polled by the monitor, started as the README starts it, against DfArray
 * stand-ins (TCP 2000, HTTP 80) on a block of 127.0.9.x addresses that no other run holds. The
 * devices are imported from a CSV before the start, so the first scan schedules them for the next
 * minute; one monitor serves all the tests.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class DfArrayJobsTest {

	@TempDir
	static Path dir;
	static int port;
	static Process monitor;
	static String admin;
	static DfArray df600, df800, df700, df500, df600h;
	static final List<DfArray> arrays = new ArrayList<>();
	static int block;

	/** @N: the block's address N. dfSms: controller 0 at an address where nothing listens,
	 *  controller 1 the DF800; dfDead: nothing at either address */
	static final String CSV = """
			dfErr,Lab 1,,DFTEST,@1,,,df600,-any-,-any-,,,
			dfSms,Lab 2,,DFTEST,@8,@2,,df800,-any-,-any-,,,
			dfWms,Lab 3,,DFTEST,@3,,,df700,-any-,-any-,,,
			dfDead,Lab 4,,DFTEST,@4,@5,,df700,-any-,-any-,,,
			df500,Lab 5,,DFTEST,@6,,,df500,-any-,-any-,,,
			df600h,Lab 6,,DFTEST,@7,,,df600h,-any-,-any-,,,
			""";

	static String at(int n) {
		return "127.0.9." + (block + n);
	}

	@BeforeAll
	static void monitor() throws Exception {
		// the first block of 16 addresses (after the first) where the stand-ins can listen
		for (int k = new Random().nextInt(15), tries = 0; df600h == null; k = (k + 1) % 15, tries++) {
			block = 16 + 16 * k;
			try {
				df600 = array(at(1), "DF600", true, null);
				df800 = array(at(2), "DF800", false, null);
				df700 = array(at(3), "DF700", false, "strc");
				df500 = array(at(6), "DF500", false, null);
				df600h = array(at(7), "DF600H", false, null);
			} catch (BindException taken) {
				assertTrue(tries < 15, "no free block: " + taken);
				arrays.forEach(DfArray::stop);
				arrays.clear();
			}
		}
		Files.writeString(dir.resolve("in.csv"), Pattern.compile("@(\\d)").matcher(CSV)
				.replaceAll(m -> at(Integer.parseInt(m.group(1)))));
		assertTrue(WebUiTest.java(dir, "import", "in.csv").waitFor(60, TimeUnit.SECONDS));
		port = WebUiTest.freePort();
		// a transport agent (nothing listens there) so that a report can be requested
		monitor = WebUiTest.start(dir, port, "IncludeLoopback=yes\nNotifyCommError=yes\nQueryInterval=60\n"
				+ "SiteId=DFTEST\nAutoSimpleTrace=yes\nFTPhost=" + at(9) + "\n");
		admin = WebUiTest.logon(port, "Administrator", "changeme");
		// the first poll of them all
		waitFor(75, () -> summary().contains("<td>df600h</td>") && !summary().contains("*never*"));
	}

	static DfArray array(String address, String model, boolean fault, String ng) throws Exception {
		DfArray array = new DfArray(address, 2000, model, fault, ng);
		arrays.add(array);
		array.start();
		return array;
	}

	@AfterAll
	static void stop() throws Exception {
		monitor.destroy();
		monitor.waitFor(20, TimeUnit.SECONDS);
		arrays.forEach(DfArray::stop);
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
	void arraysPolledShownAndReported() throws Exception {
		String summary = summary();
		String err = row(summary, "dfErr");
		assertTrue(err.contains("Device Errors") && err.contains(">9500<") && err.contains(df600.serial)
				&& err.contains("&nbsp;Controller</td>"), err);
		String sms = row(summary, "dfSms");
		assertTrue(sms.contains("Devices Okay") && sms.contains("SMS<") && sms.contains(df800.serial)
				&& sms.contains("&nbsp;Single Port</td>"), sms);
		assertTrue(sms.contains("<td class=badTime>" + at(8) + "</td><td>" + at(2) + "</td>"), sms);
		String dead = row(summary, "dfDead");
		assertTrue(dead.contains("Communication Errors") && dead.contains("No Route")
				&& dead.contains("<td class=badTime>" + at(4) + "</td><td class=badTime>" + at(5) + "</td>"), dead);

		// the fault: the controller's cross and state, the trigger; the DF800 answered through controller 1
		String page = detail("dfErr");
		assertTrue(page.contains("Last Report Trigger: </th><td>controller</td>") && page.contains("<td class=badStatus>Detached</td>")
				&& page.contains("<tr><td><img src=\"cross.gif\"></td>"), page);
		page = detail("dfSms");
		assertTrue(page.contains("DeviceType = DF800M") && page.contains("0862/A-M"), page);
		assertTrue(page.matches("(?s).*<td>" + at(2) + "</td>.*Successful.*"), page);
		// the DF700's NNCs: each category's status bytes follow the last one's
		page = detail("dfWms");
		assertTrue(page.contains("<tr><th>FAN</th><td><img src=\"tick.gif\"></td><td><img src=\"tick.gif\"></td></tr>")
				&& page.contains("<tr><th>Host Connector</th><td><br></td><td><br></td></tr>"), page);
		page = detail("dfDead");
		assertTrue(page.matches("(?s).*" + at(4) + "<.*Not Responding.*" + at(5) + "<.*Not Responding.*"), page);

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
	void simpleTraceOfTheDf600() throws Exception {
		// AutoSimpleTrace=yes: dfErr's incident at the first poll fetched a trace by itself; the
		// button is back once it has ended
		waitFor(60, () -> store().contains(".dfst_df600,I,"));
		line(".*\\.dfst_df600,I,\\d+,DFTEST," + df600.serial + ",dfErr,Lab 1,Simple Trace,.*");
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
	void traceAndNncLogsOfTheDf700AndDf800() throws Exception {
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
