/*
 * Holds the system record of a fibre switch that is polled over SNMP, together with its FRU and
 * port sub objects, and turns them into stored and reported records. startPoll resets a small
 * state machine. Each performPoll call then sends the request for the current PollState, and store
 * takes the reply, fills dBFields or a sub object and moves pollState on, so the two calls
 * alternate. The first reply fixes productMib, which picks the system, FRU and port MIB tables for
 * the rest of the walk. produceReport writes the system line and then a line for each stored sub
 * object.
 */
package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.HashMap;

/**
 * System data of a McData fibre switch (ED5000, EF6000 or ES1000 MIB), together with
 * its FRU and port sub objects.
 */

final class Ef6000Sys extends FibreSystemData
{
	/**
	 * Offset added to every log code this class emits; for example, an unknown product MIB is
	 * logged as 28000+621.
	 */
	private static final int LOG_CODE_BASE = 28000;

	/**
	 * Indexes into dBFields. FIELD_COUNT sizes that array, so a new field needs an index below it
	 * and an entry in assign.
	 */
	static final int CURRENT_TIME	= 0;
	static final int BOOT_TIME		= 1;
	static final int FIRMWARE 		= 2;
	static final int TYPE_NUMBER 	= 3;
	static final int MODEL_NUMBER	= 4;
	static final int MANUFACTURER	= 5;
	static final int PLANT			= 6;
	static final int SEQNUMBER 		= 7;
	static final int EC_LEVELID		= 8;
	static final int SERIAL_NUMBER 	= 9;
	static final int PRODUCT_MIB 	= 10;
	static final int STATUS 			= 11;
	static final int SYS_STATE		= 12;
	static final int SYS_ADMIN		= 13;
	static final int FIELD_COUNT	= 14;
	
	/**
	 * Report-only slots placed after the stored fields: FRU_COUNT is 14 and PORT_COUNT is 15, so
	 * reportFields builds an array of REPORT_COUNT, which is 16 entries.
	 */
	static final int FRU_COUNT = FIELD_COUNT;
	static final int PORT_COUNT = FRU_COUNT+1;
	static final int REPORT_COUNT = FRU_COUNT+2;		 // + fru count + port count

	/**
	 * Indexes into the subObjects array of maps; SUBOBJECT_COUNT, which is 3, sizes that array.
	 */
	static final int FRU = 0;
	static final int EF6000_PORT	= FRU+1;
	static final int ES1000_PORT	= EF6000_PORT+1;
	static final int SUBOBJECT_COUNT	= ES1000_PORT+1;
				/** values for e6Mib (and other Mibs)) */
	static final int TYPE_ED5000 = 1;
	/**
	 * Values that productMib takes; they match the cases in sysMibObjects and the component read
	 * at fcSwitch's level during determineProduct.
	 */
	static final int TYPE_EF6000 = 2;
	static final int TYPE_ES1000 = 3;
		
	/** which fields to include in the report */
	private static final short[] reportColumns = new short[] {
		CURRENT_TIME, BOOT_TIME, FIRMWARE, TYPE_NUMBER, MODEL_NUMBER,
		MANUFACTURER, PLANT, SEQNUMBER, EC_LEVELID, SERIAL_NUMBER,
		STATUS, SYS_STATE, SYS_ADMIN,
		FRU_COUNT, PORT_COUNT
	};
	
	private static final String REPORT_CODE = "E60S";

   	/**
   	 * Slot 0 is null, so an enum value n maps straight to names[n]; for example, 3 gives
   	 * "Minor-Failure".
   	 */
   	private static final String[] statusNames = new String[] {
		null,	// field IDs start at 1
		"Operational", "Redundant-Failure", "Minor-Failure", "Major-Failure", "Not Operational"
    };
    
   	private static final String[] systemStatusNames = new String[] {
		null,	// field IDs start at 1, so pad
		"Online", "Coming Online", "Offline", "Going Offline"
    };
    
