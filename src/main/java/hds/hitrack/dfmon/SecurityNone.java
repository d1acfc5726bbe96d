package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Security group representing No action.
 */
final class SecurityNone implements SecurityInterface {
	
	static final int NAME 		= 0x00;
	static final int FIELD_COUNT = 0x01;
	/** data fields for this object */
    private FieldType[] securityFields;
	
	/**
	 * Constructor initialised from the GUI.
	 * @param security Data transport security name 
	 */
	SecurityNone(final String security) {
		initFields();
		securityFields[NAME].set(security);
	}
	
	/**
	 * Factory Constructor.
	 * Nothing is read from the file; the fields are just initialised.
	 * @param file the opened file
	 * @exception IOException on file read problems
	 */
	SecurityNone(RandomAccessFile file) throws IOException {
		initFields();
	}

	/**
	 * Create the fields environment.
	 */
	private void initFields() {
		securityFields = new FieldType[FIELD_COUNT];
		securityFields[0] = new FieldString("Name", 40);
	}
	
	/**
	 * Return a description string for NONE Security.
	 * @return security NONE description
	 */
	static String description() {
		return "<p>Null Security Contro.</p>";
	}
	
	/**
	 * Display the details of this entity as an HTML table.
	 * @return HTML String to display this entry
	 */
	public String detailHTML() {
		StringBuffer bfr = new StringBuffer();
		bfr.append("<p><table border>");
        bfr.append(securityFields[NAME].displayString());
        bfr.append("</table></p>\n");
		return bfr.toString();
	}
	
	/**
	 * Get the field as a string.
	 * @param index ordinal type of field value to return
	 * @return String representing the selected field
	 */
	public String field(int index) {
		if(index < 0 || index >= 1) {
			return "Invalid Field Select: " + index;
		}
		return securityFields[index].toString();
	}

	/**
	 * Get the field indexes.
	 * 
	 * @return int array of the field selectors
	 */
	public int[] fieldIds() {
		int[] names = new int[1];
		names[0] = 0;
		return names;
	}
	
	/**
	 * Get the field names as a string.
	 * @return String array of the field names
	 */
	public String[] fieldNames() {
		String[] names = new String[1];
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
		if(index < 0 || index >= 1) {
			new StringBuffer().append("Invalid Field Select: ").append(index).toString();
			return -1;
		}
		return securityFields[index].toNumber();
	}

	/**
	 * Get a specific field from this object.
	 * @param index ordinal number specifying the field to be returned
	 * @return the selected field, NULL if does not exist
	 */
	public FieldType getField(int index) {
		if(index >= 0 && index < securityFields.length) {
			return securityFields[index];
		}
		return null;
	}

	/**
	 * Merge form data into this data entity.
	 * @param service posted form data for processing
	 * @return TRUE if data was modified
	 */
	public boolean processForm(HTTPService service) {
		boolean changed = false;
		for(int i = 0; i < 1; i++) {
			if(securityFields[i] != null) {
				if(securityFields[i].checkHTTPForm(service)) {
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Write this entity to an open file; nothing is written.
	 * @param file the opened file to write to
	 * @exception IOException on file write problems
	 */
	public void store(RandomAccessFile file) throws IOException {
	}
	
	/**
	 * Convert this entity to a String
	 * @return a String representing this entity
	 */
	public String toString() {
		return "SecurityNone: " + securityFields[0].toString();
	}
	
	/**
	 * Get the Security type of this entity.
	 * @return the Security type of this entity
	 */
	public int type() { return 3; }

}
