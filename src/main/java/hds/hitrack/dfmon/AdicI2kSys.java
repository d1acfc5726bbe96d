/*
 * Models a library's top-level system as a twelve-field DataStore record with two sub-object maps,
 * one for components and one for partitions. The SNMP groups and sequences locate its data under
 * AdicSys.intelligent. Polling is driven by pollState: startPoll resets it to system and clears
 * objIds, performPoll sends requests according to the state, and store keeps the last OID and
 * value for the next request. produceReport writes the device XML followed by this record's
 * fields.
 */
package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

    final class AdicI2kSys
        extends FibreSystemData
    {
        private static final int logCodeBase=90000;
        //============================= AttchedData ==============================
        //------------------------------------------------------------------------
        final static int MIB_VER=0;
        final static int SNMP_VER=1;
        final static int NAME=2;
        final static int DISPLAYNAME=3;
        final static int DESCRIPTION=4;
        final static int VENDOR=5;
        final static int VERSION=6;
        final static int DISPLAYVER=7;
        final static int LIBCLASS=8;
        final static int SERIAL=9;
        final static int STATUS=10;
        final static int LASTSTATUS=11;
        final static int FIELD_COUNT=12;
        final static int COMPONENT=0;
        final static int PARTITION=1;
        final static int SUBOBJECT_COUNT=2;
        /**
         * Sparse: only positions 1, 2 and 10 are named, and every other position is null.
         */
        final static String[] enumLibClass={null,"Basic","Intelligent",
            null,null,null,null,null,null,null,"Virtual"};
        final static String[] enumStatus={null,"Other","Unknown","Ok",
            "Non-critical","Critical","Non-recoverable"};
        /**
         * One entry per enumStatus position, given to the FieldEnum for STATUS.
         */
        final static int[] reportStatus={0,4,2,1,2,3,3};
        final static String reportXmlTag="SystemArea";
        final static String componentTag="ComponentList";
        final static String driveTag="DriveList";
        //------------------------------------------------------------------------
        // SNMP object groups
        final static MibObj productInfo=
            new MibTree(AdicSys.intelligent,10);
            final static MibObj globalData=
                new MibTree(AdicSys.intelligent,20);
            final static MibObj components=
                new MibObj(AdicSys.intelligent,30);
            final static MibObj software=new MibObj(
                AdicSys.intelligent,100);
            final static MibObj hardware=new MibObj(
                AdicSys.intelligent,200);
                final static MibObj powCool=new MibTree(
                    hardware,200);
        //------------------------------------------------------------------------
        // SNMP object sequences
        private static final MibObj[] infoSequence={
            new MibStore(productInfo,1,MIB_VER,1),
            new MibStore(productInfo,2,SNMP_VER,1),
            new MibStore(productInfo,3,NAME,1),
            new MibStore(productInfo,4,DISPLAYNAME,1),
            new MibStore(productInfo,5,DESCRIPTION,1),
            new MibStore(productInfo,6,VENDOR,1),
            new MibStore(productInfo,7,VERSION,1),
            new MibStore(productInfo,8,DISPLAYVER,1),
            new MibStore(productInfo,9,LIBCLASS,1),
            new MibStore(productInfo,10,SERIAL,1),
            new MibStore(globalData,1,STATUS,1),
            new MibStore(globalData,2,LASTSTATUS,1)};
        //------------------------------------------------------------------------
        private enum PollState{system,componentDiscovery,component};
        //------------------------------------------------------------------------
        private PollState pollState;
        //=============================== Methods ================================
        //------------------------------------------------------------------------
        AdicI2kSys()
        {
            super('\u0084');
            synchronized(DataStore.lock)
            {
                startAddress=DataStore.findSpace(type);
                // Fields and sub-object maps must exist before writeRecord serializes the record.
                assign();
                DataStore.writeRecord(this);
            }
        }
        //------------------------------------------------------------------------
        AdicI2kSys(RandomAccessFile in)
            throws IOException
        {
            super('\u0084');
            assign();
            // assign runs first so readFields has the field array to fill, in array order.
            FieldType.readFields(dBFields,in);
        }
        //------------------------------------------------------------------------
        protected void assign()
        {
            dBFields=new FieldType[FIELD_COUNT];
            dBFields[MIB_VER]=new FieldString("MIB Version",30);
            dBFields[SNMP_VER]=new FieldString("SNMP Version",30);
            dBFields[NAME]=new FieldString("Product Name",40);
            dBFields[DISPLAYNAME]=new FieldString("Display Name",40);
            dBFields[DESCRIPTION]=new FieldString("Description",40);
            dBFields[VENDOR]=new FieldString("Vendor",20);
            dBFields[VERSION]=new FieldString("Version",30);
            dBFields[DISPLAYVER]=new FieldString("Display Version",30);
            dBFields[LIBCLASS]=new FieldEnum("Library Class",enumLibClass);
            dBFields[SERIAL]=new FieldString("Serial",30);
            dBFields[STATUS]=new FieldEnum("Status",enumStatus,reportStatus);
            dBFields[LASTSTATUS]=new FieldEnum("Last Status",enumStatus);
            // COMPONENT and PARTITION index this array. The initial capacities, 8 and 2, only size
            // the maps at the start.
            subObjects=new HashMap[SUBOBJECT_COUNT];
            subObjects[COMPONENT]=new HashMap(8,(float)0.75);
            subObjects[PARTITION]=new HashMap(2,(float)0.75);
        }
        //------------------------------------------------------------------------
        CompareReturn compare(DeviceFibre newGuy)
        {
            // Copies this system's serial into field 2 of the new record before the inherited
            // comparison runs.
            newGuy.setField(2,dBFields[SERIAL].toString());
            return(super.compare(newGuy));
        }
        //------------------------------------------------------------------------
        String field(int which)
        {
            // Negative codes give fixed text: -1 "Adic", -2 the display name, -3 "Unknown", -4
            // "adic". Other values fall through to the inherited field.
            switch(which)
            {
                case -1: return("Adic");
                case -3: return("Unknown");
                case -2: return(dBFields[DISPLAYNAME].toString());
                case -4: return("adic");
            }
            return(super.field(which));
        }
        //------------------------------------------------------------------------
        byte getManufacturerType()
        {
            return(65);
        }
        //------------------------------------------------------------------------
        boolean performPoll(Snmpmgr mgr)
            throws TelteTixException
        {
            MibObj[] sequence=null;

            if(Config.debug(64)) LogEntry.add(90401,"performPoll state: "+pollState);
            // pollState must be set by startPoll first, because a switch on a null enum throws
            // NullPointerException.
            switch(pollState)
            {
                case componentDiscovery:
                case component:
                    // Both component states poll the component table. system leaves sequence null,
                    // which is safe because that state returns before using it.
                    sequence=AdicI2kComponent.sequence;
                    break;
            }

            switch(pollState)
            {
                case system:
                    // The system state sends no request and returns true.
                    return(true);
                case component:
                    // Requests the columns of sequence using the OID indices saved by the last
                    // store.
                    issue(objIds,sequence,mgr,getIndices());
                    break;
                case componentDiscovery:
                    // Sends one GetNext on the TYPE column with the current indices, so the agent
                    // answers with the next existing row.
                    mgr.setObjCount(1);
                    mgr.setObjId(1,sequence[0].getIdString()+getIndices());
                    if(Config.debug(1088))
                        LogEntry.add(90402,"Discovery: "+mgr.getObjId(1));
                    mgr.sendGetNextRequest();
                    break;
                default: return(false);
            }
            return(true);
        }
        //------------------------------------------------------------------------
        boolean produceReport(DeviceFibre record,char postmortem)
        {
            int    logCode;
            int    i;
            // status turns false on any exception while writing, and close receives it on both
            // paths.
            ReportFile report=new ReportFile(record,postmortem);
            boolean status=true;

            try
            {
                // Order matters: device XML, then the transfer offset, then the system area
                // element.
                report.write(record.reportXML(postmortem));
                report.setXferTypeOffset(record.getXferTypeOffset());
                report.write("<"+reportXmlTag+">\r\n");
                for(i=0; i<dBFields.length; i++)
                    if(dBFields[i]!=null) report.write(Util.xmlField(dBFields[i]));
                report.write("</"+reportXmlTag+">\r\n");
            }
            catch(Exception e)
            {
                status=false;
                logCode=90603;
                LogEntry.add(logCode,"FAILED TO CREATE REPORT ["+report+"]: "+e);
            }
            report.close(status);
            return(status);
        }
        //------------------------------------------------------------------------
        static String showLayout(int type)
        {
            AdicI2kSys dummy=null;

            // If building from a null stream throws, the exception is ignored and the null check
            // reports it.
            try
                {dummy=new AdicI2kSys((RandomAccessFile)null);}
            catch(Exception e) {}
            if(dummy==null)
                return("<p>No AdicI2kSys object!</p>\n");
            switch(type)
            {
                case 0:
                    return(FieldType.layoutDataStore(dummy.dBFields,
                        dummy.storeType(),"Adic i2000 Sys"));
                case 1:
                    // Passes null instead of a field list, unlike the drive layout.
                    return(FieldType.layoutXMLreport(dummy.dBFields,
                        null,reportXmlTag,"Report"));
            }
            return("<p>Bad Type: "+type+"</p>\n");
        }
        //------------------------------------------------------------------------
        void showStorage()
        {
            FibreSubObject subObject;

            LogEntry.add(90201,"  "+showAddress()+" ADIC i2000 Sys");
            for(int j=0; j<SUBOBJECT_COUNT; j++)
            {
                // Logs every sub-object of each group under the system's own address line.
                Integer[] indices=getSet(j,true);
                for(Integer index : indices)
                {
                    subObject=getSub(j,index);
                    LogEntry.add(90202,"   "+subObject.showAddress()+" "+subObject);
                }
            }
        }
        //------------------------------------------------------------------------
        void startPoll()
        {
            pollState=PollState.system;
            // Clearing objIds keeps indices left over from an earlier poll from feeding a new one.
            objIds=null;
        }
        //------------------------------------------------------------------------
        storeRtn store(String oid,byte[] value)
        {
            // Decodes the raw bytes with the platform default charset. The result is always
            // carryOn.
            objValue=new String(value);
            objIds=SnmpMon.decodeIndex(oid);
            return(storeRtn.carryOn);
        }
    }