  	private static final String[] adminStatusNames = new String[] {
		null,	// field IDs start at 1, so pad
		"Online", "Offline"
    };
    
   	private static final String[] mibTypeNames = new String[] {
		// These are the values for e6MibEnum
		null,	// field IDs start at 1, so pad
		"ED5000",
		"EF6000",
		"ES1000"
    };
    
    /**
     * One entry for each name in statusNames, the padding slot included; both arrays are passed
     * together to FieldEnum, so they must keep the same length.
     */
    private static final int[] statusSizes = {
		1,
		1,
		3,
		2,
		3,
		3,
    };
    
    private static final int[] systemStatusSizes = {
		1,
		1,
		1,
		3,
		2,
    };
    
    private static final int[] adminStatusSizes = {
		1,
		1,
		2,
    };
    

 
	/** enterprise number of the MCDATA MIB */
	static final int manData = 289;
	// MCDATA equipment root mib element
	final static MibObj mcData = new MibTree(MibObj.enterprises,manData);

	final static MibObj common = new MibObj(mcData,1);
	/** {m-data}.2 */
	final static MibObj commDev = new MibTree(mcData,2);	

	/** {m-data}.2.1 */
	final static MibObj fibreChannel = new MibObj(commDev,1);
	/** {m-data}.2.1.1 */
	final static MibObj fcSwitch = new MibTree(fibreChannel,1);

	/** {m-data}.2.1.1.1 */
	final static MibObj ed5000 = new MibTree(fcSwitch,1);
	/** {m-data}.2.1.1.2 */
	final static MibObj ef6000 = new MibTree(fcSwitch,2);
	/** {m-data}.2.1.1.3 */
	final static MibObj es1000 = new MibTree(fcSwitch,3);
	
	/** {m-data}.2.1.1.1.1 */
	final static MibObj e5Sys = new MibTree(ed5000,1);
	/** {m-data}.2.1.1.1.2 */
	final static MibObj e5Fru = new MibTree(ed5000,2);
	/** {m-data}.2.1.1.1.3 */
	final static MibObj e5Port = new MibTree(ed5000,3);
	
	/** {m-data}.2.1.1.2.1 */
	final static MibObj e6Sys = new MibTree(ef6000,1);
	/** {m-data}.2.1.1.2.2 */
	final static MibObj e6Fru = new MibTree(ef6000,2);
	/** {m-data}.2.1.1.2.3 */
	final static MibObj e6Port = new MibTree(ef6000,3);

	/** {m-data}.2.1.1.3.1 */
	final static MibObj e1Sys = new MibTree(es1000,1);
	/** {m-data}.2.1.1.3.2 */
	final static MibObj e1Fru = new MibTree(es1000,2);
	/** {m-data}.2.1.1.3.3 */
	final static MibObj e1Port = new MibTree(es1000,3);

	/** ED5000 system objects and the fields they are stored in (no sequence number) */
	static final MibObj[] ed5000_sysMib = new MibObj[] {
		new MibStore(e5Sys,1,CURRENT_TIME,1),
		new MibStore(e5Sys,2,BOOT_TIME,1),
		new MibStore(e5Sys,3,FIRMWARE,1),
		new MibStore(e5Sys,4,TYPE_NUMBER,1),
		new MibStore(e5Sys,5,MODEL_NUMBER,1),
		new MibStore(e5Sys,6,MANUFACTURER,1),
		new MibStore(e5Sys,7,PLANT,1),
		new MibStore(e5Sys,8,EC_LEVELID,1),
		new MibStore(e5Sys,9,SERIAL_NUMBER,1),
		new MibStore(e5Sys,10,STATUS,1),
		new MibStore(e5Sys,11,SYS_STATE,1),
		new MibStore(e5Sys,12,SYS_ADMIN,1)
	};
	
