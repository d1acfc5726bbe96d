package CalnoRio;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Base of the TCP engines: the line end of the line protocols and the codec of their text. */
public class TcpConnection extends ComponentBase {

	public static final byte[] LINE_END = { 13, 10 };

	/** Text sent is encoded with it, and text received decoded with it when a client asks. */
	public final Codec codec = new Codec(StandardCharsets.UTF_8);

	public static class Codec {

		private final Charset charset;

		public Codec(Charset charset) {
			this.charset = charset;
		}

		public byte[] encode(String s) {
			return s.getBytes(charset);
		}

		public String decode(byte[] b) {
			return new String(b, charset);
		}

		public String decodeRange(byte[] b, int offset, int length) {
			return new String(b, offset, length, charset);
		}
	}
}
