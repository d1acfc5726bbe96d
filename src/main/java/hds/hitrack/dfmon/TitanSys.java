package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

final class TitanSys extends FibreSystemData {
    private final static int logBase = 90000;  // base event log number

// mapping of fields in dbFields
    static final int LOADCLIENT = 0;
    static final int LOADSYSTEM = LOADCLIENT+1;
    static final int CLUSTERNAME = LOADSYSTEM+1;
    static final int UUID = CLUSTERNAME+1;
    static final int CLUSTERCONFIG = UUID+1;
    static final int QUOROMNAME = CLUSTERCONFIG+1;
    static final int QUOROMIP = QUOROMNAME+1;
    static final int QUOROMOWNED = QUOROMIP+1;
    static final int QUOROMSTATUS = QUOROMOWNED+1;
    static final int SECURITYMODE = QUOROMSTATUS+1;
    static final int DOMAIN = SECURITYMODE+1;
    static final int SNMPMODE = DOMAIN+1;
    static final int SOFTWARE = SNMPMODE+1;
    static final int HARDWARE = SOFTWARE+1;
    static final int FIELD_COUNT = HARDWARE+1;
    static final int POWER = 0;
    static final int TEMP = POWER+1;
    static final int FAN = TEMP+1;
    static final int PNODE = FAN+1;
    static final int VNODE = PNODE+1;
    static final int SYSDRIVE=VNODE+1;
    static final int LICENSE=SYSDRIVE+1;


    static final int SUBOBJECT_COUNT = LICENSE+1;
// tag and related parameters for generating XML reports
    static final String reportXmlTag = "SystemArea";
    static final String psXmlTag = "PsConfig";
    static final String tempXmlTag = "Temperature";
    static final String fanXmlTag = "Fans";
    static final String powerXmlTag = "Power";
    static final String pNodeXmlTag = "ClusterPNode";
    static final String vNodeXmlTag = "ClusterVNode";
    static final String sysDriveXmlTag = "SystemDrives";
    static final String licenseXmlTag = "Licenses";

    private static final String[] reportSubTags = {
        powerXmlTag, tempXmlTag, fanXmlTag, pNodeXmlTag, vNodeXmlTag, sysDriveXmlTag
        , licenseXmlTag
     };

    private static final String[] yesNoLabels = {null, "Yes", "No"};
    private static final String[] clusterConfigLabels = {
        null, "Single Node", "Active Standby", "Active Active", "Unknown"};
    private static final String[] quorumStatusLabels = {
        "Unknown", "Unconfigured", "Offline", "Owned"};
    private static final String[] securityModeLabels = {
        null, "Mixed", "Unix", "No Security", "Unknown"};
    private static final String[] snmpModeLabels = {
        null, "Bilingual", "Version1", "Version2c", "Unknown"};

    static final int[] reportSnmp = {0, 4, 2
        , 4, 4};

    private static String systemDriveSetting = null;
// data for snmpwalk matching
    private static final int blueArcEnterpriseId = 11096;
    static final MibObj blueArc = new MibTree(MibObj.enterprises, blueArcEnterpriseId);
    static final MibObj bAprivate = new MibObj(blueArc, 6);
    static final MibObj bAserver = new MibObj(bAprivate, 1);
    static final MibObj serverObjs = new MibTree(bAserver, 1);
    static final MibObj sys = new MibTree(serverObjs, 1);
    static final MibObj fileProt = new MibObj(serverObjs, 3);
    static final MibObj backup = new MibObj(serverObjs, 4);
    static final MibObj mgmt = new MibTree(serverObjs, 5);
    static final MibObj power = new MibTree(sys, 1);
    static final MibObj server = new MibTree(sys, 2);
    static final MibObj env = new MibTree(server, 1);
    static final MibObj clustering = new MibTree(server, 5);
    static final MibObj storage = new MibTree(sys, 3);
    static final MibObj racks = new MibObj(storage, 1);
    static final MibObj drives = new MibTree(storage, 4);
    static final MibObj security = new MibTree(fileProt, 1);
    static final MibObj snmpAgent = new MibTree(mgmt, 6);
    static final MibObj versions = new MibTree(mgmt, 7);
    static final MibObj firstVNode = new MibStore(clustering, 10, 0, 1);
    static final MibObj firstSysDrive = new MibStore(drives, 1, 0, 1);
    private static final MibObj[] mibObjects = {
        new MibStore(env, 6, /* LOADCLIENT */ 0, 1),
        new MibStore(env, 7, /* LOADSYSTEM */ 1, 1),
        new MibStore(clustering, 1, /* CLUSTERNAME */ 2, 1),
        new MibStore(clustering, 2, /* UUID */ 3, 1),
        new MibStore(clustering, 3, /* CLUSTERCONFIG */ 4, 1),
        new MibStore(clustering, 4, /* QUOROMNAME */ 5, 1),
        new MibStore(clustering, 5, /* QUOROMIP */ 6, 1),
        new MibStore(clustering, 6, /* QUOROMOWNED */ 7, 1),
        new MibStore(clustering, 7, /* QUOROMSTATUS */ 8, 1),
        new MibStore(security, 1, /* SECURITYMODE */ 9, 1),
        new MibStore(security, 2, /* DOMAIN */ 10, 1),
        new MibStore(snmpAgent, 1, /* SNMPMODE */  11, 1),
        new MibStore(versions, 1, /* SOFTWARE */ 12, 1),
        new MibStore(versions, 2, /* HARDWARE */ 13, 1),
        };

