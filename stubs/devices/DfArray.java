// Stand-in (stubs/) for a DF storage array (DF500, DF600, DF600H, DF700, DF800), written from what the
// monitor's DFpoll, Dfsc*, PageCode33_* and ByteRecord send and read, and from what DFfileFetch and
// CGI_DFSimpleTrace fetch over HTTP. Not the array: it answers the monitor with data of the layout
// its classes read, all components normal, or with a detached controller when started with "fault".
//  - TCP (DFport, 2000): the session 0x91 start, 0x13/0x14 CDB, 0x25/0x26/0x29/0x28 parameter data,
//    0x35/0x36/0x37/0x38 status, 0x99 quit; CDBs INQUIRY 0x12, MODE SENSE(10) 0x5A of pages 0x33,
//    0x30, 0x3A, 0x3E (0xE1 for 0x3E on DF700/800) and REQUEST SENSE 0x03. The size of page 0x33
//    tells the monitor the model.
//  - HTTP (80, on the JDK's HttpServer): the DF600/600H simple trace pages and the DF700/800
//    strc_start, nas_start_normal_nncN, nas_start_detail_nncN answers (STATUS:/URL:/MESSAGE:), then
//    the file at URL:. With "ng" (or ng=TEXT: start URLs holding TEXT) the start answers STATUS: NG.
// Start: java -cp <monitor's class path> devices.DfArray 127.0.9.1[:tcpport] DF600 [fault] [ng[=TEXT]]
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DfArray {

	// per model: page 0x33 length, controller status byte, serial and microcode offsets, sizes of pages
	// 0x30, 0x3A, 0x3E, the drive states of unit 0 (a nibble each) and how many bytes they fill
	private static final String[] MODELS = { "DF500", "DF600", "DF600H", "DF700", "DF800" };
	private static final int[][] LAYOUT = {
		{ 464, 3, 456, 392, 112, 336, 0, 48, 5 },
		{ 992, 0xB0, 96, 8, 240, 736, 10816, 304, 8 },
		{ 1696, 0xB0, 96, 112, 480, 1456, 21616, 400, 8 },
		{ 2864, 0x134, 32, 8, 480, 2356, 21616, 528, 8 },
		{ 7712, 0x190, 32, 8, 1960, 5296, 103688, 832, 8 } };
	private static final long BUSY_MS = 6000;	// how long a trace or log collection runs

	private final String address;
	private final int tcpPort;
	private final int model;
	private final String ng;
	private volatile boolean fault;
	public final String serial;
	private final Map<String, Long> collecting = new ConcurrentHashMap<>();
	private ServerSocket server;
	private HttpServer http;

	public DfArray(String address, int tcpPort, String model, boolean fault, String ng) {
		this.address = address;
		this.tcpPort = tcpPort;
		this.model = java.util.Arrays.asList(MODELS).indexOf(model.toUpperCase());
		if (this.model < 0)
			throw new IllegalArgumentException("model " + model + " is none of " + String.join(", ", MODELS));
		this.fault = fault;
		this.ng = ng;
		serial = String.format("%08d", 80000000 + (address.hashCode() & 0xFFFF));
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("usage: devices.DfArray ADDRESS[:TCPPORT] MODEL [fault] [ng[=TEXT]]  (MODEL: DF500 DF600 DF600H DF700 DF800)");
			return;
		}
		String[] hostPort = args[0].split(":");
		boolean fault = false;
		String ng = null;
		for (int i = 2; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("fault"))
				fault = true;
			else if (args[i].toLowerCase().startsWith("ng"))
				ng = args[i].length() > 3 ? args[i].substring(3) : "";
		}
		DfArray array = new DfArray(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 2000, args[1], fault, ng);
		array.start();
		System.out.println(array.describe() + ": TCP " + hostPort[0] + ":" + array.tcpPort + ", HTTP " + hostPort[0] + ":80");
	}

	String describe() {
		return MODELS[model] + " serial " + serial + (fault ? " with a failed controller" : "") + (ng != null ? ", log requests" + (ng.isEmpty() ? "" : " holding " + ng) + " answer NG" : "");
	}

	/** Listens on the TCP port and on HTTP port 80. */
	public void start() throws IOException {
		InetAddress ip = InetAddress.getByName(address);
		server = new ServerSocket(tcpPort, 10, ip);
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> session(s), "DfArray-session");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "DfArray-" + address);
		accept.setDaemon(true);
		accept.start();
		http = HttpServer.create(new InetSocketAddress(ip, 80), 10);
		http.createContext("/", this::web);
		http.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
		if (http != null)
			http.stop(0);
	}

	public void setFault(boolean fault) {
		this.fault = fault;
	}

	// ---- TCP session ----

	private void session(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte flags = 0;
			byte[] data = null;
			boolean linked = false;
			while (true) {
				// opcode, a byte, the length of what follows; with extended flags the parameter
				// messages 0x26 and 0x28 carry a 4-byte length (two more bytes)
				byte[] head = new byte[6];
				in.readFully(head, 0, 4);
				int at = 4;
				if ((flags & 2) != 0 && (head[0] == 0x26 || head[0] == 0x28)) {
					in.readFully(head, 4, 2);
					at = 6;
				}
				byte[] msg = new byte[at + (head[at - 1] & 0xFF)];
				System.arraycopy(head, 0, msg, 0, at);
				in.readFully(msg, at, msg.length - at);
				switch (msg[0]) {
				case (byte) 0x91:		// utility start: the flags the monitor asks for are granted
					flags = msg[7];
					out.write(new byte[] { 0x13, 0, 0, 2, 0, flags });
					break;
				case 0x14:				// the CDB: the link bit in its last byte says another follows
					data = answer(msg);
					linked = (msg[msg.length - 1] & 1) != 0;
					out.write(new byte[] { 0x25, 0, 0, 0 });
					break;
				case 0x26:
					out.write(parameterData(data, (flags & 2) != 0));
					break;
				case 0x28:
					out.write(new byte[] { 0x35, 0, 0, 0 });
					break;
				case 0x36:				// good status; bytes 6 on stay 0 (no sense data)
					out.write(new byte[] { 0x37, 0, 0, 2, 0, 0, 0, 0 });
					break;
				case 0x38:
					out.write(linked ? new byte[] { 0x13, 0, 0, 2, 0, flags } : new byte[] { (byte) 0x99, 0, 0, 0 });
					break;
				default:				// interface error, protocol
					out.write(new byte[] { 0x37, 0x40, 0, 2, 0x01, 0, 0, 0 });
				}
				out.flush();
			}
		} catch (IOException e) {
			// the monitor closed the session
		}
	}

	private static byte[] parameterData(byte[] data, boolean extended) {
		ByteArrayOutputStream b = new ByteArrayOutputStream(data.length + 6);
		b.write(0x29);
		b.write(0);
		if (extended) {
			b.write(data.length >>> 24);
			b.write(data.length >>> 16);
		}
		b.write(data.length >>> 8);
		b.write(data.length);
		b.writeBytes(data);
		return b.toByteArray();
	}

	private byte[] answer(byte[] msg) {
		int op = msg[4] & 0xFF;
		switch (op) {
		case 0x12:
			return inquiry();
		case 0x03:					// fixed-format sense data, no sense
			byte[] sense = new byte[18];
			sense[0] = 0x70;
			sense[7] = 10;
			return sense;
		case 0x5A:
		case 0xE1:
			return modeSense(msg[6] & 0xFF);
		default:
			return new byte[0];
		}
	}

	private byte[] inquiry() {
		byte[] d = new byte[96];
		java.util.Arrays.fill(d, 8, 56, (byte) ' ');
		d[2] = 4;
		d[3] = 2;
		d[4] = (byte) (d.length - 5);
		put(d, 8, "HITACHI");
		put(d, 16, (model == 2 ? "DF600" : MODELS[model]) + "F");
		put(d, 32, "0000" + (model == 2 ? "D60H" : serial.substring(4)));
		return d;
	}

	// mode parameter header (8 bytes) and a block descriptor (8 bytes), then the page: code, 2-byte length, data
	private byte[] modeSense(int pageCode) {
		int[] l = LAYOUT[model];
		int size = pageCode == 0x33 ? l[0] : pageCode == 0x30 ? l[4] : pageCode == 0x3A ? l[5] : pageCode == 0x3E ? l[6] : 0;
		byte[] d = new byte[16 + size];
		int n = d.length - 2;
		d[0] = (byte) (n >>> 8);
		d[1] = (byte) n;
		d[7] = 8;
		d[14] = 2;				// block length 512
		if (size == 0)
			return d;
		d[16] = (byte) pageCode;
		d[17] = (byte) ((size - 3) >>> 8);
		d[18] = (byte) (size - 3);
		if (pageCode == 0x33) {
			put(d, 16 + l[2], model == 0 ? serial.substring(4) : serial);
			put(d, 16 + l[3], model >= 3 ? "0862/A-M" : "0770/B");
			java.util.Arrays.fill(d, 16 + l[7], 16 + l[7] + l[8], (byte) 0xDD);	// drives installed, normal
			if (l[8] == 8)
				d[16 + l[7] + 7] = (byte) 0xD0;	// fifteen on a unit
			if (model == 0)
				d[16 + 6] = 1;		// DF500 fan installed and normal
			if (model == 3) {	// DF700: two NNCs, each with two DIMMs, a power supply and a fan installed,
				d[16 + 1908] = 2;	// normal, and a host connector not installed
				d[16 + 1909] = 2;
				d[16 + 1910] = d[16 + 1911] = d[16 + 1912] = 1;
				for (int nnc : new int[] { 1844, 1876 }) {
					d[16 + nnc] = 3;
					d[16 + nnc + 2] = d[16 + nnc + 4] = 1;
				}
			}
			if (fault)
				d[16 + l[1]] = (byte) 0xE0;	// controller detached
		}
		return d;
	}

	private static void put(byte[] d, int at, String s) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, d, at, b.length);
	}

	// ---- HTTP ----

	private void web(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring(1);
		byte[] body;
		String type = "text/html";
		if (path.equals("normal/ssa/smpl_trc_dec.htm"))
			body = page("Simple Trace", "<form action=\"/normal/ssa/smpl_trc_exe.htm\"><input type=\"submit\" value=\"Execute\"></form>");
		else if (path.equals("normal/ssa/smpl_trc_exe.htm")) {
			collecting.put("SMPL", System.currentTimeMillis());
			body = executing();
		} else if (path.equals("normal/cga/SmplTrcChg.cgi/RES"))
			body = done("SMPL") ? page("Simple Trace", "Collected.<input type=\"button\" name=\"btn\" value=\"Download\""
					+ " onclick=\"document.location='/normal/cga/GetTrace.cgi/0/SMPL'\">") : executing();
		else if (path.equals("normal/cga/GetTrace.cgi/0/SMPL") || path.startsWith("get_")) {
			body = traceFile(path);
			type = "application/octet-stream";
		} else if (path.equals("strc_start") || path.startsWith("nas_start_")) {
			String name = path.equals("strc_start") ? "strc" : path.substring("nas_start_".length());
			if (ng != null && path.contains(ng))
				body = status("NG", null, "Collection refused: " + name + " not ready");
			else {
				collecting.put(name, System.currentTimeMillis());
				body = status("OK", "status_" + name, "Collection started");
			}
		} else if (path.startsWith("status_")) {
			String name = path.substring("status_".length());
			body = !collecting.containsKey(name) ? status("NG", null, "No collection running")
					: done(name) ? status("END", "get_" + name, "Collection complete") : status("OK", path, "Collecting");
		} else {
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	private boolean done(String name) {
		Long started = collecting.get(name);
		return started != null && System.currentTimeMillis() - started >= BUSY_MS;
	}

	private static byte[] page(String title, String content) {
		return ("<html><head><title>" + title + "</title></head><body>\r\n" + content + "\r\n</body></html>\r\n").getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] executing() {
		return ("<html><head><meta http-equiv=\"Refresh\" content=\"5;URL=/normal/cga/SmplTrcChg.cgi/RES\"></head>"
				+ "<body>Simple Trace: Now Executing...</body></html>\r\n").getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] status(String status, String url, String message) {
		return ("STATUS: " + status + "\r\n" + (url != null ? "URL: " + url + "\r\n" : "") + "MESSAGE: " + message + "\r\n")
				.getBytes(StandardCharsets.US_ASCII);
	}

	// the file collected: a text line naming it, then the array's page 0x33 as it stands
	private byte[] traceFile(String path) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes((MODELS[model] + " " + serial + " " + path + " " + new Date() + "\r\n").getBytes(StandardCharsets.US_ASCII));
		byte[] page = modeSense(0x33);
		b.write(page, 16, page.length - 16);
		return b.toByteArray();
	}
}
