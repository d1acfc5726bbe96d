/*
 * Holds the record for one McData E/OSn switch system and drives its SNMP poll as a state machine.
 * performPoll sends a request for the current pollState, and store consumes each response. The
 * system fields are filled first, then four sub-tables are walked in a fixed order: temperature
 * sensors, FRUs, boards, ports. Each table is discovered row by row with a GetNext on its first
 * column; a hit switches to that table's poll state, and a miss moves on to the next table until
 * the port table ends the cycle with allDone. Collected fields and sub-objects are persisted
 * through DataStore and written out as an XML report.
 */
package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

final class McdEosSys extends FibreSystemData {
    // ---------- CONSTANTS ----------
    private static final int BASE_PORT = 29000;
    /**
     * Slot 0 of each name table is null, so names start at value 1; each table goes to FieldEnum
     * together with its matching map below.
     */
    private static final String partitionStatusNames[] = {null,"Unknown","Stand Alone","Active",
        			  "Standby Syncing","Standby Ready","Out of Service"};
    private static final String errorStateNames[] = {null,"Ok","Error","Clear"};
    private static final String operStatusNames[] = {null,"Operational",
        	"Redundant Failure","Minor Failure","Major Failure","Not Operational"};
    private static final String yesNoNames[] = {null,"Yes","No"};
    /**
     * Each map has one entry per name slot and folds the names into fewer codes: for partition
     * status, Stand Alone (2), Standby Syncing (4) and Standby Ready (5) all map to 4, while
     * Active (3) maps to 1.
     */
    private static final int    partitionStatusMap[] = {0,2,4,1,4,4,3};
    private static final int    errorStateMap[] = {0,1,3,4};
    private static final int    operStatusMap[] = {0,1,2,3,3,3,3};
    static final int    reportStatus[] = {0,1,2,3};
    // indices of the various fields
    static final int FIRMWARE        	= 0,
                     SERVICES        	= 1,
                     SYSIP           	= 2,
                     SYSNETMASK      	= 3,
                     DEVICETIME      	= 4,
                     ISADMIN         	= 5,
                     ADMINIP         	= 6,
                     PARTITIONID     	= 7,
                     PARTITIONSTATUS 	= 8,
                     ERRORSTATE      	= 9,
                     ECLEVEL         	= 10,
                     OPERSTATUS      	= 11,
                     SWITCHNAME      	= 12,
                     SERIALNR        	= 13,
                     PRODUCTTYPE     	= 14,
                     MAX_FIELD          = 15;
	/**
	 * Width for the longer string fields (EC level, switch name, serial, product type); the other
	 * string fields use 24.
	 */
	static final int STD_LENGTH=64;
	// subObject types
    static final int TEMPERATURE    	= 0,
                     FRU             	= 1,
                     BOARD           	= 2,
                     PORT               = 3,
                     SUBOBJECT_COUNT    = 4;

    // ---------- Scratch MIB variables for query ----------
    static final int manCode = 0x121;					// Switch manufacturer code
    // MIB objects
    static final MibObj
                    mcdb =				new MibObj(Ef6000Sys.commDev,2),
    				mcdc =				new MibObj(mcdb,3),
    				eosn =				new MibTree(mcdc,1),
                    system =			new MibTree(eosn,1),
                    fru =				new MibObj(eosn,2),
                    board =				new MibObj(eosn,3),
                    port =				new MibObj(eosn,4),
    				general =			new MibTree(system,1);
    		 /**
    		  * OIDs for the system phase, under general, which sits at commDev.2.3.1.1.1 through
    		  * the chain above; each entry pairs a sub-identifier with the dBFields slot it fills.
    		  * Order matters: store ends the system phase when it sees the field id of the last
    		  * entry, here PRODUCTTYPE.
    		  */
    		 private static final MibObj[] sysObjects = {
    				 			 	new MibStore(general,1,FIRMWARE,1),
                                    new MibStore(general,2,SERVICES,1),
                                    new MibStore(general,4,SYSIP,1),
                                    new MibStore(general,5,SYSNETMASK,1),
                                    new MibStore(general,7,DEVICETIME,1),
                                    new MibStore(general,12,ISADMIN,1),
                                    new MibStore(general,13,ADMINIP,1),
                                    new MibStore(general,14,PARTITIONID,1),
                                    new MibStore(general,15,PARTITIONSTATUS,1),
                                    new MibStore(general,16,ERRORSTATE,1),
                                    new MibStore(general,22,ECLEVEL,1),
                                    new MibStore(general,24,OPERSTATUS,1),
                                    new MibStore(general,25,SWITCHNAME,1),
                                    new MibStore(general,30,SERIALNR,1),
                                    new MibStore(general,31,PRODUCTTYPE,1)
                        };

