package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
  <p>Object class, one per monitored ES-1000 Port.</p>
  <p>Implemented as an FibreSubObject subclass, with one
  instance per H-port or B-port.</p>
**/
final class Es1000Port extends FibreSubObject
{
  private static final int CLASS_CODE = 28000;

  //****************************************
  //**  STATIC DATABASE FIELD DEF'NS
  //****************************************
 
  static final int INDEX     = 0;  // Index.
  static final int PARENT    = 1;  // Parent object address.
  static final int FLAGS     = 2;  // Other flags.
  static final int NUMBER    = 3;  // Port number.
  static final int PHY_STATUS    = 4;  // Port physical state.
  static final int OP_STATUS     = 5;  // Operational status.
  static final int ADMIN_STATUS  = 6;  // Administrative status.
  static final int NAME          = 7;  // Port name - 64 chars.


  /**
   * The report field numbers continue from here, so report slots 0-7 are the data store fields.
   * Adding a data store field means renumbering the report fields.
   */
  static final int FIELD_COUNT = 8;  // No. of fields.

  //****************************************
  //**  STATIC REPORT FIELD DEF'NS
  //****************************************
  
  static final int PORT_TYPE         =  8; // H or B port.
  static final int BLOCKED           =  9; // Is this port 'Blocked'?
  static final int BYPASSED          = 10; // Y = 'Bypassed'.
  static final int VALIDATION        = 11; // V = 'Validation'.
  static final int LIP_ONINSERTION   = 12; // L = 'LIP on insertion'.
  static final int REPORT_NUMBER     = 13; // Port number.
  static final int REPORT_COUNT      = 14; // No. of report fields.
  


  /*
   * ********************************************
   * End of Database & report field definitions
   * ********************************************
   */

  static final int IGNORE = 100;

  // To flag a B-port
  static final int BPORT_INDEX = 0x100;
  /**
   * This is 0xFF, the port index with the B-port marker removed.
   */
  static final int MASK_INDEX = (BPORT_INDEX - 1);

  private static final short H_PORT_FLAG = 0x01;
  private static final short B_PORT_FLAG = 0x02;
  private static final short BLOCKED_FLAG = 0x04;
  private static final short BYPASSED_FLAG = 0x08;
  private static final short VALIDATION_FLAG = 0x10;
  private static final short LIP_ON_INSERTION_FLAG = 0x20;


  //*****************************************
  //**  TRO - TABLE RENDERING OBJECTS
  //*****************************************
  /**
   * <p>Marks MIB entries whose value sets or resets
   * individual bits in the FLAGS field.</p>
  **/
  private static final short BIT_SET_MARKER = 0x1000;


  /**
   * For rendering report records.
   * 1. PORT_TYPE
   * 2. REPORT_NUMBER
   * 3. NAME
   * 4. PHY_STATUS
   * 5. OP_STATUS
   * 6. ADMIN_STATUS
   * 7. BLOCKED
   * 8. BYPASSED
   * 9. VALIDATION
   * 10. LIP_ONINSERTION
  **/
  private static short[] REPORT_ORDER = { PORT_TYPE, REPORT_NUMBER, NAME,
    PHY_STATUS, OP_STATUS, ADMIN_STATUS,
    BLOCKED, BYPASSED, VALIDATION, LIP_ONINSERTION  };


  /**
   * Bits of the FLAGS field.
  **/
  private static short[] FLAG_BITS = {H_PORT_FLAG, B_PORT_FLAG,
    BLOCKED_FLAG, BYPASSED_FLAG,
    VALIDATION_FLAG, LIP_ON_INSERTION_FLAG};


  /*
   * ************************************************
   * End of table rendering object definitions
   * ************************************************
  **/


  /*
   * ************************************************
   *                  MISC. DEFINITIONS
   * ************************************************
  **/
  private static final String REPORT_ID = "E10P";  // Report record id.
 
