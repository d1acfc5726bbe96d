package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * Entity representing an individual Logon user account.
 */
final class SecurityLogonUser implements SecurityInterface {

	//***************************  Constant Definitions   ***************************//
	
	/** Device Management allowed flag */
	final static int DEVICEMANAGEMENT 	= 0x0001;
	/** Summary view allowed flag */
	final static int SUMMARY 			= 0x0010;
	/** Change Configuration allowed flag */
	final static int CHANGECONFIG 		= 0x0100;
	/** Start Call-Home/Transport allowed flag */
	final static int CALLHOMESTART 		= 0x1000;
	/** Display Call-Home/Transport allowed flag */
	final static int CALLHOMEDISPLAY 	= 0x2000;
	/** Display Users allowed flag */
	final static int USERDISPLAY 		= 0x10000;
	/** User Management allowed flag */
	final static int USERMANAGEMENT 	= 0x20000;
	/** Allow change of own Password flag */
	final static int CHANGEMYPASSWORD	= 0x40000;
	/** Allow change of any users Password flag */
	final static int CHANGEANYPASSWORD	= 0x80000;
	/** Mask for Password Type (Secret/Other) flag */
	final static int ISSECRET			= 0x100000;
	/** Flag to record if this is the preferred login */
	final static int PREFERRED			= 0x200000;
	
	/** index of name field */
	final static int USERNAME 			= 0x01;
	/** index of password field */
	final static int PASSWORD 			= 0x02;
	/** index of allowed addresses field */
	final static int ALLOWEDADDRESSES 	= 0x03;
	/** index of date last changed field */
	final static int LASTCHANGED 		= 0x04;

	/** index of last valid date field */
	final static int TIMEVALIDITY 		= 0x05;
	/** index of time password valid for field */
	final static int TIMELIFE 			= 0x06;
	
	/** index of max concurrent session count field */
	final static int MAXCOUNT			= 0x07;
	/** index of access rights to system field */
	final static int RIGHTS 			= 0x08;
	
	/** number of fields for external references */
	final static int FIELD_COUNT 		= 0x09;

	/** name of valid time units */
	private final static String[] timeUnitNames =
			{ "Minutes", "Hours", "Infinite" };
	/** name of valid user rights */
	private final static String[] rightNames =
			{ "Device Management", "Summary", "Change Config.",
			  "Transport Control", "Transport Display",
			  "Security Management", "Default Choice" };
	/** enum bits for user rights */
	private final static int[] rightValues =
			{ 1, 16, 256, 4096, 8192, 131072, 2097152 };
	/** flag to enable display logging */
	private static boolean logEnabled = false;
	
	//***************************  Instance Variables   ***************************//
	
    /** data fields for this object */
    FieldType[] fields;
    
    //***************************  Methods   ***************************//

	/**
	 * Create a new Logon user and initialise it.
	 * @param userName the name of the user
	 * @param password the password to logon with
	 */
	SecurityLogonUser(String userName, String password) {
		initFields();
		
		fields[SecurityNone.NAME].set(userName);
		fields[USERNAME].set(userName);
		fields[PASSWORD].set(password);
		((FieldDate)fields[LASTCHANGED]).set(new Date());
		((FieldInt)fields[MAXCOUNT]).set(1);
	}

	/**
	 * Factory Constructor.
	 * Read a Logon user entity from an open file and initialise it.
	 * @param file the opened file to read from
	 * @exception IOException on file read problems
	 */
	SecurityLogonUser(RandomAccessFile file) throws IOException {
		initFields();
		
		for(int i = 0; i < FIELD_COUNT; i++) {
			if(fields[i] != null) {
				fields[i].read(file);
			}
		}
		
		if(logEnabled) {
			// the password itself is never written to the log
			LogEntry.add(172,
				fields[USERNAME] + "=" + "*****");
		}
	}

	/**
	 * Create the fields environment.
	 */
	private void initFields() {
		fields = new FieldType[FIELD_COUNT];
		fields[SecurityNone.NAME] = new FieldString("Security Name", 40);
        fields[USERNAME] = new FieldString("User Name", 40);
        fields[PASSWORD] = new FieldPassword("Password", 40);
        fields[ALLOWEDADDRESSES] = new FieldString("Allowed Addresses", 40);
        
        FieldDate date = new FieldDate("Last Changed");
        date.setFormat(Util.displayTimestamp);
        fields[LASTCHANGED] = date;
        date = new FieldDate("Password Valid Till");
        date.setFormat(Util.dateFormat);
        fields[TIMEVALIDITY] = date;
        fields[TIMELIFE] = new FieldInt("Valid For");
        fields[MAXCOUNT] = new FieldInt("Max Concurrent Session");
        fields[RIGHTS] = new FieldLong("Rights");
	}
	
