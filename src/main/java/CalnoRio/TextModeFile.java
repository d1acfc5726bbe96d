package CalnoRio;

import java.io.IOException;
import java.io.RandomAccessFile;

/** A file read in text mode: each bare line feed is read as CR LF, as the line protocols send text. */
public class TextModeFile extends RandomAccessFile {

	private boolean pendingLf;
	private int last = -1;

	public TextModeFile(String path) throws IOException {
		super(path, "r");
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int c = pendingLf ? '\n' : super.read();
			if (c == -1) {
				break;
			}
			if (c == '\n' && last != '\r') {
				c = '\r';
				pendingLf = true;
			} else {
				pendingLf = false;
			}
			b[off + n++] = (byte) c;
			last = c;
		}
		return n == 0 && len > 0 ? -1 : n;
	}
}