  private static final String[] FLAG_LABELS = { "H-Port", "B-Port",
      "Blocked", "Bypassed", "Validation", "LIP On Insertion" };
  /**
   * Slot 0 is null. The 26 entries must stay in step, one for one, with FIELD_KINDS.
   */
  private static final String[] STATUS_LABELS = { null,
      "Not Installed", "Available", "Blocked", "Unavailable",
      "Link Failure", "Link Fail LOL", "Internal Diagnostics", "External Loop",
      "Port Fail", "SR", "LR", "Bypassed LIP F7",
      "Bypassed LIP F8", "Bypassed OS error", "Bypassed CRC Error", "Link Fail LO Sync",
      "Link Fail LO Signal", "Tx Fault", "Timeout", "Protocol Error",
      "Rx OLS", "Rx NOS", "Rx LR", "BBCredit",
      "Fatal Error"
  };

  /*
   * One value per STATUS_LABELS entry.
   */
  private static short[] FIELD_KINDS = { 1, 1, 1, 4, 4, 4, 4, 4, 1, 4, 1, 1,
      2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3 };

  /*
   * ************************************************
   * End of misc. definitions
   * ************************************************
  **/


  /*
   * ************************************************
   * MIB TABLE OBJECTS
   * ************************************************
   */

  /*
   * Top-level (non-indexed) objects.
  **/
  static final MibObj bCount = new MibStore(Ef6000Sys.e1Port, 1, 0,
                                      1);  // B-port count.

  static final MibObj hCount = new MibStore(Ef6000Sys.e1Port, 2, 0,
                                      1);  // H-port count.


  /*
   *  Tabular (indexed) objects.
   */
  static final MibObj bTable = new MibObj(Ef6000Sys.e1Port, 3); // B-Port table.
  static final MibObj hTable = new MibObj(Ef6000Sys.e1Port, 4); // H-Port table.

  static final MibObj bSequence = new MibTree(bTable,1); // Record/row.
  static final MibObj hSequence = new MibTree(hTable,1); // Record/row.

  /*
   *  Parts of the tabular structure.
   *  Parts of a row are records.
   *  Part of a record is a field.
   */
  static final MibObj[] bPort = {
        new MibStore(bSequence, 1, IGNORE, 1),  // Table index.
        new MibStore(bSequence, 2, NUMBER, 1),  // Port number.
        new MibStore(bSequence, 3, PHY_STATUS, 1), // (Port) Physical status.
        new MibStore(bSequence, 4, OP_STATUS, 1), // Operational status.
        new MibStore(bSequence, 5, ADMIN_STATUS, 1), // Administration status.
        new MibStore(bSequence, 6, NAME, 1),  // Port name.
        new MibStore(bSequence, 7, BIT_SET_MARKER | BLOCKED_FLAG,  // Blocked flag.
                                            1)
    };

  static final MibObj[] hPort = {
        new MibStore(hSequence, 1, IGNORE, 1),  // Table index.
        new MibStore(hSequence, 2, NUMBER, 1),  // Port number.
        new MibStore(hSequence, 3, PHY_STATUS, 1), // (Port) Physical status.
        new MibStore(hSequence, 4, OP_STATUS, 1), // Operational status.
        new MibStore(hSequence, 5, ADMIN_STATUS, 1), // Administration status.
        new MibStore(hSequence, 6, NAME, 1), // Port name.
        new MibStore(hSequence, 7, BIT_SET_MARKER | BYPASSED_FLAG, 1),   //  Bypassed.
        new MibStore(hSequence, 8, BIT_SET_MARKER | VALIDATION_FLAG, 1),   // Validation.
        new MibStore(hSequence, 9, BIT_SET_MARKER | LIP_ON_INSERTION_FLAG, 1)  // LIP on insertion.
    };


  /**
   * <p>Constructor used by recovery process to restore previously
   * configured Es1000Port objects from the data store file.</p>
   * <p>Set port index from access file field INDEX.</p>
  **/
  Es1000Port(RandomAccessFile data) throws IOException
  {
    super('#');

    // The fields must exist before readFields() fills them. initialize() comes last because it
    // reads INDEX and NUMBER.
    createFields();

    FieldType.readFields(dBFields, data);   // Populate them from data store.
    
    initialize();
  }
  


