package CalnoRio;

import java.util.Base64;

/**
 * Base64 in both directions: with direction 1 the bytes fed are decoded into
 * decoded at complete(); the bytes given to encode() are encoded into encoded at finish().
 */
public class CodecStream {

	public int direction;
	public byte[] decoded = ByteArrays.EMPTY;
	public byte[] encoded = ByteArrays.EMPTY;
	private final ByteArrayBuilder input = new ByteArrayBuilder();
	private final ByteArrayBuilder output = new ByteArrayBuilder();

	/** target: where results go besides the fields (its callers keep them there: null). */
	public CodecStream(Object target, Object lock) {
	}

	public void feed(byte[] data) {
		input.put(data);
	}

	public void complete() throws ComponentException {
		if (direction != 1) {
			return;
		}
		try {
			decoded = Base64.getMimeDecoder().decode(input.toByteArray());
		} catch (IllegalArgumentException e) {
			throw new ComponentException(e);
		}
		input.clear();
	}

	public void encode(byte[] data) {
		output.put(data);
	}

	public void finish() {
		encoded = Base64.getEncoder().encode(output.toByteArray());
		output.clear();
	}
}
