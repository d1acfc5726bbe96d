/*
 * Holds one revision entry belonging to an FcConnUnit as fixed fields in the DataStore file,
 * filled from SNMP values and written out as a report line. A new record gets space in DataStore
 * under its lock and stores its parent's address; a record loaded from file has no parent until
 * hookUp finds it by that address. store maps an incoming OID address through the sequence table
 * onto a field.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

final class FcConnRevision extends FibreSubObject
{
	//	General constants,
	private static final int defaultTimeout = 90000;
	
	/**
	 * Field positions in dBFields; INDEX and PARENT are set by the constructor, while the others
	 * come from SNMP through sequence.
	 */
	static final int INDEX=0,PARENT=1,UNIT_ID=2,REV_ID=3,DESCRIPTION=4, FIELD_COUNT=5;
	private static final short[] reportColumns = { (short)UNIT_ID,(short)REV_ID, (short)DESCRIPTION };

	/**
	 * Formats the index as the report line's label, so 7 becomes "R007".
	 */
	private static final DecimalFormat indexFormat = new DecimalFormat("R000");

  	/**
  	 * sequence maps sub-identifiers 1, 3 and 4 of this table entry onto the unit id, revision id
  	 * and description fields.
  	 */
  	final static MibObj entry = new MibTree(FcConnUnit.revisions, 1);
    static final MibObj[] sequence = {
  		new MibStore(entry, 1, UNIT_ID),
  		new MibStore(entry, 3, REV_ID),
  		new MibStore(entry, 4, DESCRIPTION),
  	};

// ===============================================================================
// =====================		CONSTRUCTOR			========================
// ===============================================================================
	
	FcConnRevision(int Index, FcConnUnit fcu)
	{
		super('\u0011');
		
		// Insert at end of datastore file,
		synchronized(DataStore.lock) {
			// Space allocation, field setup and the first write all happen while DataStore.lock is
			// held.
			startAddress = DataStore.findSpace(type);
			createFields();
			((FieldLong)dBFields[PARENT]).set(fcu.getStartAddress());
			((FieldInt)dBFields[INDEX]).set(Index);
			DataStore.writeRecord(this);
		}
		// Include in parent FcConnUnit,
		parent  = fcu;

		initCaptionAndKey();
	}


	/**
	 * The parent stays unset here; hookUp must run after loading.
	 */
	FcConnRevision(RandomAccessFile dbIn) throws IOException
	{
		// Create blank revision, and load it in from file,
		super('\u0011');		
		createFields();
		// Fields are read in the order createFields builds them.
		FieldType.readFields(dBFields, dbIn);
		initCaptionAndKey();
	}

	private void initCaptionAndKey()
	{
		caption= "Revs ["+field(INDEX)+']';
	    // The key is the stored index; subType 0 is the slot hookUp uses in the parent.
	    key		= new Integer(fieldNum(INDEX));
	    subType = 0;
	}

	private void createFields() {

		dBFields = new FieldType[FIELD_COUNT];
	    dBFields[INDEX   ]			= new FieldInt	   ("Index");
	    dBFields[PARENT ]			= new FieldLong	   ("FcConnUnit Parent Address");
	    dBFields[UNIT_ID  ]			= new FieldWWN	   ("Unit ID.", 16);
	    dBFields[REV_ID ]			= new FieldString  ("Revision ID.", 12);
	    dBFields[DESCRIPTION]		= new FieldString  ("Description",  40);
	    
	
	}

	// ===============================================================================
	// =====================		RECONNECTION		========================
	// ===============================================================================
	
	void hookUp()
	{
		// Looks up the parent by the address stored in PARENT and registers this record with it.
		parent = (FcConnUnit)DataStore.getSpecific(dBFields[PARENT].toNumber());
		parent.putSubObject(subType, this);
	}
	
// ===============================================================================
// =====================		REPORTING			========================
// ===============================================================================
	
	byte[] report()
	{
		return FieldType.reportLine(indexFormat.format(dBFields[INDEX].toNumber()), dBFields, reportColumns);
	} // end method
	
	static String showLayout(int type) {
		FcConnRevision sample = null;
		// Any exception while building the sample leaves it null, which yields the message below.
		try {
			sample  = new FcConnRevision(null);
		} catch (Exception e) {}

		if (sample == null) return "<p>No FcConnrevision object!</p>\n";
		switch(type)
		{
			default : return "<p>Bad Type: "+type+"</p>\n";
			case 0 :
				return FieldType.layoutDataStore(sample.dBFields, sample.storeType(), "CNT / Inrange Revision");
			case 1:
				return FieldType.layoutReport(sample.dBFields, reportColumns, indexFormat.format(sample.dBFields[INDEX].toNumber()), "CNT / Inrange Revision");
		}
	} // end method

	//	-------------------------------------------------------------------------
	
// ===============================================================================
// =====================		SNMP I/O			========================
// ===============================================================================

    boolean store(int []address, String value)
    {
       // Set unused identifiers i.e. beyond tree depth, to 0,
       for (int j = address.length, i = entry.getLevel()+1; i < j; ++i)
          address[i] = 0;

       // Address positions past the table's depth are zeroed in place first; a negative oid stores
       // nothing, and the method returns true either way.
       int oid = MibObj.identify(address, sequence);
       if (oid >= 0) {
    	   scanned = true;
          // Handle fixed entries i.e. non dynamic address additions,
             dBFields[oid].set(value);
       }
       return true;
    } // end store method
        
} // end FcConnRevision class
