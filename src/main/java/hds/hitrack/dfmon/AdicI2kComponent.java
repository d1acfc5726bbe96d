/*
 * Models one library component as a seventeen-field record kept in DataStore under a parent system
 * record. A new component reserves space and writes its parent address and index under
 * DataStore.lock. A component read from a file fills its fields from the stream and is attached to
 * its parent by hookUp. store maps each SNMP column of the component table to a field through
 * sequence, and the parent's poll uses the same sequence to walk the table.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

    final class AdicI2kComponent
        extends FibreSubObject
    {
        private static final int logCodeBase=90000;
        //============================= AttchedData ==============================
        //------------------------------------------------------------------------
        final static int PARENT=0;      // datastore address of System parent
        /**
         * Indices into dBFields, in the order defineFields creates them. FIELD_COUNT must stay one
         * above the highest index.
         */
        final static int INDEX=1;
        final static int TYPE=2;
        final static int NAME=3;
        final static int INFO=4;
        final static int LOCATION=5;
        final static int VENDOR=6;
        final static int SERIAL=7;
        final static int STATUS=8;
        final static int REDID=9;
        final static int FIRMWARE=10;
        final static int AISLE=11;
        final static int FRAME=12;
        final static int RACK=13;
        final static int CHASSIS=14;
        final static int BLADE=15;
        final static int IPADDR=16;
        final static int FIELD_COUNT=17;
        final static String[] enumStatus={null,"Unknown","Unused","Ok","Warning","Failed"};
        final static String[] enumType={null,
                                "MCB",
                                "CMB",
                                "I/O Blade",
                                "RCU",
                                "Network Chassis",
                                "Control Module",
                                "Expandion Module",
                                "Power Supply"};
        /**
         * One entry per enumStatus position, passed with it to the FieldEnum for STATUS.
         */
        private final static int[] reportStatus={0,4,4,1,2,3};
        private final static String componentLabel="Component";
        /**
         * The component table is sub-id 10 under AdicI2kSys.components. Columns 1 and 9 are not
         * mapped. AdicI2kSys.performPoll starts its GetNext discovery from sequence[0], the TYPE
         * column, so that entry must stay first.
         */
        final static MibObj table=new MibObj(
                AdicI2kSys.components,10);
            final static MibObj entry=new MibTree(
                table,1);
                final static MibObj[] sequence={
                    new MibStore(entry,2,TYPE),
                    new MibStore(entry,3,NAME),
                    new MibStore(entry,4,INFO),
                    new MibStore(entry,5,LOCATION),
                    new MibStore(entry,6,VENDOR),
                    new MibStore(entry,7,SERIAL),
                    new MibStore(entry,8,STATUS),
                    new MibStore(entry,10,REDID),
                    new MibStore(entry,11,FIRMWARE),
                    new MibStore(entry,12,AISLE),
                    new MibStore(entry,13,FRAME),
                    new MibStore(entry,14,RACK),
                    new MibStore(entry,15,CHASSIS),
                    new MibStore(entry,16,BLADE),
                    new MibStore(entry,17,IPADDR)};
        //=============================== Methods ================================
        //------------------------------------------------------------------------
        AdicI2kComponent(int number,AdicI2kSys parent)
        {
            super('\u0085');
            this.parent=parent;
            // Holding the lock from findSpace through writeRecord keeps the reserved space from
            // being claimed by another thread holding the lock before the record is written.
            synchronized(DataStore.lock)
            {
                startAddress=DataStore.findSpace(type);
                // Creates the fields before the two casts below use them.
                defineFields();
                ((FieldLong)dBFields[PARENT]).set(parent.getStartAddress());
                ((FieldInt)dBFields[INDEX]).set(number);
                DataStore.writeRecord(this);
            }
            finishInit();
        }
        //------------------------------------------------------------------------
        AdicI2kComponent(RandomAccessFile in)
            throws IOException
        {
            super('\u0085');
            // Resolved later by hookUp from the stored PARENT address.
            parent=null;
            defineFields();
            // Fields are read in array order, so defineFields fixes the on-file layout.
            FieldType.readFields(dBFields,in);
            finishInit();
        }
        //------------------------------------------------------------------------
        private void finishInit()
        {
            // Components are keyed by index in the parent's sub-object group 0.
            key=new Integer(fieldNum(INDEX));
            // The caption is computed once and is not refreshed when LOCATION changes later.
            caption=toString();
            subType=0;
        }
        //------------------------------------------------------------------------
        private void defineFields()
        {
            dBFields=new FieldType[FIELD_COUNT];
            dBFields[PARENT]=new FieldLong("Parent DataStore Address");
            dBFields[INDEX]=new FieldInt("Index");
            dBFields[TYPE]=new FieldEnum("Type",enumType);
            dBFields[NAME]=new FieldString("Name",30);
            dBFields[INFO]=new FieldString("Info",30);
            dBFields[LOCATION]=new FieldString("Location",30);
            dBFields[VENDOR]=new FieldString("Vendor",30);
            dBFields[SERIAL]=new FieldString("Serial",30);
            dBFields[STATUS]=new FieldEnum("Status",enumStatus,reportStatus);
            dBFields[REDID]=new FieldInt("RED Id");
            dBFields[FIRMWARE]=new FieldString("Firmware",30);
            // Aisle, frame, rack, chassis and blade positions are stored as shorts, unlike the int
            // REDID.
            dBFields[AISLE]=new FieldShort("Aisle");
            dBFields[FRAME]=new FieldShort("Frame");
            dBFields[RACK]=new FieldShort("Rack");
            dBFields[CHASSIS]=new FieldShort("Chassis");
            dBFields[BLADE]=new FieldShort("Blade");
            dBFields[IPADDR]=new FieldString("IP Address",20);
        }
        //------------------------------------------------------------------------
        void hookUp()
        {
            // Requires the parent record to be loaded already. A record of another class at that
            // address makes the cast throw ClassCastException.
            parent=(AdicI2kSys)
                DataStore.getSpecific(dBFields[PARENT].toNumber());
            parent.putSubObject(subType,this);
        }
        //------------------------------------------------------------------------
        String produceReport()
        {
            StringBuffer buf=new StringBuffer(1000);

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
            AdicI2kComponent dummy=null;

            // If building from a null stream throws, the exception is swallowed and the null check
            // below reports it.
            try
                {dummy=new AdicI2kComponent((RandomAccessFile)null);}
            catch(Exception e) {}
            if(dummy==null)
                return("<p>No AdicComponent object!</p>\n");
            return("");
        }
        //------------------------------------------------------------------------
        boolean store(int object[],String value)
        {
            // Zeroing the row instance lets identify match the column regardless of which
            // component the OID names. The caller's array is modified.
            object[object.length-1]=0;          // chop off _instance_ index
            int field=MibObj.identify(object,sequence);
            if(field>=0)
            {
                scanned=true;
                dBFields[field].set(value);
                // True only after IPADDR, the last column in sequence, is stored.
                return(field==IPADDR);
            }
            else if(Config.debug(64))
            {
                // field is negative on this path.
                LogEntry.add(90612,"AdicComponent.store() ILLEGAL INDEX: "+field);
            }
            return(false);
        }
        //------------------------------------------------------------------------
        public String toString()
        {
            return("Adic Component ["+dBFields[INDEX]+"] "+dBFields[LOCATION]);
        }
    }
