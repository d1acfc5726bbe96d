package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Security group selecting a certificate for secure communication.
 * Used for ftps, and may also be used for HTTPs.
 */
final class SecuritySSL implements SecurityInterface {

	static final int NAME 			= 0x00;
	static final int CERTSTORE 		= 0x01;
	static final int PASSWORD 		= 0x02;
	static final int TYPE 			= 0x03;
	static final int SUBJECT		= 0x04;
	static final int CERTPASS 		= 0x05;
	static final int FIELD_COUNT 	= 0x06;
	
	static String[] enumType = {
			"SST User", "SST Machine", "SST PFX File", "SST PFX Blob"
		};
	/** timeout length in milliseconds */
	private final static int timeoutMillis = 90 * 1000;

	/** data fields for this object */
    private FieldType[] securityFields;
	
	/**
	 * Constructor initialised from the GUI.
	 * @param secname Data transport security name 
	 */
	SecuritySSL(final String secname) {
		initFields();
		securityFields[NAME].set(secname);
	}
	
	/**
	 * Factory Constructor.
	 * Read a Security entity from an open file and initialise it.
	 * The certificate password is only read from files of minimum version '1' or later.
	 * @param file the opened file to read from
	 * @exception IOException on file read problems
	 */
	SecuritySSL(RandomAccessFile file) throws IOException {
		initFields();
		for(int i = 0; i < FIELD_COUNT; i++) {
			if(securityFields[i] != null) {
				if(i != CERTPASS || SecurityList.minVersion >= 0x0031) {
					securityFields[i].read(file);
				}
			}
		}
	}

	/**
	 * Create the fields environment.
	 */
	private void initFields() {
		securityFields = new FieldType[FIELD_COUNT];
		securityFields[NAME] = new FieldString("Security Name", 40);
		securityFields[CERTSTORE] = new FieldString("Certificate Store", 80);
		securityFields[PASSWORD] = new FieldPassword("Store Password", 40);
		securityFields[TYPE] = new FieldEnum("Types", enumType);
		securityFields[SUBJECT] = new FieldString("Certificate Subject", 40);
		securityFields[CERTPASS] = new FieldPassword("Certificate Password", 40);
	}
	
	/**
	 * Return a string describing the purpose of this security group.
	 * @return SSL group description
	 */
	static String description() {
		return "<p>Secure FTP.<br>" +
			"Specify an example of this group in the Security ID. field " +
			"when adding an FTP Data Transfer (Call-Home) Agent" +
			"<br>If a SOCKS type firewall is used, then see SOCKS" +
			"</p><p>This may also be used to specify a certificate for HTTPs.</p>";
	}
	
	/**
	 * Display the details of this entity as an HTML table.
	 * @return HTML String to display this entry
	 */
	public String detailHTML() {
		StringBuffer bfr = new StringBuffer();
        bfr.append("<p>The <strong>Security Name</strong> is used to display this object in all");
        bfr.append(" selection lists.");
        bfr.append("<br>The remaining parameters select the certificate, and its password");
        bfr.append(", to allow secure communication with the destination.</p>");
        bfr.append("<p><table border>");
        bfr.append(securityFields[NAME].displayString());
        bfr.append(securityFields[CERTSTORE].displayString());
        bfr.append(securityFields[PASSWORD].displayString());
        bfr.append(securityFields[CERTPASS].displayString());
        bfr.append(securityFields[TYPE].displayString());
        bfr.append(securityFields[SUBJECT].displayString());
        bfr.append("</table></p>\n");
		return bfr.toString();
	}
	
	/**
	 * Get the field as a string.
	 * @param index ordinal type of field value to return
	 * @return String representing the selected field
	 */
	public String field(int index) {
		if(index < 0 || index >= 6) {
			return "Invalid Field Select: " + index;
		}
		return securityFields[index].toString();
	}

	/**
	 * Get the field names as a string.
	 * @return String array of the field names
	 */
	public String[] fieldNames() {
		String[] names = new String[6];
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
		if(index < 0 || index >= 6) {
			new StringBuffer().append("Invalid Field Select: ").append(index).toString();
			return -1;
		}
		return securityFields[index].toNumber();
	}

	/**
	 * Merge form data into this data entity.
	 * @param service posted form data for processing
	 * @return TRUE if data changed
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
	 * Set a String field value.
	 * @param index ordinal type of field to be initialised
	 * @param value string value of the selected field
	 */
	void set(int index, String value) {
		switch(index) {
		case NAME:
		case CERTSTORE:
		case PASSWORD:
		case TYPE:
		case SUBJECT:
		case CERTPASS:
			securityFields[index].set(value);
			break;
		default:
			LogEntry.add(90501, "SecuritySSL.store(" +
				index + "=" + value + ") invalid");
			break;
		}
	}

	/**
	 * Set an integer field value.
	 * @param index ordinal type of field to be initialised
	 * @param value integer value of the selected field
	 */
	void set(int index, int value) {
		switch(index) {
		case TYPE:
			((FieldInt)securityFields[index]).set(value);
			break;
		default:
			LogEntry.add(90502, "SecuritySSL.store(" +
				index + "=" + value + ") invalid");
			break;
		}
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
		return "SecuritySSL: " + securityFields[0].toString();
	}
	
	/**
	 * Get the Security type of this entity.
	 * @return the Security type of this entity
	 */
	public int type() { return 7; }

}