	/** EF6000 system objects and the fields they are stored in (no sequence number) */
	static final MibObj[] ef6000_sysMib = new MibObj[] {
		new MibStore(e6Sys,1,CURRENT_TIME,1),
		new MibStore(e6Sys,2,BOOT_TIME,1),
		new MibStore(e6Sys,3,FIRMWARE,1),
		new MibStore(e6Sys,4,TYPE_NUMBER,1),
		new MibStore(e6Sys,5,MODEL_NUMBER,1),
		new MibStore(e6Sys,6,MANUFACTURER,1),
		new MibStore(e6Sys,7,PLANT,1),
		new MibStore(e6Sys,8,EC_LEVELID,1),
		new MibStore(e6Sys,9,SERIAL_NUMBER,1),
		new MibStore(e6Sys,10,STATUS,1),
		new MibStore(e6Sys,11,SYS_STATE,1),
		new MibStore(e6Sys,12,SYS_ADMIN,1)
	};
	
	/** ES1000 system objects and the fields they are stored in */
	static final MibObj[] es1000_sysMib = new MibObj[] {
		new MibStore(e1Sys,1,CURRENT_TIME,1),
		new MibStore(e1Sys,2,BOOT_TIME,1),
		new MibStore(e1Sys,3,FIRMWARE,1),
		new MibStore(e1Sys,4,TYPE_NUMBER,1),
		new MibStore(e1Sys,5,MODEL_NUMBER,1),
		new MibStore(e1Sys,6,MANUFACTURER,1),
		new MibStore(e1Sys,7,PLANT,1),
		new MibStore(e1Sys,8,SEQNUMBER,1),
		new MibStore(e1Sys,9,EC_LEVELID,1),
		new MibStore(e1Sys,10,SERIAL_NUMBER,1),
		new MibStore(e1Sys,11,STATUS,1),
		new MibStore(e1Sys,12,SYS_STATE,1),
		new MibStore(e1Sys,13,SYS_ADMIN,1)
	};

	/**
	 * Derived from e6Fru's level. store checks that objIds at this position equals 2, the number
	 * each FRU node takes under its product node, so a walk that has left the FRU tables ends the
	 * fru state.
	 */
	static final int fruSelect = e6Fru.getLevel()-1;
	
	/**
	 * Enum-like type made of fixed singletons that each hold a name and an ordinal. performPoll
	 * and store switch on ordinal(), so the ordinals must match their case labels.
	 */
	static final class PollState implements Serializable, Comparable 
	{
    	public static final PollState determineProduct = new PollState("determineProduct",0);
    	public static final PollState system = new PollState("system",1);
    	public static final PollState fru = new PollState("fru",2);
    	public static final PollState portDiscovery = new PollState("portDiscovery",3);
    	public static final PollState port = new PollState("port",4);
    	public static final PollState es1kPortCounts = new PollState("es1kPortCounts",5);
    	public static final PollState es1kPort = new PollState("es1kPort",6);
	
		/**
		 * Listed in ordinal order; values and valueOf read this array. values copies a fixed count
		 * of 7, so adding a state means raising that count too.
		 */
		private final static PollState[] states = new PollState[] {
			determineProduct, system, fru, portDiscovery, port, es1kPortCounts, es1kPort
		};
	
