package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Security group representing https Proxy server access.
 */
final class SecurityProxy implements SecurityInterface {

	static final int NAME 		= 0x00;
	static final int USER 		= 0x01;
	static final int PASSWORD 	= 0x02;
	static final int PROXYHOST 	= 0x03;
	static final int SSLTYPE	= 0x04;
	static final int PORT		= 0x05;
	static final int AUTHTEXT	= 0x06;
	static final int FIELD_COUNT = 0x07;
	
	/** data fields for this object */
    private FieldType[] securityFields;
	
	/**
	 * Constructor initialised from the GUI.
	 * @param secname Data transport security name 
	 * @param user the proxy host to store for this security group
	 */
	SecurityProxy(final String secname, final String user) {
		initFields();
		securityFields[NAME].set(secname);
		securityFields[PROXYHOST].set(user);
	}
	
	/**
	 * Constructor initialised from the GUI.
	 * @param security Data transport security name 
	 * @param user the proxy host to store for this security group
	 * @param port the port to connect to at the proxy host
	 */
	SecurityProxy(final String security, final String user, final int port) {
		initFields();
		securityFields[NAME].set(security);
		securityFields[PROXYHOST].set(user);
		((FieldInt)securityFields[PORT]).set(port);
	}
	
	/**
	 * Constructor initialised from the GUI.
	 * The proxy host is set to a placeholder value.
	 * @param security Data transport security name 
	 */
	SecurityProxy(final String security) {
		initFields();
		securityFields[NAME].set(security);
		securityFields[PROXYHOST].set("NOT_SET");
	}
	
	/**
	 * Factory Constructor.
	 * Read a Security entity from an open file and initialise it.
	 * @param file the opened file to read from
	 * @exception IOException on file read problems
	 */
	SecurityProxy(RandomAccessFile file) throws IOException {
		initFields();
		for(int i = 0; i < FIELD_COUNT; i++) {
			if(securityFields[i] != null) {
				securityFields[i].read(file);
			}
		}
	}

	/**
	 * Create the fields environment.
	 */
	private void initFields() {
		String[] enums = { "Automatic", "Always", "Never", "Tunnel" };
		securityFields = new FieldType[FIELD_COUNT];
		securityFields[NAME] = new FieldString("Security Name", 40);
		securityFields[USER] = new FieldString("User Name", 40);
		securityFields[PASSWORD] = new FieldPassword("Password", 40);
		securityFields[PROXYHOST] = new FieldString("Proxy Host", 40);
		securityFields[PORT] = new FieldInt("Proxy Port", -1);
		securityFields[SSLTYPE] = new FieldEnum("SSL Enabled", enums);
		securityFields[AUTHTEXT] = new FieldString("Authorization Text", 40);
	}

	/**
	 * Return a description string for https Proxy Security.
	 * @return security Proxy description
	 */
	static String description() {
		return "<p>HTTPs Proxy control.<br>" +
			"Specify an example of this group in the Security ID. field " +
			"when adding an HTTPs Data Transport Agent, if a proxy is required.<br>" +
			"See Proxy for alternate Proxy/Firewall configurations.</p>";
	}
	
	/**
	 * Display the details of this entity as an HTML table.
	 * @return HTML String to display this entry
	 */
	public String detailHTML() {
		StringBuffer bfr = new StringBuffer();
        bfr.append("<p>The <strong>Security Name</strong> is used to display this object in all");
        bfr.append(" selection lists.");
        bfr.append("<br>The remaining parameters control communication through the proxy.</p>");
        bfr.append("<p><table border>");
        bfr.append(securityFields[NAME].displayString());
        bfr.append(securityFields[USER].displayString());
        bfr.append(securityFields[PASSWORD].displayString());
        bfr.append(securityFields[PROXYHOST].displayString());
        bfr.append(securityFields[PORT].displayString());
        bfr.append(securityFields[SSLTYPE].displayString());
        bfr.append(securityFields[AUTHTEXT].displayString());
        bfr.append("</table></p>\n");
		return bfr.toString();
	}
	
	/**
	 * Get the field as a string.
	 * @param index ordinal type of field value to return
	 * @return String representing the selected field
	 */
	public String field(int index) {
		if(index < 0 || index >= 7) {
			return "Invalid Field Select: " + index;
		}
		return securityFields[index].toString();
	}

	/**
	 * Get the field names as a string.
	 * @return String array of the field names
	 */
	public String[] fieldNames() {
		String[] names = new String[7];
		for(int i = 0; i < names.length; i++) {
			names[i] = securityFields[i].title();
		}
		return names;
	}
	
	/**
	 * Get the field as a numeric value.
	 * @param index ordinal type of field value to return
	 * @return the selected field
	 */
	public long fieldNum(int index) {
		if(index < 0 || index >= 7) {
			new StringBuffer().append("Invalid Field Select: ").append(index).toString();
			return -1;
		}
		return securityFields[index].toNumber();
	}

	/**
	 * Merge form data into this data entity.
	 * @param service posted form data for processing
	 * @return TRUE if data was modified
	 */
	public boolean processForm(HTTPService service) {
		boolean changed = false;
		for(int i = 0; i < 7; i++) {
			if(securityFields[i] != null) {
				if(securityFields[i].checkHTTPForm(service)) {
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Write this entity to an open file.
	 * @param file the opened file to write to
	 * @exception IOException on file write problems
	 */
	public void store(RandomAccessFile file) throws IOException {
		for(int i = 0; i < 7; i++) {
			if(securityFields[i] != null) {
				securityFields[i].write(file);
			}
		}
	}
	
	/**
	 * Convert this entity to a String
	 * @return a String representing this entity
	 */
	public String toString() {
		return "SecurityProxy: " + securityFields[0].toString();
	}
	
	/**
	 * Get the Security type of this entity.
	 * @return the Security type of this entity
	 */
	public int type() { return 8; }

}
