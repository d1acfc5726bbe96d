// Stand-in (stubs/) for the telnet command line of a fibre-channel switch, as the monitor's scripts
// (Script, TelnetClient) see it: not the switch. It asks "login: " and "Password: ", then shows the
// prompt "Switch> " and answers "show system" and "show port" with a few lines; "exit" or "logout"
// ends the session, anything else gets "Error: unknown command". What it receives is echoed (the
// password as an empty line), as a telnet server echoes what is typed. Started with "more", a pager's
// "--More-- " follows each command's output where the prompt should: the prompt never comes back.
// Start: java -cp <monitor's class path> devices.TelnetSwitch 127.0.13.1[:port] [more]  (port 23)
package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TelnetSwitch implements AutoCloseable {

	final ServerSocket server;
	final boolean more;

	public TelnetSwitch(String address, boolean more) throws IOException {
		int i = address.indexOf(':');
		server = new ServerSocket(i < 0 ? 23 : Integer.parseInt(address.substring(i + 1)), 5,
				InetAddress.getByName(i < 0 ? address : address.substring(0, i)));
		this.more = more;
		Thread t = new Thread(this::accept, "TelnetSwitch");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				new Thread(() -> session(s)).start();
			}
		} catch (IOException closed) {
		}
	}

	void session(Socket s) {
		try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			write(out, "Switch stand-in\r\nlogin: ");
			String user = readLine(in, out, true);
			write(out, "Password: ");
			readLine(in, out, false);
			write(out, "Welcome " + user + "\r\nSwitch> ");
			for (String cmd; (cmd = readLine(in, out, true)) != null && !cmd.equals("exit") && !cmd.equals("logout"); ) {
				if (cmd.equals("show system"))
					write(out, "Name: Switch1\r\nModel: ED-6064\r\nFirmware: 09.01.00\r\nStatus: Online\r\n");
				else if (cmd.equals("show port"))
					write(out, "Port 0: Online\r\nPort 1: Offline\r\n");
				else if (!cmd.isEmpty())
					write(out, "Error: unknown command\r\n");
				write(out, more ? "--More-- " : "Switch> ");
			}
		} catch (IOException gone) {
		}
	}

	/** a line up to LF, CR dropped, telnet commands (IAC ...) skipped; echoed when asked, else a bare line end */
	static String readLine(InputStream in, OutputStream out, boolean echo) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; ) {
			if (b < 0)
				return null;
			if (b == 255) {
				int cmd = in.read();
				if (cmd >= 251)
					in.read();
			} else if (b != '\r' && b != 0)
				line.write(b);
		}
		String text = line.toString();
		write(out, (echo ? text : "") + "\r\n");
		return text.trim();
	}

	static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes());
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		new TelnetSwitch(args[0], args.length > 1 && args[1].equals("more"));
		Thread.currentThread().join();
	}
}