		/**
		 * Orders states by ordinal; for example, system (1) compared with port (4) gives -3.
		 */
		public int compareTo(PollState o) {
			return stateOrdinal - ( (PollState)o ).stateOrdinal;
		}
	    /**
	     * Blocking clone keeps each state unique, which the identity-based equals and hashCode
	     * rely on.
	     */
	    protected final Object clone() throws CloneNotSupportedException {
    	    throw new CloneNotSupportedException();
    	}
    	public final boolean equals(Object obj) {
    	    return obj == this;
    	}
    	public final int hashCode() {
    	    return System.identityHashCode(this);
    	}
    	public final String name() {
    	    return stateName;
    	}
    	public final int ordinal() {
    	    return stateOrdinal;
    	}
    	public String toString() {
    	    return stateName;
    	}
    	/**
    	 * Returns this class when its superclass is Object, otherwise the superclass. The Object
    	 * class is loaded once and cached in objectClass.
    	 */
    	public final Class<PollState> getDeclaringClass() {
    	    Class clazz = getClass();
    	    Class superclass = clazz.getSuperclass();
    	    return superclass == ( objectClass == null
    	    			? ( objectClass = loadClass("java.lang.Object") )
    	    			: objectClass )
    	        ? clazz
    	        : superclass;
    	}
    	public static final PollState[] values() 	{
    	    PollState apollstate[] = new PollState[7];
    	    System.arraycopy(states, 0, apollstate, 0, apollstate.length);
    	    return apollstate;
    	}
    	/**
    	 * Linear search by name; for example, "fru" returns fru, and any unknown name throws
    	 * IllegalArgumentException.
    	 */
    	public static PollState valueOf(String s) 	{
    	    for ( int i=0; i<states.length; i++ ) {
    	    	if ( states[i].stateName.equals(s) ) { return states[i]; }
    	    }
    	    throw new IllegalArgumentException("No PollState named " + s);
    	}
	
		/**
		 * Raw Comparable entry point; an argument that is not a PollState throws
		 * ClassCastException from the cast.
		 */
		public int compareTo(Object obj) 	{
    	    return compareTo((PollState)obj);
		}
	
    	private final int stateOrdinal;
    	private final String stateName;
	
		private PollState(String s,int i) 	{
			stateName = s;
			stateOrdinal = i;
		}
	}
	
	/**
	 * Stays 0 until the determineProduct reply arrives, then holds 1 to 3 as in the TYPE_
	 * constants and selects the MIB tables for every later state.
	 */
	private int productMib;
	/**
	 * The last port index discovered and the one before it; discovery goes on only while the index
	 * keeps rising.
	 */
	private int currentPort, previousPort;
    /**
     * Port counts read in the es1kPortCounts state; within this class they are only stored.
     */
    private int bCountValue;
    private int hCountValue;

    /**
     * Null until startPoll runs; performPoll and store both dereference it, so startPoll must come
     * first.
     */
    private PollState pollState;


	static Class objectClass;

	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError that keeps the original as its
	 * cause.
	 */
	static Class loadClass(String s) 	{
	    try {
	        return Class.forName(s);
	    }
	    catch(ClassNotFoundException classnotfoundexception) {
	        throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(classnotfoundexception);
	    }
	}
	
	/*
	 * C O N S T R U C T O R S
	 */
		
	Ef6000Sys() 
	{
		super(' ');
		// Finding space, building the fields and writing the record all happen under
		// DataStore.lock. assign must run before writeRecord because it creates dBFields.
		synchronized ( DataStore.lock ) {
			startAddress = DataStore.findSpace(type);
			assign();
			DataStore.writeRecord(this);	/** write this record to defined offset */
		}
	}
	
	Ef6000Sys(RandomAccessFile raf) throws IOException
	{
		super(' ');
		// assign builds empty fields of fixed size for readFields to fill. productMib is then
		// restored from PRODUCT_MIB, because assign resets it to 0.
		assign();
		FieldType.readFields(dBFields,raf);
		productMib =(int)dBFields[PRODUCT_MIB].toNumber();
	}

