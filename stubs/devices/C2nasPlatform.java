// Stand-in (stubs/) for a HiC2nas (Essential NAS Platform) with two controllers, written from what
// DeviceSW_HiC2nas fetches and reads. Not the NAS: each controller is an HTTPS server (the JDK's
// HttpsServer) with a self-signed certificate that the stand-in makes with the JDK's keytool into
// <folder>/c2nas.p12 (password changeit); the monitor polls its controllers through the JDK's trust
// store, so it is started with -Djavax.net.ssl.trustStore=<folder>/c2nas.p12
// -Djavax.net.ssl.trustStorePassword=changeit. Each controller answers
//  - /cgi-bin/htm_nasinfo.pl: its hardware status <Report><Unit>..</Unit><Config>..</Config></Report>,
//  - /cgi-bin/htm_getevent.pl: <Report> with the <Event>s it logged since the last time it was asked,
//  - /cgi-bin/htm_getlog.pl: STATUS: OK, and collects its log, then /logs/naslog.tar.gz serves it.
// A line "error N" or "info N" on standard input logs an event on controller N (0 or 1).
// Start: java -cp <monitor's class path> devices.C2nasPlatform 127.0.11.3[:port] 127.0.11.4[:port] [folder]
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class C2nasPlatform {

	static final String SERIAL = "C2N20240001";
	static final char[] PASSWORD = "changeit".toCharArray();

	final File folder;
	public final File keyStore;
	private final HttpsServer[] controllers = new HttpsServer[2];
	private final StringBuilder[] events = { new StringBuilder(), new StringBuilder() };
	private final String[] log = { "", "" };
	private int eventCount;

	/** Controllers 0 and 1 on host[:port] each (443 if none, 0 for any free one). */
	public C2nasPlatform(String controller0, String controller1, File folder) throws IOException, GeneralSecurityException {
		this.folder = folder;
		folder.mkdirs();
		keyStore = new File(folder, "c2nas.p12");
		String[] hostPorts = { controller0, controller1 };
		String[] hosts = { host(controller0), host(controller1) };
		if (!keyStore.exists())
			keytool(hosts);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		for (int n = 0; n < 2; n++) {
			int c = n, colon = hostPorts[n].indexOf(':');
			HttpsServer s = HttpsServer.create(new InetSocketAddress(hosts[n],
					colon < 0 ? 443 : Integer.parseInt(hostPorts[n].substring(colon + 1))), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(tls));
			s.createContext("/cgi-bin/htm_nasinfo.pl", x -> answer(x, hardware(c)));
			s.createContext("/cgi-bin/htm_getevent.pl", x -> answer(x, takeEvents(c)));
			s.createContext("/cgi-bin/htm_getlog.pl", x -> answer(x, collectLog(c)));
			s.createContext("/logs/naslog.tar.gz", x -> answer(x, log[c].isEmpty() ? null : tarGz(log[c])));
			s.start();
			controllers[n] = s;
			event(n, "Info", "Controller node" + n + " started");
		}
	}

	private static String host(String hostPort) {
		int colon = hostPort.indexOf(':');
		return colon < 0 ? hostPort : hostPort.substring(0, colon);
	}

	/** A self-signed certificate for both controller addresses, made by the JDK's keytool. */
	private void keytool(String[] hosts) throws IOException {
		try {
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
					"-alias", "c2nas", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=" + hosts[0] + ", O=C2nasPlatform stand-in", "-ext", "SAN=ip:" + hosts[0] + (hosts[1].equals(hosts[0]) ? "" : ",ip:" + hosts[1]))
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			if (p.waitFor() != 0)
				throw new IOException("keytool: " + out);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public int port(int controller) { return controllers[controller].getAddress().getPort(); }

	public void stop() {
		for (HttpsServer s : controllers)
			s.stop(0);
	}

	/** Logs an event (severity Info, Warning or Error) on a controller. */
	public synchronized void event(int controller, String severity, String desc) {
		events[controller].append("<Event><Date>").append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()))
				.append("</Date><ReportOn>node").append(controller).append("</ReportOn><ClusterNodeId>node").append(controller)
				.append("</ClusterNodeId><Severity>").append(severity).append("</Severity><Source>KAQG").append(++eventCount)
				.append("</Source><Desc>").append(desc).append("</Desc><Serial>").append(SERIAL).append("</Serial></Event>\r\n");
	}

	private synchronized String takeEvents(int controller) {
		String list = "<?xml version=\"1.0\"?>\r\n<Report>\r\n" + events[controller] + "</Report>\r\n";
		events[controller].setLength(0);
		return list;
	}

	private String hardware(int controller) {
		return "<?xml version=\"1.0\"?>\r\n<Report>\r\n<Unit><ClusterNodeId>node" + controller + "</ClusterNodeId><SerialNumber>"
				+ SERIAL + "</SerialNumber><NasOsVersion>02-01-00-00</NasOsVersion><BootDate>2024/01/01 00:00:00</BootDate></Unit>\r\n"
				+ "<Config>\r\n" + fru("PowerSupply", 0, "PS0", "AC", "OK") + fru("PowerSupply", 1, "PS1", "AC", "OK")
				+ fru("Fan", 0, "FAN0", "", "OK") + fru("Disk", 0, "HDD0", "SAS", "OK") + fru("Disk", 1, "HDD1", "", "Not installed")
				+ "</Config>\r\n</Report>\r\n";
	}

	private static String fru(String fru, int index, String slot, String type, String status) {
		return "<" + fru + "><Index>" + index + "</Index><Slot>" + slot + "</Slot><Type>" + type + "</Type><Status>"
				+ status + "</Status></" + fru + ">\r\n";
	}

	private synchronized String collectLog(int controller) {
		log[controller] = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " node" + controller
				+ " log collected\n";
		return "STATUS: OK\r\n";
	}

	/** A tar holding naslog.txt, gzipped. */
	private static byte[] tarGz(String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.US_ASCII), header = new byte[512];
		String[][] fields = { { "naslog.txt", "0" }, { "0000644", "100" }, { "0000000", "108" }, { "0000000", "116" },
				{ String.format("%011o", data.length), "124" }, { String.format("%011o", System.currentTimeMillis() / 1000), "136" },
				{ "        ", "148" }, { "0", "156" }, { "ustar", "257" }, { "00", "263" } };
		for (String[] f : fields)
			System.arraycopy(f[0].getBytes(StandardCharsets.US_ASCII), 0, header, Integer.parseInt(f[1]), f[0].length());
		int sum = 0;
		for (byte b : header)
			sum += b & 0xff;
		System.arraycopy(String.format("%06o\0 ", sum).getBytes(StandardCharsets.US_ASCII), 0, header, 148, 8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
			gz.write(header);
			gz.write(data);
			gz.write(new byte[512 - data.length % 512 + 1024]);
		}
		return bytes.toByteArray();
	}

	private static void answer(HttpExchange x, Object body) throws IOException {
		byte[] b = body == null ? "Not Found".getBytes() : body instanceof byte[] ? (byte[]) body : body.toString().getBytes();
		x.sendResponseHeaders(body == null ? 404 : 200, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	public static void main(String[] args) throws Exception {
		C2nasPlatform s = new C2nasPlatform(args[0], args[1], new File(args.length > 2 ? args[2] : "c2nas"));
		System.out.println("HiC2nas controllers on " + args[0] + " and " + args[1] + "; start the monitor with -Djavax.net.ssl.trustStore="
				+ s.keyStore.getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=changeit; \"error N\" or \"info N\" logs an event");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+");
			if (w.length == 2 && w[1].matches("[01]")) {
				s.event(Integer.parseInt(w[1]), w[0].equalsIgnoreCase("error") ? "Error" : "Info", "Operator test " + w[0]);
				System.out.println("logged " + line);
			}
		}
	}
}
