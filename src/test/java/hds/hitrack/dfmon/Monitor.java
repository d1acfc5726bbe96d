package hds.hitrack.dfmon;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test scope: the monitor run as a user starts it (WebUiTest.java: HitDFmon.main in a JVM of its own)
 * in a working folder holding Documents/, ftpDir/ and a HitDFmon.config of the given lines on a free
 * web port, logged on to its web UI as Administrator (WebUiTest.http); its log. Closing it stops the JVM.
 */
class Monitor implements AutoCloseable {

	final Path dir;
	final int port;
	private final Process process;
	private String cookie;

	/** jvmOptions: e.g. -Dname=value for the monitor's JVM */
	Monitor(Path dir, List<String> jvmOptions, String... configLines) throws Exception {
		this.dir = dir;
		port = WebUiTest.freePort();
		// The port line comes first, ahead of the caller's lines.
		List<String> config = new ArrayList<>(List.of("HTMLservicePort=" + port));
		config.addAll(List.of(configLines));
		Files.write(dir.resolve("HitDFmon.config"), config);
		process = start(dir, jvmOptions);
		long end = System.currentTimeMillis() + 60000;
		// Logon is retried until it returns a cookie. An IOException means the web port is not
		// listening yet.
		while (cookie == null) {
			// A JVM that has exited, or a minute gone by, ends the wait with what the JVM printed.
			if (!process.isAlive() || System.currentTimeMillis() > end)
				throw new IllegalStateException("monitor not answering: " + WebUiTest.read(dir.resolve("out.txt")));
			try {
				// These are the default Administrator credentials of a fresh folder.
				cookie = WebUiTest.logon(port, "Administrator", "changeme");
			} catch (java.io.IOException notYet) {
				Thread.sleep(300);
			}
		}
	}

	/** HitDFmon with the arguments in the folder, given Documents/ and ftpDir/ */
	static Process start(Path dir, List<String> jvmOptions, String... args) throws Exception {
		// Documents is a link to the project's own Documents, so the monitor serves the real
		// pages. A link that already exists is kept when the folder is started again.
		if (!Files.exists(dir.resolve("Documents")))
			Files.createSymbolicLink(dir.resolve("Documents"), Path.of("Documents").toAbsolutePath());
		Files.createDirectories(dir.resolve("ftpDir"));
		return WebUiTest.java(dir, jvmOptions, args);
	}

	/** the whole answer (status line, headers, page) */
	String get(String path) throws Exception {
		return WebUiTest.http(port, false, "GET", path, cookie, null);
	}

	/** POSTs the name, value pairs as a form: the whole answer */
	String post(String path, String... nameValues) throws Exception {
		Map<String, String> form = new LinkedHashMap<>();
		// nameValues must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameValues.length; i += 2)
			form.put(nameValues[i], nameValues[i + 1]);
		return WebUiTest.http(port, false, "POST", path, cookie, form);
	}

	/** the day's log, HiTrack<yyyymmdd>.log, after what the JVM printed */
	String log() throws Exception {
		StringBuilder all = new StringBuilder(WebUiTest.read(dir.resolve("out.txt")));
		try (Stream<Path> s = Files.list(dir)) {
			// Every day's log that matches is appended. ISO-8859-1 decodes any byte without error.
			for (Path log : (Iterable<Path>) s.filter(f -> f.getFileName().toString().matches("HiTrack\\d{8}\\.log"))::iterator)
				all.append(Files.readString(log, StandardCharsets.ISO_8859_1));
		}
		return all.toString();
	}

	/** waits until the log holds the text (the log is written out every 1.8 s): the log */
	String awaitLog(String text, int seconds) throws Exception {
		// The 1000L keeps seconds × 1000 from overflowing int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		String log;
		// The whole log is read again on every try, every 300 ms.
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