	protected void assign() 
	{
		// The field objects and sizes created here are what readFields fills and layoutDataStore
		// describes, so their order and lengths shape the stored record.
		dBFields = new FieldType[FIELD_COUNT];
		dBFields[CURRENT_TIME] = new FieldString("Current Time",64);
		dBFields[BOOT_TIME] = new FieldString("Boot Time",64);
		dBFields[FIRMWARE] = new FieldString("Firmware Version",24);
		dBFields[TYPE_NUMBER] = new FieldString("Type",64);
		dBFields[MODEL_NUMBER] = new FieldString("Model Number",64);
		dBFields[MANUFACTURER] = new FieldString("Manufacturer",64);
		dBFields[PLANT] = new FieldString("Manufacturer's Plant",64);
		dBFields[SEQNUMBER] = new FieldString("Sequence Number",64);	// NOT SUPPORTED ED50
		dBFields[EC_LEVELID] = new FieldString("EC Level Id.",64);
		dBFields[SERIAL_NUMBER] = new FieldString("Serial Number",64);
		dBFields[PRODUCT_MIB] = new FieldEnum("MIB Type",mibTypeNames);
		dBFields[STATUS] = new FieldEnum("Status",statusNames,statusSizes);
		dBFields[SYS_STATE] = new FieldEnum("System Status",systemStatusNames,systemStatusSizes);
		dBFields[SYS_ADMIN] = new FieldEnum("Admin. Status",adminStatusNames,adminStatusSizes);
		// Maps are keyed by Integer index: FRU entries by Ef6000Fru.buildIndex, and port entries
		// by their port number or offset index.
		subObjects = new HashMap[SUBOBJECT_COUNT];
		subObjects[FRU] = new HashMap();
		subObjects[EF6000_PORT] = new HashMap();
		subObjects[ES1000_PORT] = new HashMap();
		productMib = 0;
	}
	
	/**
	 * sets the serial number to use for comparison
	 */

	CompareReturn compare(DeviceFibre rec)
	{
		// Puts this switch's serial number into field 2 of rec before delegating, so the inherited
		// comparison matches on serial.
		rec.setField(2,dBFields[SERIAL_NUMBER].toString());
		return super.compare(rec);
	}
	
	/**
	 * supplies the identifiers of this device: -1 maker, -2 type, -3 serial number, -4 marker
	 */
	
	String field(int fid)
	{
		// Negative ids give fixed identifiers (maker, type, serial, marker); any other id goes to
		// the superclass.
		switch ( fid ) {
		case -1:
			return "McData";
		case -2:
			return dBFields[TYPE_NUMBER].toString();
		case -3:
			return dBFields[SERIAL_NUMBER].toString();
		case -4:
			return "MCDATA_EF6000";
		default:
			return super.field(fid);
		}
	}	
	/*
	 * I N T E R N A L   M E T H O D S		
	 */
		
	byte getManufacturerType()
	{
		return 'M';
	}

	int getProductMib() { return productMib; }
		
	/**
	 * Copies the 14 stored fields and appends two counts. PORT_COUNT starts as the size of both
	 * port maps added together, and for products other than TYPE_ES1000 it is replaced by the
	 * number of valid Ef6000Port entries; for example, 24 ports with 20 valid report 20.
	 */
	private	FieldType[] reportFields()
	{
		FieldType[] fields = new FieldType[REPORT_COUNT];

		for ( int i=0; i<dBFields.length; i++ )
			fields[i] = dBFields[i];
		fields[FRU_COUNT] = new FieldShort("Number of FRU records");
		fields[PORT_COUNT] = new FieldShort("Number of Port records");

		((FieldShort)fields[FRU_COUNT]).set((short)subObjects[FRU].size());
		((FieldShort)fields[PORT_COUNT]).set((short)(subObjects[EF6000_PORT].size()+subObjects[ES1000_PORT].size()));
		if ( productMib != TYPE_ES1000 ) {
			Integer[] indexArray = getSet(EF6000_PORT,false);
			short portCount = 0;
			for ( int i=0; i<indexArray.length; i++ ) {
				Ef6000Port port = (Ef6000Port)subObjects[EF6000_PORT].get(indexArray[i]);
				if ( port.isValid() ) { portCount++; }
			}
			((FieldShort)fields[PORT_COUNT]).set(portCount);
		}

		return fields;
	}
	
	/**
	 * Picks the system table for productMib. Any other value, such as 0 before determineProduct
	 * has finished, is logged and falls back to ef6000_sysMib.
	 */
	private MibObj[] sysMibObjects() 	{
		switch(productMib) {
		case 1:
			return ed5000_sysMib;
		case 2:
	   		return ef6000_sysMib;
		case 3:
			return es1000_sysMib;
		}
		LogEntry.add(LOG_CODE_BASE+621,"INVALID ProductMIB: "+productMib);
	   	return ef6000_sysMib;
	}
	