  /**
   * <p>Constructor for a newly configured port.</p>
  **/
  Es1000Port(int index, Ef6000Sys parent)
  {
    super('#');

    // This holds the lock so that no other object can take the same space between findSpace() and
    // writeRecord().
    synchronized (DataStore.lock)
    {
      startAddress = DataStore.findSpace(type);

      createFields();

      this.parent = parent;

      // Add this object to the root object.
      ((FieldLong)dBFields[PARENT]).set(this.parent.getStartAddress());  // Root object ref.

      ((FieldShort)dBFields[INDEX]).set((short)index);  // Internal port index.

      DataStore.writeRecord(this);  // add to serial store
    }  // end synchronized.

    
   /*
    * Set flags and caption.
   */
    initialize();
  }
    

  /**
   * <p>Initialize member variables not set in the constructor.</p>
   * <p>Determine if record is for an H or B-port.</p>
  **/
  private void initialize()
  {
    /*
     * If bit 8 (0x100) of the 'INDEX' field is not set
     * then it's an H-Port. If so, set H-bit flag in the
     * FLAGS field.
    **/
    long i = dBFields[INDEX].toNumber();  // Field is SHORT.

    // Bit 0x100 of INDEX marks a B-port, and the bits below it come from MASK_INDEX. For example,
    // index 0x103 is a B-port and 0x003 is an H-port.
    if (0 == (i & BPORT_INDEX))
    {
      ((FieldBitField)dBFields[FLAGS]).setBits(H_PORT_FLAG);
    }
    else
    {
      ((FieldBitField)dBFields[FLAGS]).setBits(B_PORT_FLAG);
    }

    
    /*
     * Set caption.
    **/
    caption = "Port [" + (fieldNum(NUMBER) - 1)
                       + ']';

    if (isBport())
    {
      caption = "B_" + caption;
    }
    else
    {
      caption = "H_" + caption;
    }

    // The key is the INDEX field's text. Because B-port indexes carry 0x100, an H-port and a
    // B-port with the same low byte still get distinct keys (3 vs 259).
    key = new Integer(field(0));


    // putSubObject() in hookUp() files this object under this sub-type.
    subType = 2;
  }
  

  /**
   * Create array of FieldType objects used to hold the
   * data for this Es1000Port object.
**/
  private void createFields()
  {
    dBFields = new FieldType[FIELD_COUNT];

    dBFields[INDEX] = new FieldShort("Index");
    dBFields[PARENT] = new FieldLong("Parent Ef6000Sys Address");
    dBFields[FLAGS] = new FieldBitField("Flags", FLAG_BITS, FLAG_LABELS);
    dBFields[NUMBER] = new FieldByte("Port Number");
    dBFields[PHY_STATUS] = new FieldEnum("Physical State", Ef6000Port.portPhyState, Ef6000Port.portStateReport);
    dBFields[OP_STATUS] = new FieldEnum("Op. Status", Ef6000Port.portOpStatus, Ef6000Port.opStatusReport);
    dBFields[ADMIN_STATUS] = new FieldEnum("Admin. Status", Ef6000Port.portAdminStatus, Ef6000Port.adminStatusReport);
    dBFields[NAME] = new FieldString("Name", 64);
  }
  

  /**
   * <p>Builds the array of Field Objects used to make
   * up the report Fields. Adds port number as an extra
   * field, used when sorting by port number.</p>
   * <p>The new Field objects are
   * <ol>
   *  <li>Port number - byte value (FieldByte).
   *  <li>Port type - byte character ('B' or 'H').
   *  <li>Blocked - byte character ('B' - if blocked, else space).
   *  <li>Bypassed - byte character ('Y' - if byassed, else space).
   *  <li>Validation - byte character ('V' - if port in validation mode, else space).
   *  <li>Lip on insertion - byte character ('L' - if LIP on insertion exists, else space).
   * </ol></p>
   * <p>Populating them is done by set().</p>
  **/
  private FieldType[] buildReportFields()
  {
    FieldType[] report = new FieldType[REPORT_COUNT];

         // Copy the data store fields.
    for (int i = 0; i < dBFields.length; i++)
    {
      // The report shares the data store field objects themselves, so slots 0-7 always show the
      // current stored values.
      report[i] = dBFields[i];
    }

    report[REPORT_NUMBER] = new FieldByte("Port Number");
    report[PORT_TYPE] = new FieldByte("Port Type (H or B)");
    report[BLOCKED] = new FieldByte("B = Blocked");
    report[BYPASSED] = new FieldByte("Y = Bypassed");
    report[VALIDATION] = new FieldByte("V = Validation");
    report[LIP_ONINSERTION] = new FieldByte("L = LIP on Insertion");


   /*
    * Populate new fields.
   */
    ((FieldByte)report[REPORT_NUMBER]).set(fieldNum(NUMBER) - 1);

    ((FieldByte)report[PORT_TYPE]).set(isBport() ? 'B' : 'H');

    ((FieldByte)report[BLOCKED]).set(isBlocked() ? 'B' : ' ');

    ((FieldByte)report[BYPASSED]).set(isBypassed() ? 'Y' : ' ');

    ((FieldByte)report[VALIDATION]).set(isValidation() ? 'V' : ' ');

    ((FieldByte)report[LIP_ONINSERTION]).set(isLipOnInsertion() ? 'L' : ' ');


    return report;
  }
  