    // ---------- MEMBERS ----------	
    private PollState pollState;
    // ---------------------------------------------------- constructor ----------
    McdEosSys() {
        // The character passed to super is the record type that findSpace uses below.
        super('p');
        // Allocation, field setup and the first write of the empty record all run under
        // DataStore.lock, so the address found is written before another holder of the lock can
        // allocate.
        synchronized (DataStore.lock) {
            startAddress = DataStore.findSpace(type);
            assign();
			DataStore.writeRecord(this);		// write an empty record to disk
        }
    }
    // ---------------------------------------------------- constructor (from disk) ----------
    McdEosSys (RandomAccessFile in) throws IOException {
		// No space is allocated or written here; the fields are filled from the stream, so assign
		// must run first to create them.
		super('p');
	    assign();
    	FieldType.readFields(dBFields,in);
	}
    // ---------------------------------------------------- assign ----------
    protected void assign() {
        // Builds empty field slots and sub-object maps and resets the poll cursor; both
        // constructors depend on it before reading or writing a record.
        dBFields = new FieldType[MAX_FIELD];
        dBFields[FIRMWARE] = 	new FieldString("Firmware Version",24);
        dBFields[SERVICES] =	new FieldString("Services Version",24);
        dBFields[SYSIP] =		new FieldString("Sys IP Address",24);
        dBFields[SYSNETMASK] =		new FieldString("Sys Net Mask",24);
        dBFields[DEVICETIME] =		new FieldString("Device Timestamp",24);
        dBFields[ISADMIN] =		new FieldEnum("Is Admin Partition",yesNoNames);
        dBFields[ADMINIP] =		new FieldString("Admin IP Address",24);

        
        dBFields[PARTITIONID] =		new FieldInt("Partition ID.");
        dBFields[PARTITIONSTATUS] =   new FieldEnum("Partition Status",
												partitionStatusNames,partitionStatusMap);
		dBFields[ERRORSTATE] = 	new FieldEnum("Error State",errorStateNames,errorStateMap);
        dBFields[ECLEVEL] = 	new FieldString("EC level ID.",STD_LENGTH);
        dBFields[OPERSTATUS] = 	new FieldEnum("Operational Status",operStatusNames,operStatusMap);
        dBFields[SWITCHNAME] = 	new FieldString("Switch Name",STD_LENGTH);
        dBFields[SERIALNR] =		new FieldString("Serial Nr.",STD_LENGTH);
        dBFields[PRODUCTTYPE] =	new FieldString("Product Type",STD_LENGTH);
	
	
        // One map per sub-object kind, indexed by the TEMPERATURE to PORT constants; the initial
        // capacities only size the tables.
        subObjects = new HashMap[SUBOBJECT_COUNT];
		subObjects[TEMPERATURE] = new HashMap(80,.75f);
		subObjects[FRU] = new HashMap(10,.75f);
		subObjects[BOARD] = new HashMap(10,.75f);
		subObjects[PORT] = new HashMap(64,.75f);
        // start with the system query
		pollState = PollState.pollSystem;
		// Two slots to start; store later calls setIndexLength with 3, 2 or 1 as it moves from
		// table to table.
		indices = new int[2];
    }
    // ---------------------------------------------------- compare ----------
    CompareReturn compare(DeviceFibre fibre) {
		// Field 2 of the fibre record is overwritten with this switch's serial number before the
		// generic comparison runs.
		fibre.setField(2,dBFields[SERIALNR].toString());
		return super.compare(fibre);
	}
    // ---------------------------------------------------- field ----------
    public String field(int fieldId) {
        // Negative ids are display overrides: -1 is the manufacturer label, -4 the type tag, -3
        // the serial number and -2 the product type; any other id goes to the base fields.
        switch (fieldId) {					// customize display fields
            case -1:
                return "McData";
            case -4:
                return "mcdeos";
			case -3:
					return dBFields[SERIALNR].toString();
            case -2:
                return  dBFields[PRODUCTTYPE].toString();
            default:
                return super.field(fieldId);
        }
    }
    // ---------------------------------------------------- getManufacturerType ----------
    byte getManufacturerType() {
		return (byte)'M';
	}
    // ---------------------------------------------------- performPoll ----------
    boolean performPoll(Snmpmgr mgr) throws TelteTixException {
        // The first switch only picks the column sequence of the current sub-table; in pollSystem
        // subPoll stays null because sysObjects is used instead.
        MibObj[] subPoll = null;
        if (Config.debug(64))
            LogEntry.add (29461,"performPoll state: "+pollState);
        switch (pollState) {
		    case tempSensorDiscovery:
		    case pollTempSensor:
		    	subPoll = McdEosBoardTemp.sequence;
		    	break;
        	case fruDiscovery:
        	case pollFru:
        		subPoll = McdEosFru.sequence;
	        	break;
        	case boardDiscovery:
        	case pollBoard:
        		subPoll = McdEosBoard.sequence;
	        	break;
        	case portDiscovery:
        	case pollPort:
        		subPoll = McdEosPort.sequence;
	        	break;
        }
        switch (pollState) {
        	case tempSensorDiscovery:
        	case fruDiscovery:
        	case boardDiscovery:
        	case portDiscovery:
				// Discovery asks for the OID after the table's first column plus the current
				// indices, so the reply names the next row, or an OID past the table when no row
				// is left.
				mgr.setObjCount(1); // send only one request
				mgr.setObjId(1,subPoll[0].getIdString()+getIndices());
				if (Config.debug(1088))
					 LogEntry.add (29462,"Discovery: "+mgr.getObjId(1));
				mgr.sendGetNextRequest();
		    	break;
            case pollTempSensor:
            case pollFru:
            case pollBoard:
            case pollPort:
				// A known row: request the sequence's columns for the current indices.
				issue(objIds,subPoll,mgr,getIndices());
		    	break;
            case pollSystem:
				issue(objIds,sysObjects,mgr,"");
		    	break;
		 }
        return false;							// indicate not end-of-chain
    }
    // ---------------------------------------------------- produceReport ----------
    // write the xml report
    boolean produceReport(DeviceFibre fibre, char type) {
    	FibreSubObject			subObject = null;
		Integer[]				subIndices = null;	// indices of subObjects
		int					    x,c;				// scratch counter/indexes/whatever
		boolean					result = true;
		// The report is the fibre header, a SystemArea block with every non-null field, then each
		// sub-object's report, kind by kind in getSet(x,true) order.
		ReportFile				file = new ReportFile(fibre,type);
		try {
			file.write(fibre.reportXML(type));
			file.setXferTypeOffset(fibre.getXferTypeOffset());
            file.write("<SystemArea>\r\n");
	        for (x = 0; x < dBFields.length; x++) {
	        	if (dBFields[x] != null) {
	            	file.write(Util.xmlField(dBFields[x]));
        		}
        	}
            file.write("</SystemArea>\r\n");
	        for (x = 0; x < subObjects.length; x++) {
	        	subIndices = getSet(x,true);
	        	for (c = 0; c < subIndices.length; c++) {
					// An index with no sub-object behind it is skipped.
					subObject = (FibreSubObject) subObjects[x].get(subIndices[c]);
					if (subObject != null) {
						file.write(subObject.report());
	        	    }
	        	}
	        }
            file.write("</Report>\r\n");
		} catch (Exception e){
			// Any exception while writing is logged and turns result false; close still runs below
			// and receives that outcome.
			LogEntry.add (29663, "FAILED TO CREATE REPORT ["+file+"]: "+e);
			result = false;
		}
		file.close(result);
        return result;
    }
    // ---------------------------------------------------- showStorage ----------
    void showStorage () {
        Integer[]	sub;
        FibreSubObject subObject;
        // Logs this record's address, then every sub-object of each kind in getSet order.
        LogEntry.add(29201,"  "+showAddress()+" McData (EOS/n) Sys");
        for (int x = 0; x < SUBOBJECT_COUNT; x++) {
        	sub = getSet(x,true);
        	for (Integer c : sub) {
        		subObject = getSub(x,c);
                LogEntry.add(29202,"   "+subObject.showAddress()+" "+subObject);
        	}
        }
    }
    // ---------------------------------------------------- showLayout ----------
    static String showLayout(int type) {
    	// create a dummy object to retrieve the information
    	McdEosSys object = null;
    	try {
    		// The dummy built from a null stream only serves to read the field layout; if building
    		// it throws, the exception is swallowed and the fallback message is returned.
    		object = new McdEosSys(null);
    	} catch (Exception e) {
    	}
    	if (object == null) {
    		return "<p>No McdEosSys object!</p>\n";
    	} else {
	        // Type 0 gives the storage layout; type 1 gives the XML layout with every field under
	        // SystemArea.
	        switch (type) {
	        	case 0:
			        return FieldType.layoutDataStore(object.dBFields,
				        		 object.storeType(),"McData E/OSn Sys");
	        	case 1: 
	        		return FieldType.layoutXMLreport(object.dBFields,null,
	   						"SystemArea","Report");
				default:
					return "<p>Bad Type: "+type+"</p>\n";
	       }
    	}
    }
    
