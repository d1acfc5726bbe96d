package CalnoRio;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Base64;

/**
 * A blocking TCP client, on the calling thread: connects (from LocalHost, directly or
 * through a firewall: 1 tunnel (HTTP CONNECT), 2 SOCKS4, 3 SOCKS5), sends, and hands what
 * it receives to processData cut at eol (with true) or as it comes (false), while a
 * caller waits. The hooks below are for the protocol on top of it.
 */
public class ClientBase extends TcpConnection {

	public boolean initialized;
	public int status;
	public int presetStatus;
	public int replyCode;
	public int phase;
	public byte[] eol = LINE_END;
	public int lineLength;
	public ComponentException lastError;
	public SocketFactory fileOpener = new ReusingSocketHelper();

	public String remoteHost = "";
	public int remotePort;
	public String localHost = "";
	public int firewallType;
	public String firewallHost = "";
	public int firewallPort;
	public String firewallUser = "";
	public String firewallPassword = "";

	public Socket socket;
	private InputStream in;
	private OutputStream out;
	private boolean waiting;
	private final ByteArrayBuilder input = new ByteArrayBuilder();
	private final byte[] chunk = new byte[16384];

	/** sink, owner: the component's event receiver and the component (the protocol on top keeps what it needs). */
	public ClientBase(Object sink, Socket socket, Object owner) {
		if (socket != null) {
			try {
				attach(socket);
			} catch (IOException e) {
				lastError = new ComponentException(e);
			}
		}
	}

	private void attach(Socket s) throws IOException {
		in = s.getInputStream();
		out = s.getOutputStream();
		socket = s;
	}

	public static int stateOf(ClientBase c) {
		return c.phase;
	}

