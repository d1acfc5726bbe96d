package CalnoRio;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.Socket;

public class Transfer extends ClientBase {

	public static final byte[] SPACE = Encoding.toBytes(" ");
	public static final byte[] DASH = Encoding.toBytes("-");
	private ByteArrayBuilder buffer = new ByteArrayBuilder();
	public String text = null;
	public String fileName = "";
	public String localPath = "";
	private RandomAccessFile file = null;
	public boolean useAltCodec = false;
	public int pendingCount = 0;
	public long offset;
	private TransferListener listener;
	public int expectedCode;
	public String lastReply = "";

	public Transfer(Object arg1, Object arg2) {

		this(arg1, (Socket) null, arg2);

	}

	public Transfer(Object arg1, Socket arg2, Object arg3) {

		super(arg1, arg2, arg3);
		// Without a TransferListener, fireLine and fireData do nothing.
		if (arg1 instanceof TransferListener) {
			listener = (TransferListener) arg1;
		}

		setTimeout(60);

		initialized = true;

	}

	public static String getHeader(String headers, String name) {

		String tmp = headers.toLowerCase();
		String tok = name + ": ";

		int start = 0;
		if (!tmp.startsWith(tok)) {

			start = tmp.indexOf("\r\n" + tok) + 2;

		}

		// indexOf returning -1 becomes 1 after the +2, so start == 1 means the header is absent.
		// Matching is against the lowercased copy, so name must already be lowercase, but the
		// value is cut from the original headers and keeps its case.
		if (start != -1 && start != 1) {

			StringBuffer lineBuffer = new StringBuffer();
			start += tok.length();
			int end = start;

			// Continuation lines starting with a space or tab are joined to the value.
			for (;;) {

				end = tmp.indexOf("\r\n", start);
				lineBuffer.append(end == -1 ? headers.substring(start)
						: headers.substring(start, end));
				start = end + 2;

				if (end == -1 || end + 2 >= headers.length()
						|| headers.charAt(end + 2) != ' '
						&& headers.charAt(end + 2) != '\t') {
					break;
				}

			}

			return lineBuffer.toString();

		}
		return "";

	}

	public void resolveState() {
		status = presetStatus;
		// A non-zero presetStatus overrides the reply. Otherwise the status is 2 when the code
		// matches expectedCode and 1 when it does not.
		if (status == 0) {
			status = replyCode == expectedCode ? 2 : 1;
		}
	}

	public void setTimeout(int n) {

		// 0 is stored as the internal maximum (no timeout), -1 is stored as 0.
		if (n >= 2147483) {
			n = 2147482;
		} else if (n == 0) {
			n = 2147483;
		} else if (n == -1) {
			n = 0;
		}
		super.setTimeout(n);
	}

	public int getTimeout() {
		return super.getTimeout() == 2147483 ? 0 : ((ComponentBase) this).timeout;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String newVal) {
		synchronized (lock) {
			fileName = Encoding.normalize(newVal);
		}
	}

	public void setLocalPath(String newVal) {
		synchronized (lock) {
			localPath = newVal != null ? newVal : "";
		}
	}

	public void reset() {
		super.reset();
		phase = 1;
	}

	public void sendAndWait(byte[] data) throws ComponentException {
		sendBytesWithMode(data, 1);
		waitForResponse();
	}

	public void sendLine(String s1, String s2) throws ComponentException {
		if (s1 != null) {
			sendString(s1 + s2);
		}
		waitForResponse();
	}

	public void sendText(String s, int mode) throws ComponentException {

		sendBytesWithMode(((TcpConnection) this).codec.encode(s), mode);

	}

	public void sendString(String s) throws ComponentException {

		sendTextTo(s, (OutputStream) null);

	}

	public void sendTextTo(String s, OutputStream st) throws ComponentException {

		sendBytesTo(((TcpConnection) this).codec.encode(s), 1, st);

	}

	public void sendBytes(byte[] b) throws ComponentException {

		sendBytesWithMode(b, 1);

	}

	public void sendBytesWithMode(byte[] b, int mode)
			throws ComponentException {

		sendChunk(b, 0, b.length, mode, null);

	}

	public void sendBytesTo(byte[] b, int mode, OutputStream st)
			throws ComponentException {

		sendChunk(b, 0, b.length, mode, st);

	}

	public void sendChunk(byte[] bytes, int startOffset, int endOffset,
			int mode, OutputStream stream) throws ComponentException {

		if (stream != null) {
			try {
				// The third argument is a byte count. Callers pass 0 and the full length.
				stream.write(bytes, startOffset, endOffset);
				// The offset advances only on the stream path and only when mode is not 1.
				if (mode != 1) {
					trackOffset(endOffset, bytes);
				}
			} catch (IOException e) {
				throw new TransferException(304, e.getMessage());
			}
		} else {
			send(bytes, startOffset, endOffset, mode);
		}

	}