    private enum PollState
    {
        system,
        powerDiscovery,
        power,
        tempDiscovery,
        temp,
        fanDiscovery,
        fan,
        pNodeDiscovery,
        pNode,
        vNodeFirst,
        vNodeDiscovery,
        vNode,
        sysDriveFirst,
        sysDriveDiscovery,
        sysDrive,
	licenseDiscovery,
	license
    }

    private PollState pollState;

    /**
    * This method is called when a Titan system is discovered.
    */
    TitanSys( ) {
        super( '\u00a5' );
        synchronized(DataStore.lock) {
	        startAddress = DataStore.findSpace( type );
            assign();
            DataStore.writeRecord( this );
        }   // end synchronized
    }   // end constructor

    /**
    * This constructor is used when reading the data from a file.
    */
    TitanSys( RandomAccessFile extFile ) throws IOException {
        super( '\u00a5' );
        assign();
        FieldType.readFields( dBFields, extFile );
    }

    void additionalPoll( final DeviceFibre fibre )
    {
    }
    
    /**
    * sets names appropriate to this object
    */
    protected void assign() {
        dBFields = new FieldType[FIELD_COUNT];
        dBFields[LOADCLIENT] = new FieldInt( "Client Load Factor");
        dBFields[LOADSYSTEM] = new FieldInt( "System Load Factor");
        dBFields[CLUSTERNAME] = new FieldString( "Cluster Name", 30);
        dBFields[UUID] = new FieldString( "Cluster UUID", 40);
        dBFields[CLUSTERCONFIG] = new FieldEnum( "Cluster Config", clusterConfigLabels);
        dBFields[QUOROMNAME] = new FieldString( "Quorom Device Name", 30);
        dBFields[QUOROMIP] = new FieldString( "Quorom Device IP", 30);
        dBFields[QUOROMOWNED] = new FieldShort( "Quorom Owned By");
        dBFields[QUOROMSTATUS] = new FieldEnum( "Quorom Status", quorumStatusLabels);
        dBFields[SECURITYMODE] = new FieldEnum( "Security Mode", securityModeLabels);
        dBFields[DOMAIN] = new FieldString( "Domain Name", 20);
        dBFields[SNMPMODE] = new FieldEnum( "SNMP Mode", snmpModeLabels, reportSnmp);
        dBFields[SOFTWARE] = new FieldString("Software Version", 40);
        dBFields[HARDWARE] = new FieldString("Hardware Version", 20);

        subObjects = new HashMap[SUBOBJECT_COUNT];

        subObjects[POWER] 	= new HashMap(6,  0.75F);
        subObjects[TEMP] 	= new HashMap(8,  0.75F);
        subObjects[FAN] 	= new HashMap(8,  0.75F);
        subObjects[PNODE] 	= new HashMap(4,  0.75F);
        subObjects[VNODE] 	= new HashMap(6,  0.75F);
        subObjects[SYSDRIVE] 	= new HashMap(32,  0.75F);
        subObjects[LICENSE] 	= new HashMap(4,  0.75F);

	if (systemDriveSetting == null) {
	    systemDriveSetting = Config.getPString("TitanSystemDrive", "no");
	}	
    }   // end assign()

    CompareReturn compare( final DeviceFibre fibre ) {
        if ( fibre.getField( 2).length() < 1) {
            // no serial number yet: create one
            fibre.setField( 2, createSerialNumber( null));
            fibre.setStatus( 0, 524288);
        }   // end if no serial number
        return super.compare( fibre);
    }   // end compare()

    String field( final int num) {
        switch ( num) {
            case -1: {
                return "BlueArc";
            }
            case -2: {
                return "Titan";
            }
            case -3: {
                return "";
            }
            case -4: {
                return "bluearc";
            }
           default: {   // we have to superclass
                return super.field( num);
            } // default
        } // end switch
    }   // end field()

