/*
 * Models one tape drive as a sixteen-field record kept in DataStore and tied to a parent system
 * record. A new drive reserves space and writes its parent address and index while holding
 * DataStore.lock. A drive read back from a file takes its fields from the stream and finds its
 * parent later, through hookUp. SNMP values reach store, which uses the sequence table to map the
 * column of the drive table to a field. produceReport writes the fields listed in reportFields as
 * one XML Drive element.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

    final class AdicDrive
        extends FibreSubObject
    {
        private static final int logCodeBase=90000;
        //============================= AttchedData ==============================
        //------------------------------------------------------------------------
        final static int PARENT=0;      // datastore address of System parent
        /**
         * Indices into dBFields. PARENT and INDEX are set locally, and the rest are filled from
         * SNMP through sequence. FIELD_COUNT sizes the array, so it must stay one above the
         * highest index.
         */
        final static int INDEX=1;
        final static int SERIAL=2;
        final static int MODEL=3;
        final static int VENDOR=4;
        final static int TYPE=5;
        final static int LOCATION=6;
        final static int FIRMWARE=7;
        final static int PARTITION=8;
        final static int STATUS=9;
        final static int RASSTATUS=10;
        final static int NEEDSCLEAN=11;
        final static int IFACETYPE=12;
        final static int SCSILUN=13;
        final static int SCSIID=14;
        final static int DRIVELOADS=15;
        final static int FIELD_COUNT=16;
        /**
         * Position 0 of each enum array is null. reportClean has one entry per enumClean position
         * and is handed to FieldEnum together with it for the cleaning field.
         */
        final static String[] enumClean={null,"Required","Not Required","Immediate"};
        final static String[] enumIfType={null,"SCSI","Fibre Channel","SAS","iSCSI"};
        private final static int reportClean[]={0,2,1,2};
        /**
         * Sets the order of fields in both the XML report and its layout page. PARENT is left out,
         * so the datastore address never appears in a report.
         */
        private final static int[] reportFields={
            INDEX,  SERIAL, MODEL,  VENDOR, TYPE,
            LOCATION,   FIRMWARE,   PARTITION,  STATUS,RASSTATUS,
            NEEDSCLEAN, IFACETYPE,  SCSILUN,    SCSIID,DRIVELOADS};
        private final static String driveLabel="Drive";
        /**
         * The drive table is sub-id 3 under AdicSys.phyDrive, and its rows sit under entry 1. Each
         * MibStore pairs a column number with a field index. Columns absent from the list, such as
         * 1 and 9, match no field, and store logs them instead of saving them.
         */
        final static MibObj table=new MibObj(
                AdicSys.phyDrive,3);
            final static MibObj entry=new MibTree(
                table,1);
                final static MibObj[]   sequence={
                    new MibStore(entry,2,SERIAL),
                    new MibStore(entry,3,MODEL),
                    new MibStore(entry,4,VENDOR),
                    new MibStore(entry,5,TYPE),
                    new MibStore(entry,6,LOCATION),
                    new MibStore(entry,7,FIRMWARE),
                    new MibStore(entry,8,PARTITION),
                    new MibStore(entry,10,STATUS),
                    new MibStore(entry,11,RASSTATUS),
                    new MibStore(entry,12,NEEDSCLEAN),
                    new MibStore(entry,13,IFACETYPE),
                    new MibStore(entry,14,SCSILUN),
                    new MibStore(entry,15,SCSIID),
                    new MibStore(entry,16,DRIVELOADS)};
        //=============================== Methods ================================
        //------------------------------------------------------------------------
        AdicDrive(int number,AdicSys parent)
        {
            super('\u0081');
            this.parent=parent;
            // Holding the lock from findSpace through writeRecord stops another thread that takes
            // the same lock from claiming the same space before this record is written.
            synchronized(DataStore.lock)
            {
                startAddress=DataStore.findSpace(type);
                // Must run before the two sets below, because they cast the dBFields entries it
                // creates.
                defineFields();
                ((FieldLong)dBFields[PARENT]).set(parent.getStartAddress());
                ((FieldInt)dBFields[INDEX]).set(number);
                DataStore.writeRecord(this);
            }
            finishInit();
        }
        //------------------------------------------------------------------------
        AdicDrive(RandomAccessFile in)
            throws IOException
        {
            super('\u0081');
            // The parent stays null until hookUp resolves it from the stored PARENT address.
            parent=null;
            defineFields();
            // Reads the fields in the array order built by defineFields, so reordering
            // defineFields changes the file layout.
            FieldType.readFields(dBFields,in);
            finishInit();
        }
        //------------------------------------------------------------------------
        private void finishInit()
        {
            // The drive is keyed by its index. A subType of 0 picks the parent's sub-object group
            // that hookUp adds it to.
            key=new Integer(fieldNum(INDEX));
            // The caption is computed once here and does not follow later changes to INDEX or
            // LOCATION.
            caption=toString();
            subType=0;
        }
        //------------------------------------------------------------------------
        private void defineFields()
        {
            dBFields=new FieldType[FIELD_COUNT];
            dBFields[PARENT]=new FieldLong("Parent DataStore Address");
            dBFields[INDEX]=new FieldInt("Index");
            dBFields[SERIAL]=new FieldString("SerialNr",20);
            dBFields[MODEL]=new FieldString("Model",20);
            dBFields[VENDOR]=new FieldString("Vendor",20);
            dBFields[TYPE]=new FieldString("Type",20);
            dBFields[LOCATION]=new FieldString("Location",20);
            dBFields[FIRMWARE]=new FieldString("Firmware",20);
            dBFields[PARTITION]=new FieldString("Partition",20);
            dBFields[STATUS]=new FieldEnum("Status",
                AdicSys.enumOnline,AdicSys.reportOnline);
            dBFields[RASSTATUS]=new FieldEnum("RAS Status",
                AdicSys.enumStatus,AdicSys.reportStatus);
            dBFields[NEEDSCLEAN]=new FieldEnum("Cleaning Status",
                enumClean,reportClean);
            dBFields[IFACETYPE]=new FieldEnum("Interface Type",enumIfType);
            dBFields[SCSILUN]=new FieldInt("SCSI LUN");
            dBFields[SCSIID]=new FieldInt("SCSI Id");
            dBFields[DRIVELOADS]=new FieldInt("Drive Loads");
        }
        //------------------------------------------------------------------------
        void hookUp()
        {
            // The parent record must already be loaded. If the stored address names a record of
            // another class, the cast throws ClassCastException.
            parent=(AdicSys)
                DataStore.getSpecific(dBFields[PARENT].toNumber());
            parent.putSubObject(subType,this);
        }
        //------------------------------------------------------------------------
        String produceReport()
        {
            StringBuffer buf=new StringBuffer(1000);

            buf.append("<Drive>\r\n");
            for(int i=0; i<reportFields.length; i++)
                buf.append(Util.xmlField(dBFields[reportFields[i]]));
            buf.append("</Drive>\r\n");
            return(buf.toString());
        }
        //------------------------------------------------------------------------
        byte[] report()
        {
            return(null);
        }
        //------------------------------------------------------------------------
        static String showLayout(int type)
        {
            // Builds a throwaway drive from a null stream. If that constructor throws, the
            // exception is swallowed and dummy stays null.
            AdicDrive dummy=null;

            try
                {dummy=new AdicDrive((RandomAccessFile)null);}
            catch(Exception e) {}
            if(dummy==null)
                return("<p>No AdicDrive object!</p>\n");
            // Type 0 gives the datastore layout and type 1 the XML report layout. Any other value
            // gets a Bad Type message.
            switch(type)
            {
                case 0:
                    return(FieldType.layoutDataStore(dummy.dBFields,
                        dummy.storeType(),"Adic Drive"));
                case 1:
                    return(FieldType.layoutXMLreport(dummy.dBFields,
                        reportFields,"Drive","DriveList"));
            }
            return("<p>Bad Type: "+type+"</p>\n");
        }
        //------------------------------------------------------------------------
        boolean store(int object[],String value)
        {
            // The last OID element is the row instance. Zeroing it lets identify match the column
            // for any drive. This changes the caller's array.
            object[object.length-1]=0;          // chop off _instance_ index
            int	field=MibObj.identify(object,sequence);
            if(field>=0)
            {
                scanned=true;
                dBFields[field].set(value);
                // Returns true only when DRIVELOADS, the last column in sequence, has been stored.
                return(field==DRIVELOADS);
            }
            else if(Config.debug(64))
            {
                // field is negative here, so the message shows the failed match code.
                LogEntry.add(90612,"AdicDrive.store() ILLEGAL INDEX: "+field);
            }
            return(false);
        }
        //------------------------------------------------------------------------
        public String toString()
        {
            return("Adic Drive ["+dBFields[INDEX]+"] "+dBFields[LOCATION]);
        }
    }