	/*
	 * P O L L   M E T H O D S
	 */

	boolean performPoll(Snmpmgr snmpMgr) throws TelteTixException 
	{
		if ( Config.debug(64) ) { LogEntry.add(LOG_CODE_BASE+422,"Ef6000 Poll State: "+pollState); }
		// Sends exactly one request per call; its reply comes back through store, which chooses
		// the next state.
		switch(pollState.ordinal()) {
		case 0: // determineProduct
			// A get-next on fcSwitch returns the first object below it, and that object's OID
			// shows which product subtree exists.
			snmpMgr.setObjCount(1);
			snmpMgr.setObjId(1,fcSwitch.getIdString());
			snmpMgr.sendGetNextRequest();
			break;
		case 1: // system
			issue(objIds,sysMibObjects(),snmpMgr,"");
			break;

		case 2: // fru
			snmpMgr.setObjCount(1);
			// objId was set by store, first to the first FRU column plus ".0.0" and then to each
			// reply OID, so repeated get-next calls walk the FRU table.
			snmpMgr.setObjId(1,objId);
			snmpMgr.sendGetNextRequest();
			break;

		case 3: // portDiscovery
			snmpMgr.setObjCount(1);
			// A get-next on the first port column plus currentPort returns the next existing port
			// above currentPort.
			snmpMgr.setObjId(1,Ef6000Port.getPortMib(productMib)[0].getIdString()+"."+currentPort);
			if ( Config.debug(1088) ) { LogEntry.add(LOG_CODE_BASE+462,"Discovery: "+snmpMgr.getObjId(1)); }
			snmpMgr.sendGetNextRequest();
			break;

		case 4: // port
			// For example, currentPort 5 gives the suffix ".5" appended to each port object.
			String index = ".".concat(String.valueOf(currentPort));
			issue(objIds,Ef6000Port.getPortMib(productMib),snmpMgr,index);
			break;
		case 5: // es1kPortCounts
			// A single get asks for both port counts; the state moves on only when store sees the
			// hCount reply.
			snmpMgr.setObjCount(2);
			snmpMgr.setObjId(1,Es1000Port.bCount.getIdString());
			snmpMgr.setObjId(2,Es1000Port.hCount.getIdString());
			snmpMgr.sendGetRequest();
			break;
		case 6: // es1kPort
			snmpMgr.setObjCount(1);
			// Walks on from the last reply OID, which is the hCount OID on the first call.
			snmpMgr.setObjId(1,objId);
			snmpMgr.sendGetNextRequest();
			break;
		default:
			LogEntry.add(LOG_CODE_BASE+625,"(performPoll) UNHANDLED STATE: "+pollState);
			break;
		}
		// Always true in this code.
		return true;		// to continue, false to skip
	}

	boolean produceReport(DeviceFibre rec, char state )
	{
		// Writes the device header, then the system line, then each sub object in getSet order.
		// Any exception is logged and marks the report as not produced, and close still runs with
		// that outcome.
		boolean produced = true;
		ReportFile rep = new ReportFile(rec,state);
		try {
			rep.write(rec.reportBinary(state));
			rep.setXferTypeOffset(rec.getXferTypeOffset());
			rep.write(report());					// system area data
			for ( int i=0; i<subObjects.length; i++ ) {
				Integer[] indexArray = getSet(i,true);
				for ( int j=0; j<indexArray.length; j++ ){
					FibreSubObject fso = (FibreSubObject)subObjects[i].get(indexArray[j]);
					if ( fso != null ) { rep.write(fso.report()); }
				}
			}
		} catch (Exception e) {
			LogEntry.add(LOG_CODE_BASE+623,"FAILED TO WRITE REPORT ["+rep+"]: "+e);
			produced = false;
		} 
		rep.close(produced);
		return produced;
	}
	
