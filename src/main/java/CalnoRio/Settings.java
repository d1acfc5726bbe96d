package CalnoRio;

public interface Settings extends Session {

	void setPassword(String newVal) throws ComponentException;

	String getPassword() throws ComponentException;

	void setData(byte[] newVal) throws ComponentException;

	byte[] getData() throws ComponentException;

	void setHostName(String newVal) throws ComponentException;

	String getHostName() throws ComponentException;

	void setPort(int newVal) throws ComponentException;

	int getPort() throws ComponentException;

	void setMode(int newVal) throws ComponentException;

	int getMode() throws ComponentException;

	void setBufferSize(int newVal) throws ComponentException;

	int getBufferSize() throws ComponentException;

	void setUseSsl(boolean newVal) throws ComponentException;

	boolean isUseSsl() throws ComponentException;

	boolean isConnected();

	boolean isReady();

}