	public void completeSend() throws ComponentException {

		synchronized (lock) {

			if (!isOnline()) {
				setWaiting(false);
				// Buffered bytes are dropped before reconnecting so stale data is never read as a
				// reply.
				buffer.clear();
				connect(true, true);
			}

		}

	}

	public void waitForCompletion() throws ComponentException {

		synchronized (lock) {
			setWaiting(true);
			do {
				doEvents();
			} while (isOnline());
		}

	}

	public static String terminateHeaders(String headers) {

		if (headers == null || headers.length() == 0) {
			return "";
		}

		// The appended blank line guarantees indexOf finds a match. The cut keeps the CRLF ending
		// the last header and drops everything after the first empty line, e.g. "A: 1\r" becomes
		// "A: 1\r\n".
		headers = headers.endsWith("\r") ? headers + "\n\r\n" : headers
				+ "\r\n\r\n";
		return headers.substring(0, headers.indexOf("\r\n\r\n") + 2);

	}

	public byte[] computeDigest(byte[] content, String hashLabel,
			String algorithm) throws ComponentException {

		CodecStream ws = new CodecStream(null, lock);
		ws.direction = 1;
		ws.feed(content);
		ws.complete();

		KeyedHash wat = new KeyedHash(Encoding.keyBytes(algorithm));
		byte[] digestResult = wat.digest(ws.decoded);

		String hexText = "";
		for (int i = 0; i < digestResult.length; i++) {
			String hexDigit = Encoding.toHex(digestResult[i] & 0xFF).toLowerCase();
			// This pads each byte to two hex digits, e.g. 0x0A becomes "0a".
			if (hexDigit.length() == 1) {
				hexDigit = "0" + hexDigit;
			}
			hexText += hexDigit;
		}

		ws.encode((hashLabel + " " + hexText).getBytes());
		ws.finish();

		return ws.encoded;

	}

	public void openOutputFile(long startPos) throws ComponentException {
		try {
			file = fileOpener.openRandomAccessFile(fileName, startPos);
		} catch (IOException e) {
			throw new TransferException(304, "Cannot open/write file \"" + fileName + "\".");
		}
	}

	public void writeToFile(byte[] data, byte[] terminator)
			throws ComponentException {

		if (file != null) {
			try {
				file.write(data);
				if (terminator.length > 0) {
					file.write(terminator);
				}
			} catch (IOException e) {
				// The file is closed and set to null on failure, so later writes do nothing.
				closeFile();
				throw new TransferException(304, "Cannot write file \"" + fileName + "\".");
			}
		}

	}

	public void readFile(int mode) throws ComponentException {
		readFromFile(mode, false);
	}

	public void readFromFile(int mode, boolean textMode)
			throws ComponentException {

		try {
			if (textMode) {
				Reader r = new FileReader(fileName);
				// In text mode the offset is skipped as characters, while binary mode seeks by
				// bytes.
				r.skip(offset);
				readLines(new BufferedReader(r), mode);
			} else {
				RandomAccessFile raf = new RandomAccessFile(fileName, "r");
				raf.seek(offset);
				readChunks(raf, mode, null);
			}
		} catch (IOException e) {
			throw new TransferException(303, "Cannot open file \"" + fileName + "\".");
		}

	}

	public void readLines(BufferedReader br, int mode)
			throws ComponentException {

		try {
			String line;
			while ((line = br.readLine()) != null) {
				sendText(line, mode);
				// Every line is resent with LINE_END, whatever line ending the file used.
				sendBytesWithMode(TcpConnection.LINE_END, mode);
				synchronized (lock) {
					// Events are polled between lines so replies are handled during long uploads.
					pollEvents(0);
				}
			}
		} catch (IOException e) {
			throw new TransferException(305, "Could not read from file.");
		} finally {
			try {
				br.close();
			} catch (IOException e) {
			}
		}

	}

	private void readChunks(RandomAccessFile source, int xferMode,
			FileOutputStream target) throws ComponentException {

		byte[] buf = new byte[getChunkSize()];
		try {
			for (;;) {
				int bytesRead;
				try {
					bytesRead = source.read(buf, 0, buf.length);
				} catch (IOException e) {
					throw new TransferException(305, e.getMessage());
				}
				if (bytesRead == -1) {
					break;
				}
				sendChunk(buf, 0, bytesRead, xferMode, target);
				synchronized (lock) {
					pollEvents(0);
				}
			}
		} finally {
			try {
				source.close();
			} catch (IOException e) {
			}
		}

	}