    void startPoll () {
    	pollState = PollState.pollSystem;
    	// Unlike assign, which allocates two slots, indices are set to null here.
    	indices = null;
    }
    /**
     * Handles one SNMP response: the OID is decoded into objIds and the value kept as text, then
     * routed by pollState. It returns carryOn except when port discovery finds no further row,
     * which ends the cycle with allDone.
     */
    storeRtn store (String oid, byte[] objData) {
    	int				objectId = -1;
    	int				identifier = 0;
    	FibreSubObject	subObject;
    	objId = oid;
    	objValue = new String (objData);
    	objIds = SnmpMon.decodeIndex(objId);
    	switch (pollState) {
    		case tempSensorDiscovery:
				// On a hit there is no break: control falls into pollTempSensor, so the value
				// returned by the GetNext is stored as the first column of the new row.
				if (setIndices(objIds)) {
					pollState = PollState.pollTempSensor;
				} else {
					// On a miss the sensor table is done; the index length is set to 2 for the FRU
					// table, and the break leaves FRU discovery for the next performPoll.
					setIndexLength(2);
					pollState = PollState.fruDiscovery;
					break;
				}
			case pollTempSensor:	
				identifier = McdEosBoardTemp.buildIndex(indices);
				// Rows are keyed by an integer built from the indices; a sub-object is created and
				// registered the first time a row is seen, and later polls reuse it.
				subObject = getSub(TEMPERATURE,new Integer(identifier));
				if (subObject == null) { // if not present -> create and insert into subObject list
					subObject = new McdEosBoardTemp(identifier,getStartAddress()); // create it
					putSubObject(TEMPERATURE,subObject);
				}
				// When the sub-object's store returns false, the state drops back to discovery,
				// which looks for the row after the current indices.
				if (!((McdEosBoardTemp) subObject).store(objIds,objValue,indices)) {
					pollState = PollState.tempSensorDiscovery;
				}
	    		break;
    		case fruDiscovery:
				if (setIndices(objIds)) {
					pollState = PollState.pollFru;
				} else {
					setIndexLength(2);
					pollState = PollState.boardDiscovery;
					break;
				}
			case pollFru:	
				identifier = McdEosFru.buildIndex(indices);
				subObject = getSub(FRU,new Integer(identifier));
				if (subObject == null) { // if not present -> create and insert into subObject list
					subObject = new McdEosFru(identifier,getStartAddress()); // create it
					putSubObject(FRU,subObject);
				}
				if (!((McdEosFru) subObject).store(objIds,objValue,indices)) {
					pollState = PollState.fruDiscovery;
				}
	    		break;
    		case boardDiscovery:
				if (setIndices(objIds)) {
					pollState = PollState.pollBoard;
				} else {
					setIndexLength(1);
					pollState = PollState.portDiscovery;
					break;
				}
			case pollBoard:	
				identifier = McdEosBoard.buildIndex(indices);
				subObject = getSub(BOARD,new Integer(identifier));
				if (subObject == null) { // if not present -> create and insert into subObject list
					subObject = new McdEosBoard(identifier,getStartAddress()); // create it
					putSubObject(BOARD,subObject);
				}
				if (!((McdEosBoard) subObject).store(objIds,objValue,indices)) {
					pollState = PollState.boardDiscovery;
				}
	    		break;
    		case portDiscovery:
				if (setIndices(objIds)) {
					pollState = PollState.pollPort;
				} else {
		    		// The port table is the last, so a failed discovery here ends the whole poll
		    		// cycle.
		    		return (storeRtn.allDone);
				}
			case pollPort:	
				identifier = McdEosPort.buildIndex(indices);
				subObject = getSub(PORT,new Integer(identifier));
				if (subObject == null) { // if not present -> create and insert into subObject list
					subObject = new McdEosPort(identifier,getStartAddress()); // create it
					putSubObject(PORT,subObject);
				}
				if (!((McdEosPort) subObject).store(objIds,objValue,indices)) {
					pollState = PollState.portDiscovery;
				}
	    		break;
            case pollSystem:
                // identify maps the OID to a field id among sysObjects; a negative result, for an
                // unknown OID, is ignored.
                objectId = MibObj.identify(objIds,sysObjects,null);
                if (objectId >= 0) {
                	dBFields[objectId].set(objValue);
                	// Only the reply for the last sysObjects entry ends the system phase, and the
                	// 3-part index length is then set for the temperature-sensor table.
                	if (objectId == sysObjects[sysObjects.length-1].getFieldId() ) {
                    	pollState = PollState.tempSensorDiscovery;
                    	setIndexLength(3);
                	}
                }
	    		break;
    	}
    	return storeRtn.carryOn;
    }

	/**
	 * Each sub-table has a discovery state and a poll state; performPoll and store switch on the
	 * same values.
	 */
	enum PollState {
		pollSystem,
		tempSensorDiscovery,
		pollTempSensor,
    	fruDiscovery,
    	pollFru,
    	boardDiscovery,
    	pollBoard,
    	portDiscovery,
    	pollPort,
    	stateNotDefined
	}

}