  /**
   * Return field value as a String. Builds the report
   * field that is the port number decremented by 1.
  **/
  String field(int field)
  {
    if (field == REPORT_NUMBER)
    {
      // This gives the same 0-based value as fieldNum(REPORT_NUMBER), as text.
      return String.valueOf(super.fieldNum(NUMBER) - 1);
    }
    else
    {
      return super.field(field);
    }
  }
  

  /**
   * Return field value as a number. Builds the report
   * field that is the port number decremented by 1.
  **/
  int fieldNum(int field)
  {
    if (field == REPORT_NUMBER)
    {
      // NUMBER 1 becomes report number 0.
      return super.fieldNum(NUMBER) - 1;  // Port count starts with 0.
    }
    else
    {
      return super.fieldNum(field);
    }
  }

  /**
   * <p>Return a FieldView object containing the selected
   * field.</p>
   * <p>Only the REPORT_NUMBER field is modified.</p>
   * @param which Selects the FieldView (and report record
   * field) to return.
  **/
  FieldView getFieldView(int which)
  {
    if (which == REPORT_NUMBER)
    {
      // The label and format come from the NUMBER view, and only the value is replaced with the
      // 0-based number.
      final FieldView fv = super.getFieldView(NUMBER);

      fv.value = field(REPORT_NUMBER);

      return fv;
    }
    else
    {
      return super.getFieldView(which);
    }
  }


  /**
   * Return the array ref for either H or B MIB port
   * table objects.
  **/
  static MibObj[] getPortMib(boolean hPort)
  {
    if (hPort)
    {
      return Es1000Port.hPort;
    }
    else
    {
      return Es1000Port.bPort;
    }
  }
  


  /**
   * Chase pointers to hook up related objects.
  **/
  void hookUp()
  {
   /*
    * Traverse parent object pointer.
   */
    parent = (Ef6000Sys)DataStore.getSpecific(
                                        dBFields[PARENT].toNumber());

   /*
    * Add this object to Ef6000Sys's sub-object table.
   */
    parent.putSubObject(subType, this);
  }
  

  /**
   * Return blocked flag state.
  **/
  boolean isBlocked()
  {
    // The mask 6 is BLOCKED_FLAG | B_PORT_FLAG, so this is true only when both bits are set (flags
    // & 6 == 0x06). Only the B-port MIB table can set the blocked bit.
    return (6 == ((int)((FieldBitField)dBFields[FLAGS]).toNumber()
                                                   & 6));
  }


  /**
   * Return H/B port type.
  **/
  boolean isBport()
  {
    return (0 != ((int)((FieldBitField)dBFields[FLAGS]).toNumber()
                                                & B_PORT_FLAG));
  }
  

  /**
   * Return bypassed flag.
  **/
  boolean isBypassed()
  {
    // The mask 9 is BYPASSED_FLAG | H_PORT_FLAG, so the bypassed bit counts only on an H-port.
    return (9 == ((int)((FieldBitField)dBFields[FLAGS]).toNumber()
                                                   & 9));
  }
  

  /**
   * Return H/B port type.
  **/
  boolean isHport()
  {
    return (0 != ((int)((FieldBitField)dBFields[FLAGS]).toNumber()
                                                & H_PORT_FLAG));
  }
  