	byte[] report()
	{
		// Builds the line from reportFields, so the counts reflect the sub object maps as they
		// stand at this call.
		return FieldType.reportLine(REPORT_CODE,reportFields(), reportColumns);
	}

	static String showLayout(int which) 	{
		Ef6000Sys temp = null;
		try {
			// Built through the file constructor with null only to get the field layout; a failure
			// leaves temp null, which is reported below.
			temp = new Ef6000Sys(null);		// only the field layout is needed
		} catch ( Exception e ) {}
		if ( temp == null ) { return "<p>No Ef6000Sys object!</p>\n"; }
		
		// 0 returns the stored-record layout, 1 the report layout; any other value returns a
		// message.
		switch(which) {
		case 0:
	    	return FieldType.layoutDataStore(temp.dBFields,temp.storeType(),"McData SystemArea");
		case 1:
			return FieldType.layoutReport(temp.reportFields(),reportColumns,REPORT_CODE,"McData SystemArea");
		default:
			return "<p>Bad Type: "+which+"</p>\n";
		}
	}

	void showStorage() 
	{
		// Logs this record's address, then the address of each sub object in every map.
		LogEntry.add(LOG_CODE_BASE+201,"  "+showAddress()+" McData (EF6000) Sys");
		for ( int i = 0; i<SUBOBJECT_COUNT; i++) {
			Integer[] indexArray = getSet(i,true);
			for ( int j=0; j<indexArray.length; j++ ){
				FibreSubObject fso = (FibreSubObject)getSub(i,indexArray[j]);
				LogEntry.add(LOG_CODE_BASE+202,"   "+fso.showAddress()+" "+fso);
			}
		}
	}	

	void startPoll() 
	{
		// Every poll restarts from product detection with both port indexes at 0.
		pollState = PollState.determineProduct;
		currentPort = previousPort = 0;
	}
	
	/*
	 * S T O R E   M E T H O D S
	 */
		