    byte getManufacturerType() { return 84;}

    int getSnmpV1V2() {
        return 2;
    }   // end getSnmpV1V2

    /**
    * This method is used to determine what SNMP get should be done next and
    *  to set up and send an SNMP get or get next request.
    * @param snmpMgr - the SNMP manager used to send the request
    * @return false if there is nothing to send for the current poll state
    * @exception teltetix.TelteTixException
    */
    boolean performPoll( final Snmpmgr snmpMgr) throws TelteTixException {
        MibObj[] mibObjsNeeded = null;
				if (Config.debug( 64)) {
						LogEntry.add(logBase + 401,"performPoll state: " + pollState);
				}
        switch ( pollState) {   // pick the MIB objects for the current state
            case powerDiscovery:
            case power:{
                mibObjsNeeded = TitanPower.sequence;
                break;
            }
            case tempDiscovery:
            case temp:{
                mibObjsNeeded = TitanTemp.sequence;

                break;
            }
            case fanDiscovery:
            case fan:{
                mibObjsNeeded = TitanFan.sequence;
                break;
            }
            case pNodeDiscovery:
            case pNode:{
                mibObjsNeeded = TitanClusterPNode.sequence;
                break;
            }
             case vNodeFirst:
            case vNodeDiscovery:
            case vNode:{
                mibObjsNeeded = TitanClusterVNode.sequence;
                break;
            }
            case sysDriveFirst:
            case sysDriveDiscovery:
            case sysDrive:{
                mibObjsNeeded = TitanSystemDrive.sequence;
                break;
            }
            case licenseDiscovery:
            case license:{
                mibObjsNeeded = TitanLicense.sequence;
                break;
            }

        }
        switch ( pollState) {
            case powerDiscovery:
            case tempDiscovery:
            case fanDiscovery:
            case pNodeDiscovery:
            case vNodeDiscovery:
            case sysDriveDiscovery:
            case licenseDiscovery: {
                snmpMgr.setObjCount( 1);
                snmpMgr.setObjId( 1, mibObjsNeeded[ 0].getIdString() + getIndices());
                if (Config.debug( 1088)) {
                    LogEntry.add(logBase + 402,"Discovery: " + snmpMgr.getObjId( 1));
                }
                snmpMgr.sendGetNextRequest();
                break;
            }   // 
            case power:
            case temp:
            case fan:
            case pNode:
            case vNode:
            case sysDrive:
            case license: {
                issue(objIds , mibObjsNeeded  , snmpMgr, this.getIndices());
                break;
            }
            case vNodeFirst:{
                    snmpMgr.setObjCount( 1);
                    snmpMgr.setObjId(1, firstVNode.getIdString());
                    if (Config.debug( 1088)) {
	                    LogEntry.add(logBase + 402,"Discovery: " + snmpMgr.getObjId( 1));
    	            }
	                snmpMgr.sendGetNextRequest();
                    break;
            }
            case sysDriveFirst:{
                    snmpMgr.setObjCount( 1);
                    snmpMgr.setObjId(1, firstSysDrive.getIdString());
                    if (Config.debug( 1088)) {
	                    LogEntry.add(logBase + 402,"Discovery: " + snmpMgr.getObjId( 1));
    	            }
	                snmpMgr.sendGetNextRequest();
                    break;
            }

            case system: {
                issue(objIds, mibObjects , snmpMgr, "" );
                break;
            }   // end request system setup
            default: return false;
        }   // end switch on pollState to determine what requests to send
        return true;
    } // end performPoll()

