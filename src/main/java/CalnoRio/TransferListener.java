package CalnoRio;

public interface TransferListener {

	void onLine(String s);

	void onEvent(byte[] data, String s1, String s2, String s3,
			boolean[] bytes);

}