	FibreSystemData.storeRtn store(String oid,byte[] data) 	{
		// Saves the OID, its decoded components and the value first, because the state code and
		// the next performPoll use objId and objIds.
		objId = oid;
		objIds = SnmpMon.decodeIndex(oid);
		objValue = new String(data);

		switch(pollState.ordinal()) {
		default:
			LogEntry.add(LOG_CODE_BASE+625,"UNHANDLED STATE: "+pollState);
			return storeRtn.error; 
		case 0: // determineProduct
			// Needs a component at fcSwitch's level. For example, an OID under ef6000 has 2 there,
			// which sets productMib to 2 and records it in PRODUCT_MIB.
			if(objIds.length-1 < fcSwitch.getLevel()) {
				LogEntry.add(LOG_CODE_BASE+624,"UNABLE TO DETERMINE TYPE");
				return storeRtn.error;
			} else {
				pollState = PollState.system;
				int newMib = productMib = objIds[fcSwitch.getLevel()];
				((FieldEnum)dBFields[PRODUCT_MIB]).set(newMib);
			}
			// fall through: the object found is the first system object
		case 1: // system
			// Reached directly, or by falling through from determineProduct, so the first reply is
			// also stored as a system field.
			MibObj allObjects[] = sysMibObjects();
			int field = MibObj.identify(objIds,allObjects);
			if(field < 0) {
				LogEntry.add(LOG_CODE_BASE+500,"Unexpected Obj: ["+field+"] - "+objId);
				return storeRtn.error;
			} else {
				dBFields[field].set(objValue);
				// Once the table's last field arrives (SYS_ADMIN), polling moves to fru, with
				// objId seeded just before the first FRU row.
				if(field == allObjects[allObjects.length - 1].getFieldId() ) {
					pollState = PollState.fru;
					objId = Ef6000Fru.getFruMib(productMib)[0].getIdString()+".0.0";
				}
				break;
			}

		case 2: // fru
			// FRU replies need at least 17 components and 2 at fruSelect, and the last two
			// components form the index. Any other OID means the walk has left the table, and
			// TYPE_ES1000 then goes on to es1kPortCounts while the other products go to
			// portDiscovery.
			if ( ( objIds.length >= 17 ) && ( objIds[fruSelect] == 2 ) ) {
				int index = Ef6000Fru.buildIndex(productMib,objIds[objIds.length-2],objIds[objIds.length-1]);
				Ef6000Fru ef6000Fru = (Ef6000Fru)subObjects[FRU].get(new Integer(index));
				if ( ef6000Fru == null ) {
					ef6000Fru = new Ef6000Fru(index,this);
					putSubObject(FRU,ef6000Fru);
				}
				ef6000Fru.store(objIds,objValue,productMib);
			} else {
				pollState = (productMib == 3 ) ? PollState.es1kPortCounts : PollState.portDiscovery;
			}
			break;
		
		case 3: // portDiscovery
			// For example, with currentPort at 4, a reply index of 7 sets previousPort to 4 and
			// currentPort to 7 and moves to port. An index of 7 again, a lower one, or an OID
			// outside the port table ends the poll with allDone.
			if ( Ef6000Port.getPortSeq(productMib).inPath(objIds) ) {
				previousPort = currentPort;
				currentPort =objIds[objIds.length-1];
				if ( currentPort > previousPort ) {		// keep trying if next index is at least one higher
					pollState = PollState.port; 
				} else {
					return storeRtn.allDone;
				}
			} else {
				return storeRtn.allDone;
			}
			// fall through: the object found belongs to the new port

		case 4: // port
			// Reached by falling through from discovery as well, so the discovered object is
			// stored in the new port.
			int portIndex = objIds[objIds.length-1];
			Ef6000Port port = (Ef6000Port)subObjects[EF6000_PORT].get(new Integer(portIndex));
			if ( port == null ) {
				port = new Ef6000Port(portIndex,this);
				putSubObject(EF6000_PORT,port);
			}
			// When port.store returns true, the next request goes back to discovery to look for
			// the following port.
			if ( port.store(objIds,objValue,productMib) ) {
				pollState = PollState.portDiscovery;
			}
			break;
		
		case 5: // es1kPortCounts
			// A bCount reply keeps this state; hCount or an unexpected object moves to es1kPort. A
			// non-numeric value throws NumberFormatException out of store.
			boolean discoveryDone = true;
			MibObj obj = MibObj.getCurrentObj(objIds);
			if( obj == Es1000Port.bCount ) {
				bCountValue = Integer.parseInt(objValue);
				discoveryDone = false;
			} else if( obj == Es1000Port.hCount ) {
				hCountValue = Integer.parseInt(objValue);
			} else {
				LogEntry.add(LOG_CODE_BASE+620,"INVALID 1k PORT COUNT: "+objId);
			}
			if(discoveryDone) {
				pollState = PollState.es1kPort;
			}
			break;

		case 6: // es1kPort
			MibObj mibBase[] = null;
			// The hTable check runs second, so it wins if both tables match. An OID in neither
			// table ends the poll with allDone.
			if( Es1000Port.bTable.inPath(objIds) ) {
				mibBase = Es1000Port.bPort;
			}
			if( Es1000Port.hTable.inPath(objIds) ) {
				mibBase = Es1000Port.hPort;
			}
			if( mibBase == null ) {
				return storeRtn.allDone;
			}
			int en = objIds[objIds.length - 1];
			// Both tables share one map, so b-table entries are offset by 256; for example, index
			// 3 in bTable is keyed 259 and index 3 in hTable is keyed 3.
			if( mibBase == Es1000Port.bPort ) { en += 256; }
			Es1000Port es1kPort = (Es1000Port)subObjects[ES1000_PORT].get(new Integer(en));
			if ( es1kPort == null ) {
				es1kPort = new Es1000Port(en,this);
				putSubObject(ES1000_PORT,es1kPort);
			}
			es1kPort.store(objIds,objValue);
			break;
		}
		// Any state that did not return earlier asks for the next request.
		return storeRtn.carryOn;
	}
}