    /**
    * This method takes the state database fibre and a character indicating what
    * type of report to produce and writes the system area followed by each
    * group of sub objects to a report file.
    * @param fibre - a DFTPP state database fibre representing the device for
    * which a detail report is needed.
    * @param mode - the type of report to be generated.
    * @return true if the report was written
    */
    boolean produceReport(final DeviceFibre fibre, final char mode) {
	    int		i,j;
		String	xmlBuf;
        boolean result = true;
		final int[] reportOrdering = {1,2,0,3,4,5,6};
		ReportFile report = new ReportFile(fibre,mode);
		try {
			xmlBuf = fibre.reportXML(mode);
			report.write( xmlBuf);
			report.setXferTypeOffset(fibre.getXferTypeOffset());
			report.write("<" + reportXmlTag + ">\r\n");
			for ( i = 0; i < dBFields.length; ++i) {  // for each field
			    if (dBFields[i] != null) {
	                xmlBuf = Util.xmlField( dBFields[i]);
	                report.write( xmlBuf);
				}
			}   // end for each field
			report.write("</" + reportXmlTag + ">\r\n");

			for( i = 0 ; i < reportOrdering.length ; i++){
				final int ordinal = reportOrdering[i];
				int	count = subObjects[ordinal].size();

				// the following code creates the XML tag with the count.
				report.write("<" + reportSubTags[ordinal]
					+ " count=\"" + count + "\">\r\n");

				final Integer[] indices = getSet( ordinal,true);
				for ( j = 0; j < indices.length; ++j) {
					// after subobjects are sorted, retrieve them and build the reports
					final FibreSubXMLObject subObject = (FibreSubXMLObject)subObjects[ordinal].get(indices[j]);
					if ( subObject != null) {
		                xmlBuf = subObject.produceReport();
	                	report.write( xmlBuf);
					}
				}   // end for each sub object
				report.write("</" + reportSubTags[ordinal] + ">\r\n");
         	} // end reporting a section

			report.write( "</Report>\r\n");
		} catch (final Exception e) {
			LogEntry.add(90603, "FAILED TO CREATE REPORT [" + report + "]: " + e);
            result = false;
		}

		report.close( result);
        return result;
     } //end of report generation method

    /**
     * Generates an HTML description of the layout of the fields in
     * this class.
     */
    static String showLayout( final int mode) {
	    FibreSystemData sample = null;
	    try {
            sample = new TitanSys( null);
	    } catch ( final Exception e) {
	    }

	    if ( sample == null) return "<p>No TitanSys object!</p>\n";

		String result;
		switch ( mode) {
			case 0:
                result = FieldType.layoutDataStore( sample.dBFields
                    , sample.storeType(), "Titan Sys");
                break;

		    case 1:
                result = FieldType.layoutXMLreport( sample.dBFields, null
                    , "SystemArea", "Report");
				break;

		    default:
                result = "<p>Bad Type: " + mode + "</p>\n";
		} /// end switch on mode

		return result;
    }   /// end showLayout()

    /**
    * Logs diagnostic information about this device and its sub objects.
    */
    void showStorage() {
        int i;

        LogEntry.add(90201, "  " + showAddress() + " Titan Sys");
	    for ( i = 0; i < SUBOBJECT_COUNT; ++i) {
            final Integer[] indices = getSet( i, true);
            for ( int j = 0; j < indices.length; ++j) {
                final FibreSubObject subObject = getSub( i, indices[j]);
                LogEntry.add(90202, "   " + subObject.showAddress() + " " + subObject);
            }   // end for each sub object
        }   // end for each type of sub object
    }   // end showStorage()

    void startPoll() {
        pollState = PollState.system;
        objIds = null;
    }

