// Stand-in (stubs/) for a HiRSA server (HiCommand Remote Support Assistant beside Device Manager),
// written from what DeviceSW_HiRsa, FileEntry and CGI_DevSoftDetail fetch and read. Not HiRSA: on
// the JDK's HttpServer it serves a folder as program/HiRSA/DeviceManager/, each directory as HTML
// lines <LI><A HREF="name">name</A> (DeviceSW_HiRsa takes the link text as the name). Names are
// those FileEntry decodes: directories <yyyyMMdd>_<HHmmssSSS> hold failure analysis files, PRD holds
// product files, files are <TYPE>_<PRODUCT>_<address>_<yyyyMMdd>_<HHmmssSSS>.<ext>. An empty folder
// is filled with a PRD jar and two FAL directories, each a jar holding the XML that CGI_DevSoftDetail
// shows; each line "fal" on standard input adds a new FAL directory.
// Start: java -cp <monitor's class path> devices.HiRsaServer 127.0.11.1[:port] [folder]
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class HiRsaServer {

	static final String ROOT = "/program/HiRSA/DeviceManager/";

	final HttpServer server;
	final File folder;
	private final String address;

	/** Serves folder on host[:port] (port 23015 if none, 0 for any free one). */
	public HiRsaServer(String hostPort, File folder) throws IOException {
		int colon = hostPort.indexOf(':');
		address = colon < 0 ? hostPort : hostPort.substring(0, colon);
		this.folder = folder;
		if (!new File(folder, "PRD").isDirectory()) {
			long now = System.currentTimeMillis();
			writeJar("PRD", "PRD", new Date(now - 7200000), prdXml(new Date(now - 7200000)));
			addFal(new Date(now - 3600000));
			addFal(new Date(now - 1800000));
		}
		server = HttpServer.create(new InetSocketAddress(address, colon < 0 ? 23015 : Integer.parseInt(hostPort.substring(colon + 1))), 0);
		server.createContext(ROOT, this::serve);
		server.start();
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	/** A new failure analysis directory dated now holding its FAL jar: its name. */
	public String addFal() throws IOException { return addFal(new Date()); }

	private String addFal(Date when) throws IOException {
		String dir = stamp(when);
		writeJar(dir, "FAL", when, "<?xml version=\"1.0\"?>\n<HiCommandRemoteSupportAssistant APIVersion=\"5.0\">\n"
				+ "<EnvironmentInfo><FaultInfo Time=\"" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(when)
				+ "\" Code=\"KAIC0" + dir.substring(9, 13) + "-E\" Message=\"Storage subsystem reported a failure\""
				+ " Comment=\"Collected by HiRSA\"/></EnvironmentInfo>\n</HiCommandRemoteSupportAssistant>\n");
		return dir;
	}

	private String prdXml(Date when) {
		return "<?xml version=\"1.0\"?>\n<HiCommandRemoteSupportAssistant APIVersion=\"5.0\">\n<FileInfo Time=\""
				+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(when) + "\" Address=\"" + address + "\"/>\n"
				+ "<LicenseInfo><ManagerInfo ComponentName=\"HiCommand Device Manager\" Version=\"5.9.0\" OS=\"Linux\" Address=\""
				+ address + "\">\n<SubSystemInfo Type=\"DF700\" Serial=\"75010001\" Size=\"2048\"/>\n"
				+ "<SubSystemInfo Type=\"USP\" Serial=\"10001\" Size=\"8192\"/>\n</ManagerInfo></LicenseInfo>\n"
				+ "</HiCommandRemoteSupportAssistant>\n";
	}

	/** dir/TYPE_DVM_address_stamp.jar holding TYPE_DVM_address_stamp.xml */
	private void writeJar(String dir, String type, Date when, String xml) throws IOException {
		String name = type + "_DVM_" + address + "_" + stamp(when);
		File d = new File(folder, dir);
		d.mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(d, name + ".jar")))) {
			jar.putNextEntry(new ZipEntry(name + ".xml"));
			jar.write(xml.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String stamp(Date when) { return new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(when); }

	private void serve(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring(ROOT.length());
		File f = new File(folder, path);
		byte[] body;
		if (path.contains("..") || !f.exists()) {
			body = "Not Found".getBytes();
			x.sendResponseHeaders(404, body.length);
		} else {
			if (f.isDirectory()) {
				StringBuilder page = new StringBuilder("<HTML><BODY><UL>\n");
				String[] names = f.list();
				Arrays.sort(names);
				for (String n : names)
					page.append("<LI><A HREF=\"").append(n).append("\">").append(n).append("</A>\n");
				body = page.append("</UL></BODY></HTML>\n").toString().getBytes();
			} else
				body = Files.readAllBytes(f.toPath());
			x.sendResponseHeaders(200, body.length);
		}
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		HiRsaServer s = new HiRsaServer(args[0], new File(args.length > 1 ? args[1] : "hirsa"));
		System.out.println("HiRSA on " + s.address + ":" + s.port() + ROOT + " from " + s.folder + "; \"fal\" adds a FAL directory");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; )
			if (line.trim().equals("fal"))
				System.out.println("added " + s.addFal());
	}
}
