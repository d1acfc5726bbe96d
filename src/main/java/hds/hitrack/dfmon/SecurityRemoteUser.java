package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Security group representing Remote User Access.
 * Remote User is used for Email logon.
 */
final class SecurityRemoteUser implements SecurityInterface {

	static final int NAME 			= 0x00;
	static final int USER 			= 0x01;
	static final int PASSWORD 		= 0x02;
	static final int TYPE 			= 0x03;
	static final int FIELD_COUNT 	= 0x04;
	
	/** enum strings for Remote User types. */
	private static final String[] typeNames = {	
		"Email User Password", "Email CRAM MD5"};
	
	/** data fields for this object */
    private FieldType[] securityFields;
	
	/**
	 * Constructor initialised from the GUI.
	 * @param secname Data transport security name 
	 * @param user the user to logon to this security group
	 */
	SecurityRemoteUser(final String secname, final String user) {
		initFields();
		securityFields[NAME].set(secname);
		securityFields[USER].set(user);
		securityFields[PASSWORD].set("");
	}
	
	/**
	 * Constructor initialised from the GUI.
	 * The user name is set to the security name.
	 * @param secname Data transport security name 
	 */
	SecurityRemoteUser(final String secname) {
		initFields();
		securityFields[NAME].set(secname);
		securityFields[USER].set(secname);
		securityFields[PASSWORD].set("");
	}
	
	/**
	 * Factory Constructor.
	 * Read a Security entity from an open file and initialise it.
	 * @param file the opened file to read from
	 * @exception IOException on file read problems
	 */
	SecurityRemoteUser(RandomAccessFile file) throws IOException {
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
		securityFields = new FieldType[FIELD_COUNT];
		securityFields[NAME] = new FieldString("Security Name", 40);
		securityFields[USER] = new FieldString("User Name", 40);
		securityFields[PASSWORD] = new FieldPassword("Password", 40);
		securityFields[TYPE] = new FieldEnum("Type", typeNames);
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
	 * Return a string describing the purpose of this security group.
	 * @return remote user group description
	 */
	static String description() {
		return "<p>Remote User control.<br>" +
			"Specify an example of this group in the Mail Server UserID field " +
			"when adding an SMTP Data Transport Agent, so the monitor can logon " +
			"to the specified mail server with this User ID.</p>";
	}
	
	/**
	 * Display the details of this entity as an HTML table.
	 * @return HTML String to display this entry
	 */
	public String detailHTML() {
		StringBuffer bfr = new StringBuffer();
        bfr.append("<p>The <strong>Security Name</strong> is used to display this object in all");
        bfr.append(" selection lists.");
        bfr.append("<br>The remaining parameters control logon to the remote Mail Server.</p>");
        bfr.append("<p><table border>");
        bfr.append(securityFields[NAME].displayString());
        bfr.append(securityFields[USER].displayString());
        bfr.append(securityFields[PASSWORD].displayString());
        bfr.append(securityFields[TYPE].displayString());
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
			return "*Invalid*";
		}
		return securityFields[index].toString();
	}
		
	/**
	 * Get the field as a numeric value.
	 * @param index ordinal type of field value to return
	 * @return the selected field
	 */
	public long fieldNum(int index) {
		if(index < 0 || index >= FIELD_COUNT) {
			return 0;
		}
		return securityFields[index].toNumber();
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
	 * Get the Security type of this entity.
	 * @return the Security type of this entity
	 */
	public int type() { return 6; }

}
