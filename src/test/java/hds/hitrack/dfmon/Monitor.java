package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test scope: the monitor run as a user starts it (HitDFmon.main in a JVM of its own, in a working
 * folder holding Documents/ and ftpDir/ and a HitDFmon.config of the given lines, on a free web
 * port), logged on to its web UI as Administrator. Closing it stops the JVM.
 */
public class Monitor implements AutoCloseable {

	public final Path dir;
	public final int port;
	private final Process process;
	private String cookie;

	/** jvmOptions: e.g. -Dname=value for the monitor's JVM */
	public Monitor(Path dir, List<String> jvmOptions, String... configLines) throws Exception {
		this.dir = dir;
		port = freePort();
		List<String> config = new ArrayList<>(List.of("HTMLservicePort=" + port));
		config.addAll(List.of(configLines));
		Files.write(dir.resolve("HitDFmon.config"), config);
		process = start(dir, jvmOptions);
		long end = System.currentTimeMillis() + 60000;
		while (cookie == null) {
			if (!process.isAlive() || System.currentTimeMillis() > end)
				throw new IllegalStateException("monitor not answering: " + Files.readString(dir.resolve("out.txt")));
			try {
				post("/CGI-LOGON", "SecretId", "Administrator", "pword", "changeme");
			} catch (IOException notYet) {
				Thread.sleep(300);
			}
		}
	}

	/** a port free on 127.0.0.1 now */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/** runs HitDFmon.main with the arguments in the folder (after adding Documents/ and ftpDir/), output to out.txt */
	public static Process start(Path dir, List<String> jvmOptions, String... args) throws IOException {
		if (!Files.exists(dir.resolve("Documents")))
			Files.createSymbolicLink(dir.resolve("Documents"), Path.of("Documents").toAbsolutePath());
		Files.createDirectories(dir.resolve("ftpDir"));
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
		cmd.addAll(jvmOptions);
		cmd.addAll(List.of("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"hds.hitrack.dfmon.HitDFmon"));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
	}

	public String get(String path) throws IOException {
		return request(path, null);
	}

	/** POSTs the name, value pairs as a form */
	public String post(String path, String... nameValues) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2)
			form.append(i > 0 ? "&" : "").append(URLEncoder.encode(nameValues[i], StandardCharsets.ISO_8859_1))
					.append('=').append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.ISO_8859_1));
		return request(path, form.toString());
	}

	private String request(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setReadTimeout(120000);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			List<String> set = c.getHeaderFields().getOrDefault("Set-Cookie", List.of());
			for (String s : set)
				if (s.startsWith(HTTPService.accessCookie + "=") && !s.contains("DELETE"))
					cookie = s.split(";")[0];
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/** the day's log, HiTrack<yyyymmdd>.log, with what the JVM printed */
	public String log() throws IOException {
		StringBuilder all = new StringBuilder(Files.readString(dir.resolve("out.txt")));
		try (Stream<Path> s = Files.list(dir)) {
			for (Path log : (Iterable<Path>) s.filter(f -> f.getFileName().toString().matches("HiTrack\\d{8}\\.log"))::iterator)
				all.append(Files.readString(log, StandardCharsets.ISO_8859_1));
		}
		return all.toString();
	}

	/** waits until the log holds the text (the log is written out every 1.8 s): the log */
	public String awaitLog(String text, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		String log;
		while (!(log = log()).contains(text)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("not logged in " + seconds + " s: " + text + "\n" + log);
			Thread.sleep(300);
		}
		return log;
	}

	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor(30, TimeUnit.SECONDS);
	}
}