  /**
   * Return 'LIP On Insertion' state.
  **/
  boolean isLipOnInsertion()
  {
    // The mask 33 (0x21) is LIP_ON_INSERTION_FLAG | H_PORT_FLAG, so the flag counts only on an
    // H-port.
    return (33 == ((int)((FieldBitField)dBFields[FLAGS]).toNumber()
                                                   & 33));
  }


  /**
   * Return validation flag state.
  **/
  boolean isValidation()
  {
    // The mask 17 (0x11) is VALIDATION_FLAG | H_PORT_FLAG, so the flag counts only on an H-port.
    return (17 == ((int)((FieldBitField)dBFields[FLAGS]).toNumber()
                                                    & 17));
  }


  /**
   * <p>Render object fields as report record.</p>
   * <p>No line terminator added.</p>
  **/
  byte[] report()
  {
    // The column order comes from REPORT_ORDER, not from field numbering.
    return FieldType.reportLine(REPORT_ID, buildReportFields(), REPORT_ORDER);
  }


  /**
   * Show HTML page with layout records.
   * Note: creates a new Es1000Port object to render.
**/
  static String showLayout(int type)
  {
    Es1000Port kind = null;

    try
    {
      kind = new Es1000Port((RandomAccessFile)null);
    }
    catch (Exception e) {}

    if (null == kind)
    {
      return "<p>No Es1000Port object!</p>\n";
    }
    else
    {
      switch (type)
      {
      // Type 0 is the data store layout and type 1 is the report layout. Any other value yields an
      // error paragraph.
      case (0):
        return FieldType.layoutDataStore(kind.dBFields, kind.storeType(), "McData Es1000 Port");

      case (1):
        return FieldType.layoutReport(kind.buildReportFields(),
                               REPORT_ORDER, REPORT_ID, "McData Es1000 Port");
      default:
        return "<p>Bad Type: " + type + "</p>\n";
      }
    }
  }


  /**
   * Set the selected bit(s) in 'flags' field.
  **/
  private void setFlagBits(String value, short bit)
  {
    final FieldBitField bitMapObj = (FieldBitField)dBFields[FLAGS];

    // Only the exact text "1" sets the bits. Any other value, including null, clears them.
    if ("1".equals(value))
    {
      bitMapObj.setBits(bit);
    }
    else
    {
      bitMapObj.resetBits(bit);
    }
  }


  /**
   * <p>Store object fields.</p>
   * @param id[] MIB path.
   * @param value The value of the leaf MIB object.
   * @return true always.
  **/
  boolean store(int[] id, String value)
  {
    int field = id[id.length - 1];

    MibObj[] portArray = hPort;

    // The table chosen depends on the H/B bits that initialize() sets, so initialize() must run
    // before any store().
    if( isBport())  // Uses B-port table.
    {
      portArray = bPort;
    }

    // This overwrites the caller's array. The last element is the row index, and zeroing it lets
    // identify() match the row-independent template entries in portArray.
    id[id.length - 1] = 0;  // Reset last index to 0.

   /*
    * Lookup object field id. If found
    * store value in the selected field.
   */
    final int fieldId = MibObj.identify(id,  // Path array.
                                        portArray);  // MIB array.

    // IGNORE (100) marks the table-index column. It must never equal a field index (0-7) or a
    // BIT_SET_MARKER value. A negative id means no match, and nothing is stored.
    if (fieldId == IGNORE)  // Nothing to store.
    {
    }
    else if (fieldId >= 0)  // Copy table fields.
    {
      scanned = true;

      // Entries built with BIT_SET_MARKER carry a flag mask in place of a field index. For
      // example, 0x1004 clears to 0x04, which is BLOCKED_FLAG.
      if ((fieldId & BIT_SET_MARKER) != 0) // Set invidual bits in field.
      {
        setFlagBits(value, (short)(fieldId & ~BIT_SET_MARKER));
      }
      else
      {
        dBFields[fieldId].set(value);
      }
    }

    return true;
  } 

  /**
    <p>To get an object name.</p>
  **/
  public String toString()
  {
    return "ES1000 " + caption;
  }
}