	public void readLocalFile(boolean binary, int mode)
			throws ComponentException {

		readLocalFileTo(binary, mode, null);

	}

	public void readLocalFileTo(boolean binary, int mode, FileOutputStream target)
			throws ComponentException {

		try {
			readChunks(
					binary ? new RandomAccessFile(localPath, "r")
							: new TextModeFile(localPath), mode, target);
		} catch (IOException e) {
			throw new TransferException(303, "Could not open file \"" + localPath + "\".");
		}

	}

	public void closeFile() {

		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
			}
		}
		file = null;

	}

	public boolean tryExtractLine() {

		int delimPos = -1;
		int skipAfter = 0;

		// Cut at the terminator, or take a fixed-length record when none is set.
		byte[] term = eol;
		if (term.length > 0) {
			delimPos = buffer.indexOf(term);
			skipAfter = term.length;
		} else if (lineLength <= buffer.length) {
			delimPos = lineLength;
		}

		if (delimPos != -1) {
			byte[] buf = buffer.data;
			if (useAltCodec) {
				text = ((TcpConnection) this).codec.decodeRange(buf, 0, delimPos);
			} else {
				text = Encoding.rangeToText(buf, 0, delimPos);
			}
			buffer.remove(0, delimPos + skipAfter);
			return true;
		}
		return false;

	}

	public void waitForResponse() throws ComponentException {

		synchronized (lock) {

			if (lastError != null) {
				throw lastError;
			}
			// Clearing text first lets the loop detect a fresh line set by processData.
			text = null;

			if (buffer.length > 0 && tryExtractLine()) {
				return;
			}

			setWaiting(true);
			while (text == null) {
				if (!isOnline()) {
					// This throws the pending error if there is one, otherwise a generic
					// connection error.
					throw lastError == null ? new ConnectionException(32000) : lastError;
				}
				doEvents();
			}

		}

	}

	/** Reads a whole reply ("ddd-" lines up to "ddd "): its code, its text in lastReply, and the state. */
	public void readReply() throws ComponentException {

		String reply = "";
		String endTag = null;
		do {
			waitForResponse();
			fireLine(text);
			// The end tag comes from the first line only. "250-x" makes it "250 ", so lines are
			// read until one starts with "250 " or is exactly "250". A first line without a dash
			// at index 3 ends the reply at once.
			if (endTag == null) {
				endTag = text.length() > 3 && text.startsWith(Encoding.toText(DASH), 3)
						? text.substring(0, 3) + Encoding.toText(SPACE) : "";
			}
			reply += reply.length() == 0 ? text : "\r\n" + text;
		} while (endTag.length() > 0 && !text.startsWith(endTag) && !text.equals(endTag.trim()));
		lastReply = reply;
		try {
			replyCode = Encoding.parseInt(reply.substring(0, Math.min(3, reply.length())));
		} catch (NumberFormatException e) {
			replyCode = 0;
		}
		resolveState();

	}

	public void flushBuffer() throws ComponentException {

		synchronized (lock) {

			if (lastError != null) {
				throw lastError;
			}
			text = null;

			// This makes a single non-blocking poll, so text may still be null afterwards.
			if (buffer.length <= 0 || !tryExtractLine()) {
				setWaiting(true);
				pollEvents(0);
				setWaiting(false);
			}

		}

	}

	public void processData(byte[] data, boolean last) {

		// A final chunk with nothing buffered becomes text whole, without searching for a
		// terminator.
		if (buffer.length == 0 && last) {
			if (useAltCodec) {
				text = ((TcpConnection) this).codec.decode(data);
			} else {
				text = Encoding.toText(data);
			}
		} else {
			buffer.append(data);
			if (last) {
				// A line end is added on the last chunk so a trailing line without a terminator
				// can still be cut.
				buffer.appendTail(TcpConnection.LINE_END);
			}
			if (!tryExtractLine()) {
				return;
			}
		}

		// Waiters are woken only once text has been set.
		setWaiting(false);
		lock.notifyAll();

	}

	public void trackOffset(int length, byte[] data) {
		// Once an error is pending, the offset stops advancing.
		if (lastError == null) {
			offset += length;
			onData(offset, data);
		}
	}

	public void fireLine(String s) {
		if (listener != null) {
			listener.onLine(s);
		}
	}

	public void fireData(byte[] data, String s1, String s2, String s3, boolean[] flags) {
		if (listener != null) {
			listener.onEvent(data, s1, s2, s3, flags);
		}
	}

	public void wakeWaiters() {
		lock.notifyAll();
	}

	public void handleError(ComponentException e) {
	}

	public void onData(long off, byte[] data) {
	}

}