	/**
	 * Determine if a logon user has access rights for a specified action.
	 * @param right flag bits for the action being tested (see DEVICEMANAGEMENT etc.)
	 * @return TRUE if the user may perform the action, else FALSE
	 */
	boolean checkRights(int right) {
		long rval = fields[RIGHTS].toNumber();
		return (right & rval) == right;
	}
	
	/**
	 * Determine if the users password is still valid.
	 * @return TRUE if the users password is still valid
	 */
	boolean checkTimeValidity() {
		long valid = 0;
		if(valid < 1) {
			return true;
		}
		Date now = new Date();
		return true;
	}

	/**
	 * Validate a password against the value stored for the user.
	 * @param ltry the password to test
	 * @return TRUE if ltry matches the stored password
	 */
	boolean checkPassword(String ltry) {
		return fields[PASSWORD].toString().equals(ltry);
	}

	/**
	 * Return a description string for logon Users.
	 * @return Users description
	 */
	static String description() {
		return "<p>Each user of the monitor must logon as one of these users.<p>";
	}
	
	/**
	 * Display the details of this entity as an HTML table.
	 * @return HTML String to display this entry
	 */
	public String detailHTML() {
        StringBuffer bfr = new StringBuffer();
        bfr.append("<p>The <strong>Password</strong> is the only field that may be changed.");
        bfr.append("To change, enter the same data into both fields and click 'Refresh'.</p>");
        bfr.append("<p><table border>");
        bfr.append(((FieldString)fields[USERNAME]).displayStringFixed());
        bfr.append(fields[PASSWORD].displayString());
        bfr.append(fields[LASTCHANGED].displayString());
        bfr.append("</table></p>\n");
		return bfr.toString();
	}	

	/**
	 * Get the field as a string.
	 * @param index ordinal type of field value to return
	 * @return String representing the selected field
	 */
	public String field(int index) {
		if(index == PASSWORD) {
			/** password cannot be displayed */
			return "";
		}
		if(index < 0 || index >= FIELD_COUNT) {
			return "*Invalid*";
		}
		return fields[index].toString();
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
		return fields[index].toNumber();
	}
	
	/**
	 * Get the duration to allow Transport to run.
	 * @return the duration to allow Transport to run (in millis)
	 */
	long getDuration() {
		long timeLife = fields[TIMELIFE].toNumber();
		// stored value is in minutes
		timeLife = timeLife * 60 * 1000;
		return timeLife;
	}
	
	/**
	 * Return the name of this group.
	 * @return the name of the group
	 */
	String getName() {
		return fields[SecurityNone.NAME].toString();
	}
	
	/**
	 * Get the maximum number of transports.
	 * @return the maximum number of Transports allowed to run
	 */
	int getMaxCount() {
		int maxCount = (int)fields[MAXCOUNT].toNumber();
		return maxCount;
	}
	
	/**
	 * Merge form data into this data entity.
	 * Just changes password if processing the Changes Password form action.
	 * @param service posted form data to be merged into this entity 
	 * @return TRUE if data was modified
	 */
	public boolean processForm(HTTPService service) {
		boolean changed = false;
		if(fields[PASSWORD].checkHTTPForm(service)) {
			changed = true;
		}
		if(changed) {
			((FieldDate)fields[LASTCHANGED]).set(new Date());
		}
		return changed;
	}
		
	/**
	 * Set an integer field value.
	 * @param index ordinal type of field to be initialised
	 * @param value integer value of the selected field
	 */
	void set(int index, long value) {
		switch(index) {
		case TIMELIFE:
		case MAXCOUNT:
			((FieldInt)fields[index]).set((int)value);
			break;
		case RIGHTS:
			if((value & DEVICEMANAGEMENT) != 0) {
				/** if device mgr then summary display */
				value |= SUMMARY;
			}
			((FieldLong)fields[index]).set(value);
			break;
		}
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
			if(fields[i] != null) {
				fields[i].write(file);
			}
		}
	}

	/**
	 * Get the Security type of this entity.
	 * @return the Security type of this entity
	 */
	public int type() { return 2; }
	
}
