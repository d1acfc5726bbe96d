package hds.hitrack.dfmon;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web UI jobs, each used over HTTP as a browser uses it: GET the page, POST the
 * fields its form holds (with the session cookie). One monitor serves them all, started as the
 * README starts it, in a temporary working folder holding the shipped Documents/.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class WebUiTest {

	@TempDir
	static Path dir;

	static int port;
	static Process monitor;
	static String admin;

	// ---- the monitor, in a working folder of its own

	/** a free port on this machine */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** starts HitDFmon (no arguments) in folder, serving Documents/ on port; waits for its logon page */
	static Process start(Path folder, int port, String config) throws Exception {
		Files.createDirectories(folder.resolve("ftpDir"));
		try (Stream<Path> docs = Files.list(Path.of("Documents"))) {
			Files.createDirectories(folder.resolve("Documents"));
			for (Path p : docs.collect(Collectors.toList()))
				Files.copy(p, folder.resolve("Documents").resolve(p.getFileName()));
		}
		// the daily report is due later today (23:59 at the latest), so not during the tests
		int daily = Math.min(LocalTime.now().toSecondOfDay() / 60 + 720, 1439);
		Files.writeString(folder.resolve("HitDFmon.config"),
				"HTMLservicePort = " + port + "\nDailyCall = " + Math.max(daily, 1) + "\n" + config);
		Process p = java(folder);
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			assertTrue(p.isAlive(), () -> "monitor ended: " + read(folder.resolve("out.txt")));
			try {
				http(port, config.contains("HTTPsCertName"), "GET", "/CGI-LOGON", null, null);
				return p;
			} catch (java.io.IOException notYet) {
				assertTrue(System.currentTimeMillis() < end, "web port never answered");
				Thread.sleep(300);
			}
		}
	}

	/** HitDFmon with these arguments in its own JVM, in folder, its output to out.txt there */
	static Process java(Path folder, String... args) throws Exception {
		return java(folder, List.of(), args);
	}

	/** the same, with options (-Dname=value) for the JVM */
	static Process java(Path folder, List<String> jvmOptions, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
		cmd.addAll(jvmOptions);
		cmd.addAll(List.of("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"hds.hitrack.dfmon.HitDFmon"));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true)
				.redirectOutput(folder.resolve("out.txt").toFile()).start();
	}

	static String read(Path file) {
		try {
			return Files.readString(file, ISO_8859_1);
		} catch (java.io.IOException e) {
			return e.toString();
		}
	}

	@BeforeAll
	static void startMonitor() throws Exception {
		port = freePort();
		monitor = start(dir, port, "FeatureSet = hdstrc\n");
		admin = logon("Administrator", "changeme");
	}

	@AfterAll
	static void stopMonitor() throws Exception {
		monitor.destroy();
		monitor.waitFor(20, TimeUnit.SECONDS);
	}

	// ---- a browser's part: one request per connection, forms as they are sent

	static SSLContext trustAll() throws Exception {
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) { }
			public void checkServerTrusted(X509Certificate[] c, String a) { }
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		return sc;
	}

	/** one request, the whole answer (status line, headers, page) */
	static String http(int port, boolean tls, String method, String path, String cookie,
			Map<String, String> form) throws Exception {
		return http(port, tls, method, path, cookie, form, false);
	}

	/** the same; split, the form's first character goes with the headers and the rest a moment later */
	static String http(int port, boolean tls, String method, String path, String cookie,
			Map<String, String> form, boolean split) throws Exception {
		try (Socket s = tls ? trustAll().getSocketFactory().createSocket("127.0.0.1", port)
				: new Socket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			StringBuilder r = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
			if (cookie != null)
				r.append("Cookie: Maryland=").append(cookie).append("\r\n");
			String body = form == null ? "" : form.entrySet().stream()
					.map(e -> URLEncoder.encode(e.getKey(), ISO_8859_1) + "=" + URLEncoder.encode(e.getValue(), ISO_8859_1))
					.collect(Collectors.joining("&"));
			if (form != null)
				r.append("Content-Type: application/x-www-form-urlencoded\r\nContent-Length: ")
						.append(body.length()).append("\r\n");
			String request = r.append("\r\n").append(body).toString();
			int first = split ? request.length() - body.length() + 1 : request.length();
			s.getOutputStream().write(request.substring(0, first).getBytes(ISO_8859_1));
			s.getOutputStream().flush();
			Thread.sleep(split ? 300 : 0);
			s.getOutputStream().write(request.substring(first).getBytes(ISO_8859_1));
			return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
		}
	}

	static String get(String path, String cookie) throws Exception {
		return http(port, false, "GET", path, cookie, null);
	}

	static String post(String path, String cookie, Map<String, String> form) throws Exception {
		return http(port, false, "POST", path, cookie, form);
	}

	static String logon(String user, String password) throws Exception {
		return logon(port, user, password);
	}

	/** logs on to the monitor on that port: the session cookie */
	static String logon(int port, String user, String password) throws Exception {
		String page = http(port, false, "POST", "/CGI-LOGON", null, Map.of("SecretId", user, "pword", password));
		Matcher m = Pattern.compile("Set-Cookie: Maryland=(\\w+)").matcher(page);
		assertTrue(m.find(), page);
		return m.group(1);
	}

	static String attr(String tag, String name) {
		Matcher m = Pattern.compile("(?is)\\s" + name + "\\s*=\\s*(?:\"([^\"]*)\"|([^\\s>\"]+))").matcher(tag);
		return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
	}

	/** what a browser sends for the page's form: its fields, checked boxes and radios, each
	 *  list's selected (else first) option; no buttons */
	static Map<String, String> form(String page) {
		Map<String, String> f = new LinkedHashMap<>();
		Matcher m = Pattern.compile("(?is)<input([^>]*)>").matcher(page);
		while (m.find()) {
			String tag = m.group(1), name = attr(tag, "name"), type = attr(tag, "type");
			type = type == null ? "text" : type.toLowerCase();
			if (name == null || type.matches("submit|reset|button|image")
					|| type.matches("checkbox|radio") && !tag.matches("(?is).*\\schecked\\b.*"))
				continue;
			String value = attr(tag, "value");
			f.put(name, value != null ? value : type.equals("checkbox") ? "on" : "");
		}
		m = Pattern.compile("(?is)<select[^>]*name=\"([^\"]*)\"[^>]*>(.*?)</select>").matcher(page);
		while (m.find()) {
			Matcher o = Pattern.compile("(?is)<option([^>]*)>").matcher(m.group(2));
			String first = null, chosen = null;
			while (o.find()) {
				if (first == null)
					first = attr(o.group(1), "value");
				if (chosen == null && o.group(1).matches("(?is).*\\sselected\\b.*"))
					chosen = attr(o.group(1), "value");
			}
			if (first != null)
				f.put(m.group(1), chosen != null ? chosen : first);
		}
		return f;
	}

	/** the page's form with some fields set (a button pressed is one more field) */
	static Map<String, String> form(String page, String... nameValues) {
		Map<String, String> f = form(page);
		for (int i = 0; i < nameValues.length; i += 2)
			f.put(nameValues[i], nameValues[i + 1]);
		return f;
	}

	static List<String> all(String regex, String page) {
		List<String> found = new ArrayList<>();
		Matcher m = Pattern.compile(regex).matcher(page);
		while (m.find())
			found.add(m.group(1));
		return found;
	}

	static void assertHeading(String heading, String page) {
		assertTrue(page.startsWith("HTTP/1.1 200 OK\r\n") && page.contains("<h2>" + heading + "</h2>"), page);
	}

	/** the summary's device names, in the order shown */
	static List<String> names(String summary) {
		return all("REF=\\d+\">\\d+</a><input[^>]*></input></td><td>([^<]*)</td>", summary);
	}

	/** the summary's link to each device's modify/delete page */
	static String link(String summary, String name) {
		Matcher m = Pattern.compile("href=\"([^\"]*REF=(\\d+))\">\\d+</a><input[^>]*></input></td><td>"
				+ name + "</td>").matcher(summary);
		assertTrue(m.find(), summary);
		return "/" + m.group(1);
	}

	/** adds a device from its add page: the answer */
	static String add(String page, String... fields) throws Exception {
		return post("/CGI-ADD", admin, form(get("/" + page, admin), fields));
	}

	// ---- the jobs

	@Test
	void logonMenuAboutLogoffAndHttps() throws Exception {
		// no session: any page is the logon page
		assertTrue(get("/CGI-SUMMARY", null).contains("<h2>Logon to Hi-Track Monitor</h2>"));
		assertHeading("Logon Rejected", post("/CGI-LOGON", null, Map.of("SecretId", "Administrator", "pword", "wrong")));
		String c = logon("Administrator", "changeme");
		String menu = get("/CGI-MENUHEAD", c);
		for (String item : List.of("CGI-SUMMARY", "configFrame.html", "CGI-CALLHOMEHISTORY", "CGI-USERMANAGE", "CGI-ABOUT"))
			assertTrue(menu.contains("'" + item + "'"), item);
		assertTrue(get("/CGI-ABOUT", c).contains("<td>Administrator</td>"));
		assertTrue(get("/configFrame.html", c).contains("src=\"baseCfg.jlml\""));
		assertTrue(get("/addFrame.html", c).contains("src=\"addDFDevice.jlml\""));
		assertTrue(get("/HitMonClient.js", c).contains("function passwordCheck(form)"));
		// log off: the cookie no longer opens a page
		assertTrue(get("/CGI-LOGON", c).contains("Maryland=DELETE"));
		assertTrue(get("/CGI-ABOUT", c).contains("<h2>Logon to Hi-Track Monitor</h2>"));

		// HTTPS: an SSL security object names a JKS keystore; a monitor whose HTTPsCertName
		// names it serves the same pages over TLS
		Path https = dir.resolve("https");
		Files.createDirectories(https);
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "web", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "JKS", "-keystore", https.resolve("web.jks").toString(),
				"-storepass", "storepass1", "-keypass", "keypass1").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		String page = post("/CGI-USERMANAGE", admin, form(get("/CGI-USERMANAGE", admin), "typelist", "7"));
		page = post("/CGI-USERMANAGE", admin, form(page, "newUser", "webcert"));
		page = post("/CGI-USERMANAGE", admin, form(page, "detail", "webcert",
				"Certificate Store", https.resolve("web.jks").toString(),
				"Store Password", "storepass1", "Store Password_confirm", "storepass1",
				"Certificate Password", "keypass1", "Certificate Password_confirm", "keypass1"));
		assertTrue(page.contains("value=\"" + https.resolve("web.jks") + "\""), page);
		Files.copy(dir.resolve("object.dat28"), https.resolve("object.dat28"));
		int tlsPort = freePort();
		Process second = start(https, tlsPort, "HTTPsCertName = webcert\n");
		try {
			String r = http(tlsPort, true, "POST", "/CGI-LOGON", null, Map.of("SecretId", "Administrator", "pword", "changeme"));
			Matcher m = Pattern.compile("Set-Cookie: Maryland=(\\w+)").matcher(r);
			assertTrue(m.find(), r);
			assertTrue(http(tlsPort, true, "GET", "/CGI-MENUHEAD", m.group(1), null).contains("'CGI-ABOUT'"));
			assertTrue(http(tlsPort, true, "GET", "/CGI-ABOUT", m.group(1), null).contains("<td>Administrator</td>"));
		} finally {
			second.destroy();
			second.waitFor(20, TimeUnit.SECONDS);
		}
	}

	/** the summary with every device on one page */
	static String everything(String cookie) throws Exception {
		return post("/CGI-SUMMARY", cookie, form(get("/CGI-SUMMARY", cookie), "submit", "Refresh", "current", "1",
				"maxPage", "200", "devError", "on", "commError", "on", "noError", "on", "notQueried", "on"));
	}

	/** the summary's item reference of a device */
	static String ref(String summary, String name) {
		return link(summary, name).replaceAll(".*=", "");
	}

	@Test
	void summarySortPageFilterAndGroupCommands() throws Exception {
		for (int i = 0; i <= 10; i++)
			assertHeading("Add Successful", add("addDFDevice.jlml", "NAME", String.format("j9-%02d", i),
					"LOCATION", "room" + (10 - i), "IP1", "127.0.6." + (90 + i), "SUBMIT", "Add"));
		String all = everything(admin);
		// sort by name, descending, ten to a page; then the next page
		String s = post("/CGI-SUMMARY", admin, form(all, "downname.x", "4", "downname.y", "4", "maxPage", "10"));
		List<String> first = names(s);
		assertEquals(10, first.size());
		assertEquals(List.of("j9-10", "j9-01"), List.of(first.get(0), first.get(9)));
		assertEquals("j9-00", names(post("/CGI-SUMMARY", admin, form(s, "submit", "Next"))).get(0));
		// group: don't monitor two, then show only the devices not monitored; monitor one again
		post("/CGI-SUMMARY", admin, form(all, "submit", "Refresh", "groupCmd", "noMonitor",
				"item" + ref(all, "j9-00"), "on", "item" + ref(all, "j9-01"), "on"));
		Map<String, String> f = form(everything(admin), "submit", "Refresh");
		f.remove("devError");
		f.remove("commError");
		f.remove("noError");
		s = post("/CGI-SUMMARY", admin, f);
		assertEquals(List.of("j9-00", "j9-01"), names(s).stream().filter(n -> n.startsWith("j9")).sorted().toList());
		s = post("/CGI-SUMMARY", admin, form(s, "groupCmd", "monitor", "item" + ref(all, "j9-00"), "on", "submit", "Refresh"));
		assertEquals(List.of("j9-01"), names(s).stream().filter(n -> n.startsWith("j9")).toList());
		// the Monitor user may look, but not delete
		String m = logon("Monitor", "CHANGE_ME");
		String ms = get("/CGI-SUMMARY", m);
		assertFalse(ms.contains("groupCmd"));
		post("/CGI-SUMMARY", m, form(ms, "submit", "Refresh", "groupCmd", "delete", "item" + ref(all, "j9-02"), "on"));
		assertTrue(names(everything(admin)).contains("j9-02"));
		// sorted by model, with a switch not yet polled (it has no model)
		add("addFibre.jlml", "NAME", "j9-sw", "LOCATION", "lab", "IP1", "127.0.6.89", "SECURITYID", "public", "SUBMIT", "Add");
		all = everything(admin);
		assertTrue(names(post("/CGI-SUMMARY", admin, form(all, "upmodel.x", "4", "upmodel.y", "4"))).contains("j9-sw"));
		// the administrator deletes them all
		f = form(everything(admin), "submit", "Refresh", "groupCmd", "delete");
		for (String n : names(all))
			if (n.startsWith("j9"))
				f.put("item" + ref(all, n), "on");
		s = post("/CGI-SUMMARY", admin, f);
		assertTrue(names(s).stream().noneMatch(n -> n.startsWith("j9")), s);
	}

	@Test
	void addModifyDeleteDevices() throws Exception {
		assertHeading("Add Successful", add("addDFDevice.jlml", "NAME", "j10-df", "LOCATION", "lab",
				"IP1", "127.0.6.10", "IP2", "127.0.6.11", "SUBMIT", "Add"));
		assertHeading("Add Successful", add("addFibre.jlml", "NAME", "j10-sw", "LOCATION", "lab", "SERIAL", "SW1",
				"SITE_ID", "SITE1", "IP1", "127.0.6.12", "SECURITYID", "public", "SUBMIT", "Add"));
		assertHeading("Add Successful", add("addSoftware.jlml", "NAME", "j10-rsa", "LOCATION", "lab",
				"IP1", "127.0.6.13", "DEVTYPE", "HiRSA", "SUBMIT", "Add"));
		String s = everything(admin);
		assertTrue(names(s).containsAll(List.of("j10-df", "j10-sw", "j10-rsa")), s);
		// modify the switch from its page: new location, no longer monitored
		String page = get(link(s, "j10-sw"), admin);
		assertTrue(page.contains("name=\"SERIAL\" value=\"SW1\""), page);
		Map<String, String> f = form(page, "LOCATION", "hall", "SUBMIT", "Modify");
		f.remove("ENABLED");
		assertHeading("Modify Successful", post("/CGI-DELMOD", admin, f));
		page = get(link(s, "j10-sw"), admin);
		assertTrue(page.contains("name=\"LOCATION\" value=\"hall\""), page);
		assertTrue(page.contains("name=\"ENABLED\" value=\"enabled\">"), page);
		// delete the HiRSA server
		assertHeading("Delete Successful", post("/CGI-DELMOD", admin, form(get(link(s, "j10-rsa"), admin), "SUBMIT", "Delete")));
		assertFalse(names(everything(admin)).contains("j10-rsa"));
		// an add without its address field is answered by the error page
		f = form(get("/addDFDevice.jlml", admin), "NAME", "j10-bad", "SUBMIT", "Add");
		f.remove("IP1");
		assertHeading("Form Error", post("/CGI-ADD", admin, f));
	}

	/** the transport agents of the configDta page: type, then yes/no */
	static List<String> agents(String page) {
		return all("name=\"chaindex\" value=\"\\d+\"[^>]*></td><td>(\\w+</td><td>[^<]*</td><td>\\w+)", page)
				.stream().map(a -> a.replaceAll("</td><td>[^<]*</td><td>", " ")).toList();
	}

	@Test
	void configuration() throws Exception {
		String page = post("/CGI-BASECFG", admin, form(get("/baseCfg.jlml", admin), "cfg_QueryInterval", "600"));
		assertTrue(page.contains("name=\"cfg_QueryInterval\" value=\"600\""), page);
		assertTrue(read(dir.resolve("HitDFmon.config")).contains("QueryInterval = 600"));
		// a page's <jlselect nicselect> body is output once, its fields filled in
		Files.writeString(dir.resolve("Documents/nicSelect.jlml"), "<jlselect nicselect><select>#nic.def#</select></jlselect>");
		String nics = get("/nicSelect.jlml", admin);
		assertTrue(nics.contains("<select>") && nics.contains("</select>") && !nics.contains("#nic.def#"), nics);
		// a form whose check value is spent is refused
		assertHeading("Configuration Not Changed", post("/CGI-BASECFG", admin,
				form(page, "cfg_CheckValue", "0000", "cfg_QueryInterval", "700")));
		// transport agents: create one of each type
		page = get("/configDta.jlml", admin);
		int n = agents(page).size();
		for (String type : List.of("ftp", "http", "smtp", "dialup"))
			page = post("/CGI-BASECFG", admin, form(page, "submit", "Create", "chaNewType", type));
		assertEquals(List.of("FTP yes", "HTTPs yes", "SMTP yes", "DialUp yes"), agents(page).subList(n, n + 4));
		// edit the HTTPS agent: its port reaches the configuration
		page = post("/CGI-BASECFG", admin, form(page, "submit", "Show", "chaindex", "" + (n + 2)));
		page = post("/CGI-BASECFG", admin, form(page, "submit", "Submit", "cfg_httpshost", "127.0.6.3", "cfg_httpsport", "8443"));
		assertTrue(read(dir.resolve("HitDFmon.config")).matches("(?s).*HTTPsPort\\s*= 8443\\s.*HTTPsHost\\s*= 127.0.6.3\\s.*"));
		// an FTP password with a different confirmation
		page = post("/CGI-BASECFG", admin, form(page, "submit", "Show", "chaindex", "" + (n + 1)));
		assertHeading("Passwords Do Not Match", post("/CGI-BASECFG", admin,
				form(page, "submit", "Submit", "cfg_ftppass1", "secret1", "cfg_ftppass2", "secret2")));
		// move the dial-up agent to the top, disable it, delete it
		page = post("/CGI-BASECFG", admin, form(get("/configDta.jlml", admin), "submit", "Show", "chareorder", "" + (n + 4)));
		assertEquals("DialUp yes", agents(page).get(0));
		String config = read(dir.resolve("HitDFmon.config"));    // the new order is saved
		assertTrue(config.indexOf("DialUpComPort") < config.indexOf("HTTPsPort"), config);
		page = post("/CGI-BASECFG", admin, form(page, "submit", "Show", "chaindex", "1"));
		Map<String, String> f = form(page, "submit", "Submit");
		f.remove("cfg_chaenabled");
		page = post("/CGI-BASECFG", admin, f);
		assertEquals("DialUp no", agents(page).get(0));
		page = post("/CGI-BASECFG", admin, form(page, "submit", "Submit", "cfg_chadelete", "delete"));
		assertEquals(n + 3, agents(page).size());
		assertFalse(agents(page).contains("DialUp no"));
		// and the others made here go too (their hosts are not set)
		for (int i = n + 3; i > n; i--) {
			page = post("/CGI-BASECFG", admin, form(page, "submit", "Show", "chaindex", "" + i));
			page = post("/CGI-BASECFG", admin, form(page, "submit", "Submit", "cfg_chadelete", "delete"));
		}
		assertEquals(n, agents(page).size());
	}

	@Test
	void transportHistory() throws Exception {
		post("/CGI-BASECFG", admin, form(get("/baseCfg.jlml", admin), "cfg_SiteId", "WEBSITE"));
		add("addDFDevice.jlml", "NAME", "j12-df", "LOCATION", "lab", "IP1", "127.0.6.12", "SUBMIT", "Add");
		String page = post("/CGI-BASECFG", admin, form(get("/configDta.jlml", admin), "submit", "Create", "chaNewType", "ftp"));
		page = post("/CGI-BASECFG", admin, form(page, "submit", "Submit", "cfg_ftphost", "127.0.0.1",
				"cfg_ftpport", "" + freePort()));
		page = get("/CGI-CALLHOMEHISTORY", admin);
		assertTrue(page.contains("Current Transport Agents"), page);
		assertTrue(page.contains("value=\"Start Transport Activity\""), page);
		page = post("/CGI-CALLHOMEHISTORY", admin, Map.of("Cmd", "Request Report"));
		assertTrue(page.contains("<td>WEBSITE</td>"), page);
		assertTrue(page.contains("value=\"Stop Transport Activity\""), page);
		page = post("/CGI-CALLHOMEHISTORY", admin, Map.of("cmd", "Stop Transport Activity"));
		assertTrue(page.contains("value=\"Start Transport Activity\""), page);
		page = post("/CGI-CALLHOMEHISTORY", admin, Map.of("cmd", "Start Transport Activity"));
		assertTrue(page.contains("value=\"Stop Transport Activity\""), page);
		post("/CGI-CALLHOMEHISTORY", admin, Map.of("cmd", "Stop Transport Activity"));
	}

	@Test
	void userManagement() throws Exception {
		// the Monitor user's password
		String page = post("/CGI-USERMANAGE", admin, form(get("/CGI-USERMANAGE", admin), "typelist", "2", "detail", "Monitor"));
		assertTrue(page.contains("Detail for Monitor User 'Monitor'"), page);
		assertHeading("Passwords Do Not Match", post("/CGI-USERMANAGE", admin,
				form(page, "Password", "watch1", "Password_confirm", "watch2")));
		post("/CGI-USERMANAGE", admin, form(page, "Password", "watch1", "Password_confirm", "watch1"));
		assertHeading("Logon Rejected", post("/CGI-LOGON", null, Map.of("SecretId", "Monitor", "pword", "CHANGE_ME")));
		logon("Monitor", "watch1");
		post("/CGI-USERMANAGE", admin, form(page, "Password", "CHANGE_ME", "Password_confirm", "CHANGE_ME"));
		logon("Monitor", "CHANGE_ME");
		// an SNMP v3 user and a community; then the community goes
		page = post("/CGI-USERMANAGE", admin, form(page, "typelist", "4"));
		page = post("/CGI-USERMANAGE", admin, form(page, "newUser", "v3user"));
		assertTrue(page.contains("Detail for SNMP v3 'v3user'"), page);
		page = post("/CGI-USERMANAGE", admin, form(page, "typelist", "1"));
		page = post("/CGI-USERMANAGE", admin, form(page, "newUser", "private2"));
		assertEquals(List.of("public", "private2"), all("name=\"detail\" value=\"([^\"]*)\"", page));
		page = post("/CGI-USERMANAGE", admin, form(page, "delete_" + "LPLRLILVLALTLE2", "delete"));
		assertEquals(List.of("public"), all("name=\"detail\" value=\"([^\"]*)\"", page));
		page = post("/CGI-USERMANAGE", admin, form(page, "typelist", "4"));
		assertEquals(List.of("v3user"), all("name=\"detail\" value=\"([^\"]*)\"", page));
	}

	@Test
	void debugFlags() throws Exception {
		String page = post("/CGI-DEBUG", admin, form(get("/CGI-DEBUG", admin), "CALLHOME", "on", "SNMP", "on"));
		assertEquals(List.of("CALLHOME", "SNMP"), all("name=\"(\\w+)\" onChange=\\S+ checked", page));
		assertTrue(read(dir.resolve("HitDFmon.config")).contains("DebugFlags = 66"));
		post("/CGI-DEBUG", admin, Map.of("PROCESS", "PROCESS"));
		assertTrue(read(dir.resolve("HitDFmon.config")).contains("DebugFlags = 0"));
	}

	@Test
	void timeZone() throws Exception {
		String page = post("/CGI-TIMEZONE", admin, form(get("/timezone.jlml", admin),
				"cfg_TimeZoneName", "Asia/Tokyo", "cfg_tzdefault", "no"));
		assertTrue(page.contains("<strong>Asia/Tokyo</strong>"), page);
		assertTrue(page.contains("<option value=\"Asia/Tokyo\" selected"), page);
		assertTrue(read(dir.resolve("HitDFmon.config")).contains("TimeZoneName = Asia/Tokyo"));
		// a form that reaches the monitor in two parts is read whole
		page = http(port, false, "POST", "/CGI-TIMEZONE", admin, form(get("/timezone.jlml", admin), "cfg_TimeZoneName", "Europe/Paris", "cfg_tzdefault", "no"), true);
		assertTrue(page.contains("<strong>Europe/Paris</strong>"), page);
	}

	@Test
	void showLayouts() throws Exception {
		String page = post("/CGI-SHOWLAYOUTS", admin, form(get("/CGI-ABOUT", admin), "brocade", "on", "cisco", "on"));
		assertTrue(page.contains("<h2> XML Report Layout: Port</h2>"), page);
		assertTrue(page.contains("<h2> Report Layout: Cisco MDS Port</h2>"), page);
		assertFalse(page.contains("Nishan"), page);
	}
}
