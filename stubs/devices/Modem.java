// Stand-in (stubs/) for the dial-up modem and the Hi-Track host behind it, for DialHome.
// It sits on the far end of a pseudo-terminal pair whose near end the monitor opens as its serial
// port (javax.comm.ports); start one with
//   socat pty,raw,echo=0,link=/tmp/ttyModem pty,raw,echo=0,link=/tmp/ttyLine
// then: java -cp <class path> devices.Modem /tmp/ttyLine <folder>
// As a modem it echoes what it is sent and answers each AT command line with OK, and a dial command
// (ATD...) with CONNECT. Then it is the receiving host of DialHome's binary protocol: it reads the call
// type byte and sends the commands (frames 0xEA 0xDB 0x00 type length(2) parameters XOR-checksum):
// new data available (16), site id (27), file size (141) and file blocks (140) of the zip file, then
// link down (17). It keeps the file in <folder> and appends the command lines and the call to
// <folder>/modem.log. After the escape (+++) it is a modem again, until the line closes.
package devices;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public class Modem {

	private static final int BLOCK = 1024;

	private final InputStream in;
	private final OutputStream out;
	private final Path folder;
	private final String fileName;

	Modem(InputStream in, OutputStream out, Path folder, String fileName) {
		this.in = in;
		this.out = out;
		this.folder = folder;
		this.fileName = fileName;
	}

	/** args: line device, folder for the received file and modem.log, [name of the file to fetch (dfmon.zip)] */
	public static void main(String[] args) throws IOException {
		try (InputStream in = new FileInputStream(args[0]); OutputStream out = new FileOutputStream(args[0])) {
			new Modem(in, out, Path.of(args[1]), args.length > 2 ? args[2] : "dfmon.zip").run();
		} catch (EOFException closed) {
		}
	}

	void run() throws IOException {
		StringBuilder line = new StringBuilder();
		while (true) {
			int c = read();
			out.write(c);
			out.flush();
			if (c != '\r') {
				if (c != '\n')
					line.append((char) c);
				continue;
			}
			String command = line.toString().trim();
			line.setLength(0);
			int at = command.toUpperCase().indexOf("AT");
			if (at < 0)
				continue;
			command = command.substring(at);
			log("command " + command);
			pause(300);
			if (command.toUpperCase().startsWith("ATD")) {
				answer("CONNECT 57600");
				host();
			} else
				answer("OK");
		}
	}

	/** Receives the zip file as the Hi-Track host, then waits for the escape to command mode. */
	private void host() throws IOException {
		int callType;
		do
			callType = read();
		while (callType == '\n' || callType == '\r');
		log("call type " + Integer.toHexString(callType));
		byte[] check = send(16, new byte[] { (byte) 0xBE, (byte) 0xEF, 0x2D });
		log("new data " + Integer.toHexString(check[0] & 0xff));
		log("site id " + new String(send(27, new byte[0]), StandardCharsets.ISO_8859_1).trim());
		byte[] name = fileName.getBytes(StandardCharsets.ISO_8859_1);
		byte[] sizeParam = new byte[name.length + 1];
		sizeParam[0] = (byte) name.length;
		System.arraycopy(name, 0, sizeParam, 1, name.length);
		byte[] size = send(141, sizeParam);
		int length = size[0] == 1 ? (size[1] & 0xff) << 16 | (size[2] & 0xff) << 8 | size[3] & 0xff : 0;
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int block = 0; block * BLOCK < length; block++) {
			int count = Math.min(BLOCK, length - block * BLOCK);
			byte[] blockParam = new byte[56];
			Arrays.fill(blockParam, (byte) ' ');
			blockParam[0] = (byte) (BLOCK >> 8);
			blockParam[1] = (byte) BLOCK;
			blockParam[2] = (byte) (block >> 8);
			blockParam[3] = (byte) block;
			blockParam[4] = (byte) (count >> 8);
			blockParam[5] = (byte) count;
			System.arraycopy(name, 0, blockParam, 6, name.length);
			byte[] data = send(140, blockParam);
			if (data[0] != 1)
				throw new IOException("block " + block + " refused");
			file.write(data, 1, count);
		}
		send(17, new byte[0]);
		Files.write(folder.resolve(fileName), file.toByteArray());
		log("received " + fileName + " " + file.size() + " of " + length + " bytes");
		for (int plus = 0; plus < 3; )
			plus = read() == '+' ? plus + 1 : 0;
		pause(1000);
		answer("OK");
	}

	/** Sends one command frame and returns the parameters of its answer, checking its frame and checksum. */
	private byte[] send(int type, byte[] param) throws IOException {
		byte[] frame = new byte[param.length + 7];
		frame[0] = (byte) 0xEA;
		frame[1] = (byte) 0xDB;
		frame[3] = (byte) type;
		frame[4] = (byte) (param.length >> 8);
		frame[5] = (byte) param.length;
		System.arraycopy(param, 0, frame, 6, param.length);
		for (int i = 0; i < frame.length - 1; i++)
			frame[frame.length - 1] ^= frame[i];
		out.write(frame);
		out.flush();
		byte[] header = readFully(6);
		if ((header[0] & 0xff) != 0xEA || (header[1] & 0xff) != 0xDB || header[3] != (byte) type)
			throw new IOException("bad answer to " + type + ": " + Arrays.toString(header));
		byte[] answer = readFully((header[4] & 0xff) << 8 | header[5] & 0xff);
		byte sum = 0;
		for (byte b : header)
			sum ^= b;
		for (byte b : answer)
			sum ^= b;
		if (readFully(1)[0] != sum)
			throw new IOException("checksum error in the answer to " + type);
		return answer;
	}

	private void answer(String result) throws IOException {
		out.write(("\r\n" + result + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private int read() throws IOException {
		int c;
		try {
			c = in.read();
		} catch (IOException closed) { // a pseudo-terminal whose far end closed answers EIO
			c = -1;
		}
		if (c < 0)
			throw new EOFException();
		return c;
	}

	private byte[] readFully(int n) throws IOException {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) read();
		return b;
	}

	private void log(String text) throws IOException {
		Files.writeString(folder.resolve("modem.log"), text + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