    /**
    * This method is called as part of processing the responses to SNMP gets
    * @param objId - the object ID associated with this response
    * @param objBytes - the response received
    * @return a code to tell the FibreSysData super object what to do next
    */
    storeRtn store(final String objId, final byte[] objBytes) {
        int index;
        storeRtn rtn;

        objValue = new String( objBytes);
        objIds = SnmpMon.decodeIndex( objId);
        rtn = FibreSystemData. storeRtn.carryOn;
        this.objId = objId;
        switch ( pollState) {
            case powerDiscovery: {
                // check to see if this is last objectID that is part of this case's tree
                if (!setIndices( objIds)) {
                    // no more entries in this tree: move on
                     setIndexLength(2);
                    pollState = PollState.tempDiscovery;
                    break;
                }
                pollState = PollState.power;
            }
            case power: {
				int currentIndex = TitanPower.buildIndex( indices);
                TitanPower p = (TitanPower) subObjects[POWER].get( new Integer( currentIndex));
                if ( p == null) {   // new sub object if not found before
	                p = new TitanPower( currentIndex, this);
                    putSubObject( POWER, p);
            }
                if (p.store( objIds, objValue, indices))
                    pollState = PollState.powerDiscovery;
                break;
            }
            case tempDiscovery: {
                // check to see if this is last objectID that is part of this case's tree
                if (!setIndices( objIds)) {
                    // no more entries in this tree: move on
                    setIndexLength(2);
                    pollState = PollState.fanDiscovery;
                    break;
                }
                pollState = PollState.temp;
            }
            case temp: {
				int currentIndex = TitanTemp.buildIndex( indices);
                TitanTemp p = (TitanTemp) subObjects[TEMP].get( new Integer( currentIndex));
                if ( p == null) {   // new sub object if not found before
	                p = new TitanTemp( currentIndex, this);
                    putSubObject( TEMP, p);
            }
                if (p.store( objIds, objValue, indices))
                    pollState = PollState.tempDiscovery;
                break;
            }
            case fanDiscovery: {
                // check to see if this is last objectID that is part of this case's tree
                if (!setIndices( objIds)) {
                    // no more entries in this tree: move on
                    setIndexLength(1);
                    pollState = PollState.pNodeDiscovery;
                    break;
                }
                pollState = PollState.fan;
            }
            case fan: {
				int currentIndex = TitanFan.buildIndex( indices);
                TitanFan p = (TitanFan) subObjects[FAN].get( new Integer( currentIndex));
                if ( p == null) {   // new sub object if not found before
	                p = new TitanFan( currentIndex, this);
                    putSubObject( FAN, p);
            }
                if (p.store( objIds, objValue, indices))
                    pollState = PollState.fanDiscovery;
                break;
            }
            case pNodeDiscovery: {
                // check to see if this is last objectID that is part of this case's tree
                if (!setIndices( objIds)) {
                    // no more entries in this tree: move on
                    setIndexLength(1);
                    pollState = PollState.vNodeFirst;
                    break;
                }
                pollState = PollState.pNode;
            }
            case pNode: {
				int currentIndex = indices[0];
                TitanClusterPNode p = (TitanClusterPNode) subObjects[PNODE].get( new Integer( currentIndex));
                if ( p == null) {   // new sub object if not found before
	                p = new TitanClusterPNode( currentIndex, this);
                    putSubObject( PNODE, p);
            }
                if (p.store( objIds, objValue, indices))
                    pollState = PollState.pNodeDiscovery;
                break;
            }
            case vNodeFirst: {
				indices[0] = -1; // reset this so we get next value in the tree
            }
            case vNodeDiscovery: {
                // check to see if this is last objectID that is part of this case's tree
                if (!setIndices( objIds)) {
                    // no more entries in this tree: move on
                    setIndexLength(1);
                    if ( "yes".equalsIgnoreCase( systemDriveSetting)) {
                        pollState = PollState.sysDriveFirst;
                        break;
                    }
                    pollState = PollState.licenseDiscovery;
                    break;
                }
                pollState = PollState.vNode;
            }
            case vNode: {
				int currentIndex = indices[0];
                TitanClusterVNode p = (TitanClusterVNode) subObjects[VNODE].get( new Integer( currentIndex));
                if ( p == null) {   // new sub object if not found before
	                p = new TitanClusterVNode( currentIndex, this);
                    putSubObject( VNODE, p);
            }
                if (p.store( objIds, objValue, indices))
                    pollState = PollState.vNodeDiscovery;
                break;
            }
           case sysDriveFirst: {
				indices[0] = -1; // reset this so we get next value in the tree
            }
            case sysDriveDiscovery: {
                // check to see if this is last objectID that is part of this case's tree
                if (!setIndices( objIds)) {
                    // no more entries in this tree: move on
                    setIndexLength(1);
                    pollState = PollState.licenseDiscovery;
                    break;
                }
                pollState = PollState.sysDrive;
            }
            case sysDrive: {
				int currentIndex = indices[0];
                TitanSystemDrive p = (TitanSystemDrive) subObjects[SYSDRIVE].get( new Integer( currentIndex));
                if ( p == null) {   // new sub object if not found before
	                p = new TitanSystemDrive( currentIndex, this);
                    putSubObject( SYSDRIVE, p);
            }
                if (p.store( objIds, objValue, indices))
                    pollState = PollState.sysDriveDiscovery;
                break;
            }
	case licenseDiscovery: {
                // check to see if this is last objectID that is part of this case's tree
                if (!setIndices( objIds)) {
                    // no more entries in this tree: polling is finished
                    return FibreSystemData.storeRtn.allDone;
                }
                pollState = PollState.license;
            }
            case license: {
				int currentIndex = indices[0];
                TitanLicense p = (TitanLicense) subObjects[LICENSE].get( new Integer( currentIndex));
                if ( p == null) {   // new sub object if not found before
	                p = new TitanLicense( currentIndex, this);
                    putSubObject( LICENSE, p);
            }
                if (p.store( objIds, objValue, indices))
                    pollState = PollState.licenseDiscovery;
                break;
            }	

            case system: {
                index = MibObj.identify( objIds, mibObjects);
                if ( index >= 0) {
                    dBFields[index].set( objValue);
                    if( index == HARDWARE) {
			            pollState = PollState.powerDiscovery;
                        setIndexLength(2);
                    }
                }
                break;
            }   // end case system
            default: {
                rtn = FibreSystemData.storeRtn. error;  // should never get here
                break;
            }
        }   // end switch on poll state
        return rtn;
    }   // end store()
}   // end TitanSys class
