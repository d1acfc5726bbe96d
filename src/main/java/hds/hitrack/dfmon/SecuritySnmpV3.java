package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Security group representing SNMP v3 User Authentication to a device.
 * Specify an example of this group in the SNMP Access ID field 
 * when adding a Fibre-Channel device.
 * <br>If the device uses SNMP v1 or v2, then see SNMP Community group.
 */
final class SecuritySnmpV3 implements SecurityInterface {

	static final int NAME 			= 0x00;
	static final int AUTHUSER 		= 0x01;
	static final int AUTHPASS 		= 0x02;
	static final int FIELD_COUNT 	= 0x03;
	
	/** flag to enable display logging */
	private static boolean logEnabled = false;

	/** data fields for this object */
    private FieldType[] securityFields;

	/**
	 * Constructor initialised from the GUI.
	 * @param secname Data transport security name 
	 * @param user the user to authenticate with the remote device
	 */
	SecuritySnmpV3(final String secname, final String user) {
		initFields();
		securityFields[NAME].set(secname);
		securityFields[AUTHUSER].set(user);
	}
	
	/**
	 * Constructor initialised from the GUI.
	 * The authorisation user is set to the security name.
	 * @param secname Data transport security name 
	 */
	SecuritySnmpV3(final String secname) {
		initFields();
		securityFields[NAME].set(secname);
		securityFields[AUTHUSER].set(secname);
	}

	/**
	 * Factory Constructor.
	 * Read a Security entity from an open file and initialise it.
	 * @param file the opened file to read from
	 * @exception IOException on file read problems
	 */
	SecuritySnmpV3(RandomAccessFile file) throws IOException {
		initFields();
		for(int i = 0; i < FIELD_COUNT; i++) {
			if(securityFields[i] != null) {
				securityFields[i].read(file);
			}
		}
		if(logEnabled) {
			// the password itself is never written to the log
			LogEntry.add(172,
				securityFields[NAME] + "=" +
				securityFields[AUTHUSER] + '/' + "*****");
		}
	}

	/**
	 * Create the fields environment.
	 */
	private void initFields() {
		securityFields = new FieldType[FIELD_COUNT];
		securityFields[NAME] = new FieldString("Security Name", 40);
		securityFields[AUTHUSER] = new FieldString("Authorisation User", 40);
		securityFields[AUTHPASS] = new FieldPassword("Authorisation Password", 40);
	}
	
	/**
	 * Return a string describing the purpose of this security group.
	 * @return SnmpV3 group description
	 */
	static String description() {
		return "<p>Authorization for SNMP v3 devices<br>" +
			"Specify an example of this group in the SNMP Access ID field " +
			"when adding a Fibre-Channel device if the device uses SNMP v3." +
			"<br>If the device uses SNMP v1 or v2, then see the SNMP Community group.</p>";
	}
	
	/**
	 * Display the details of this entity as an HTML table.
	 * @return HTML String to display this entry
	 */
	public String detailHTML() {
		StringBuffer bfr = new StringBuffer();
        bfr.append("<p>The <strong>Security Name</strong> is used to display this object in all");
        bfr.append(" selection lists.");
        bfr.append("<br>The <strong>Authorisation</strong> parameters will be used during communication");
        bfr.append(" with the device.");
        bfr.append("<br>By default, Security Name will be equal to Authorisation User.</p>");        bfr.append("<p><table border>");
        bfr.append(securityFields[NAME].displayString());
        bfr.append(securityFields[AUTHUSER].displayString());
        bfr.append(securityFields[AUTHPASS].displayString());
        bfr.append("</table></p>\n");
		return bfr.toString();
	}
	
	/**
	 * Get the field as a string.
	 * @param index ordinal type of field value to return
	 * @return String representing the selected field
	 */
	public String field(int index) {
		if(index < 0 || index >= FIELD_COUNT) {
			return "Invalid Field Select: " + index;
		}
		return securityFields[index].toString();
	}

	/**
	 * Get the field names as a string.
	 * @return String array of the field names
	 */
	public String[] fieldNames() {
		String[] names = new String[FIELD_COUNT];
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
		if(index < 0 || index >= FIELD_COUNT) {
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
		for(int i = 0; i < FIELD_COUNT; i++) {
			if(securityFields[i] != null) {
				if(securityFields[i].checkHTTPForm(service)) {
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Set a particular field value.
	 * @param index ordinal type of field to be initialised
	 * @param value string value of the selected field
	 */
	void setField(int index, String value) {
		if(index < 0 || index >= FIELD_COUNT) {
			return;
		}
		if(securityFields[index] == null) {
			return;
		}
		securityFields[index].set(value);
	}


	/**
	 * Set display logging disabled/enabled
	 * @param enabled display logging flag
	 */
	static void show(boolean enabled) {
		logEnabled = enabled;
	}

	/**
	 * Write this entity to an open file.
	 * @param file the opened file to write to
	 * @exception IOException on file write problems
	 */
	public void store(RandomAccessFile file) throws IOException {
		for(int i = 0; i < FIELD_COUNT; i++) {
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
		return "SecuritySNMPv3: " + securityFields[NAME].toString();
	}
	
	/**
	 * Get the Security type of this entity.
	 * @return the Security type of this entity
	 */
	public int type() { return 4; }

}