	public void setTimeout(int seconds) {
		timeout = seconds;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getChunkSize() {
		return chunk.length;
	}

	public boolean isOnline() {
		return socket != null;
	}

	public void setWaiting(boolean waiting) {
		this.waiting = waiting;
	}

	/** Opens (or with open false closes) the connection; fresh also drops an earlier error and unread input. */
	public void connect(boolean open, boolean fresh) throws ComponentException {
		synchronized (lock) {
			if (fresh) {
				lastError = null;
				input.clear();
			}
			if (!open) {
				close(null);
				return;
			}
			if (socket != null) {
				return;
			}
			boolean viaFirewall = firewallType != 0;
			String host = viaFirewall ? firewallHost : remoteHost;
			int port = !viaFirewall ? remotePort : firewallPort != 0 ? firewallPort : firewallType == 1 ? 80 : 1080;
			Socket s = new Socket();
			try {
				if (localHost.length() > 0) {
					s.bind(new InetSocketAddress(localHost, 0));
				}
				s.connect(new InetSocketAddress(host, port), timeout * 1000);
				if (viaFirewall) {
					s.setSoTimeout(timeout * 1000);
					throughFirewall(s);
				}
				attach(s);
			} catch (IOException e) {
				try {
					s.close();
				} catch (IOException e2) {
				}
				throw new ComponentException("Cannot connect to " + host + ":" + port + ": " + e.getMessage());
			}
		}
	}

	private void throughFirewall(Socket s) throws IOException {
		OutputStream o = s.getOutputStream();
		DataInputStream i = new DataInputStream(s.getInputStream());
		byte[] user = Encoding.toBytes(firewallUser);
		byte[] password = Encoding.toBytes(firewallPassword);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		byte[] reply;
		if (firewallType == 1) {
			String head = "CONNECT " + remoteHost + ":" + remotePort + " HTTP/1.0\r\n";
			if (user.length > 0) {
				head += "Proxy-Authorization: Basic "
						+ Base64.getEncoder().encodeToString(Encoding.toBytes(firewallUser + ":" + firewallPassword)) + "\r\n";
			}
			o.write(Encoding.toBytes(head + "\r\n"));
			StringBuilder answer = new StringBuilder();
			while (answer.indexOf("\r\n\r\n") < 0) {
				answer.append((char) i.readUnsignedByte());
			}
			String status = answer.substring(0, answer.indexOf("\r\n"));
			if (!status.matches("HTTP/\\S+ 2\\d\\d.*")) {
				throw new IOException("Firewall error: " + status);
			}
		} else if (firewallType == 2) {
			byte[] address = InetAddress.getByName(remoteHost).getAddress();
			request.write(new byte[] { 4, 1, (byte) (remotePort >> 8), (byte) remotePort });
			request.write(address, 0, 4);
			request.write(user);
			request.write(0);
			o.write(request.toByteArray());
			i.readFully(reply = new byte[8]);
			if (reply[1] != 90) {
				throw new IOException("Firewall error: SOCKS4 request refused (" + (reply[1] & 0xFF) + ").");
			}
		} else {
			o.write(user.length > 0 ? new byte[] { 5, 2, 0, 2 } : new byte[] { 5, 1, 0 });
			i.readFully(reply = new byte[2]);
			if (reply[1] == 2) {
				request.write(1);
				request.write(user.length);
				request.write(user);
				request.write(password.length);
				request.write(password);
				o.write(request.toByteArray());
				request.reset();
				i.readFully(reply = new byte[2]);
				if (reply[1] != 0) {
					throw new IOException("Firewall error: SOCKS5 authentication refused.");
				}
			} else if (reply[1] != 0) {
				throw new IOException("Firewall error: no SOCKS5 authentication method accepted.");
			}
			byte[] host = Encoding.toBytes(remoteHost);
			request.write(new byte[] { 5, 1, 0, 3, (byte) host.length });
			request.write(host);
			request.write(remotePort >> 8);
			request.write(remotePort);
			o.write(request.toByteArray());
			i.readFully(reply = new byte[4]);
			if (reply[1] != 0) {
				throw new IOException("Firewall error: SOCKS5 request refused (" + reply[1] + ").");
			}
			i.skipBytes(reply[3] == 1 ? 6 : reply[3] == 4 ? 18 : i.readUnsignedByte() + 2);
		}
	}

	/** Closes the connection, if open, and reports it to fireClose with why (null: as asked). */
	private void close(ComponentException why) {
		synchronized (lock) {
			if (socket == null) {
				return;
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
			in = null;
			out = null;
			fireClose(why);
		}
	}

	/** Closes the connection and forgets the state of the last exchange. */
	public void reset() {
		synchronized (lock) {
			close(null);
			input.clear();
			waiting = false;
			lastError = null;
			status = presetStatus = replyCode = 0;
		}
	}

	/** Sends len bytes of b from off; mode 1 is protocol, any other is data counted by trackOffset. */
	public void send(byte[] b, int off, int len, int mode) throws ComponentException {
		OutputStream o = out;
		if (o == null) {
			throw lastError != null ? lastError : new ConnectionException(32000);
		}
		try {
			o.write(b, off, len);
			o.flush();
		} catch (IOException e) {
			ComponentException ce = new ComponentException(e);
			close(ce);
			throw ce;
		}
		if (mode != 1) {
			trackOffset(len, b);
		}
	}

	/** Waits up to the timeout for what a waiting caller needs; ComponentException 301 when nothing comes. */
	public void doEvents() throws ComponentException {
		if (!receive(timeout * 1000) && timeout != 0) {
			throw new ComponentException(301, "Timeout.");
		}
	}

	/** Hands on what is there, waiting up to ms milliseconds for more (0: not at all). */
	public void pollEvents(int ms) throws ComponentException {
		receive(ms);
	}

	// Returns false when nothing came in time.
	private boolean receive(int ms) {
		synchronized (lock) {
			boolean wanted = waiting;
			deliver();
			if (wanted && !waiting || socket == null) {
				return true;
			}
			try {
				if (ms == 0 && in.available() == 0) {
					return false;
				}
				socket.setSoTimeout(ms);
				int n = in.read(chunk);
				if (n < 0) {
					close(null);
				} else {
					input.putRange(chunk, 0, n);
					deliver();
				}
			} catch (SocketTimeoutException e) {
				return false;
			} catch (IOException e) {
				close(new ComponentException(e));
			}
			return true;
		}
	}

	// While a caller waits, hands on each line (without eol) or, lacking one, what has come.
	private void deliver() {
		while (waiting && input.length > 0) {
			int end = eol.length > 0 ? input.indexOf(eol) : -1;
			int length = end < 0 ? input.length : end;
			byte[] piece = Encoding.copyRange(input.data, 0, length);
			input.remove(0, end < 0 ? length : length + eol.length);
			processData(piece, end >= 0);
		}
	}

	/** Data in: a line when eolFound, else a part of one. Called holding lock. */
	public void processData(byte[] data, boolean eolFound) {
	}

	/** Data sent in a counted mode. */
	public void trackOffset(int length, byte[] data) {
	}

	public void handleError(ComponentException e) {
	}

	public void wakeWaiters() {
	}

	public void fireLine(String line) {
	}

	public void fireData(byte[] data, String s1, String s2, String s3, boolean[] flags) {
	}

	/** A call finished, with its error or null. */
	public void fireCallback(ComponentException error, Object o, Object o1) {
		if (error != null) {
			fireFailure(error);
		}
	}

	/** A file operation finished, with its error or null. */
	public void fireFileOp(String name, ComponentException error) {
		if (error != null) {
			fireFailure(error);
		}
	}

	public void fireFailure(ComponentException e) {
		lastError = e;
		handleError(e);
	}

	/** The connection has closed: e says why (null: as asked). */
	public void fireClose(ComponentException e) {
		if (e != null && lastError == null) {
			lastError = e;
		}
		wakeWaiters();
	}
}
