/*
 * Represents one ADIC tape library polled over SNMP. It keeps library-wide values in its own
 * DataStore record and owns maps of AdicDrive and AdicPartition objects keyed by SNMP row index.
 * startPoll() resets the poll. performPoll() sends the requests for the current PollState, and
 * store() files each reply and advances the state from the system scalars to the drive table and
 * then the partition table. Each table is walked row by row: a discovery GetNext finds the next
 * row, then all of that row's columns are requested. produceReport() writes everything collected
 * as one XML report file.
 */
package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

final class AdicSys extends FibreSystemData
{
    private static final int logCodeBase = 90000;

    /**
     * Slots in dBFields. MibObj.identify() returns these same numbers for systemSequence entries,
     * so store() indexes dBFields directly. The arrival of RAS_OPERATOR ends the system phase.
     */
    static final int SNMP_VER = 0;
    static final int SERIAL = 1;
    static final int DESCRIPTION = 2;
    static final int MODEL = 3;
    static final int STATUS = 4;
    static final int FIRMWARE = 5;
    static final int READINESS = 6;
    static final int LIBRARY_STATE = 7;
    static final int MAINDOOR_STATE = 8;
    static final int IMPEXP_STATE = 9;
    static final int STORAGE_SLOTS = 10;
    static final int IMPEXP_SLOTS = 11;
    static final int DRIVE_COUNT = 12;
    // EnumField
    static final int ROBOT_STATUS = 13;
    static final int RAS_POWER = 14;
    static final int RAS_COOLING = 15;
    static final int RAS_CONTROL = 16;
    static final int RAS_CONNECTIVITY = 17;
    static final int RAS_ROBOTICS = 18;
    static final int RAS_MEDIA = 19;
    static final int RAS_DRIVE = 20;
    static final int RAS_OPERATOR = 21;
    static final int FIELD_COUNT = 22;

    /**
     * Indexes into subObjects, and the type numbers passed to getSet(), getSub() and
     * putSubObject().
     */
    static final int DRIVE = 0;
    static final int PARTITION = 1;
    static final int SUBOBJECT_COUNT = 2;

    /**
     * Enum label lists start with null because slot 0 has no label. Each matching report array
     * shares the same indexing.
     */
    static final String enumStatus[] = { null,
        "Good", "Failed", "Degraded", "Warning",
        "Informational", "Unknown", "Invalid" };
    static final String enumOperator[] = { null, "Yes", "No" };
    static final String enumOnline[] = { null, "Online", "Online Pending",
        "Offline", "Offline Pending", "Shutdown Pending" };
    private static final String enumMainDoor[] = { null, "Open",
        "Closed", "Unknown" };
    private static final String enumImpExpDoor[] = { null, "Open",
        "Closed Locked", "Closed Unlocked" };
    private static final String enumRobotStatus[] = { null, "Ready",
        "Not Ready" };

// reportStatus[0] - unused
// reportStatus[1] - good
// reportStatus[2] - failed
// reportStatus[3] - degraded
// reportStatus[4] - warning
// reportStatus[5] - informational
// reportStatus[6] - unknown
// reportStatus[7] - invalid

    static final int reportStatus[] = { 0, 1, 3, 3, 2, 1, 4, 2 };
    /**
     * Indexed like enumOnline: Online (1) reports 1 and every other state reports 4. In
     * reportStatus, Failed (2) and Degraded (3) give 3 while Warning (4) gives 2. In
     * reportOperator, Yes (1) gives 2 and No (2) gives 1.
     */
    static final int reportOnline[] = { 0, 1, 4, 4, 4, 4 };
    static final int reportOperator[] = {0, 2, 1};

    static final String reportXmlTag = "SystemArea";
    static final String partitionTag = "PartitionList";
    static final String driveTag = "DriveList";

    private static final int enterpriseNumber = 3764;

    /**
     * OID tree for the library MIB. AdicPartition builds its partition table columns under the
     * partition node.
     */
    static final MibObj adic = new MibObj(MibObj.enterprises, 3764);
    static final MibObj storage = new MibTree(adic, 1);
    static final MibObj intelligent = new MibTree(storage, 1);
    static final MibObj library = new MibObj(storage, 10);
    static final MibObj tapeLibrary = new MibTree(library, 10);
    static final MibObj phyDrive = new MibTree(tapeLibrary, 11);
    static final MibObj rassystem = new MibTree(tapeLibrary, 12);
    static final MibObj partition = new MibObj(tapeLibrary, 13);
    static final MibObj physlib = new MibTree(tapeLibrary, 14);
    static final MibObj phydrive = new MibObj(tapeLibrary, 15);
    static final MibObj system = new MibTree(tapeLibrary, 1);
    static final MibObj robot = new MibObj(physlib, 30);
    static final MibObj productInfo = new MibTree(intelligent, 10);
    static final MibObj globalData = new MibTree(intelligent, 20);
    static final MibObj components = new MibObj(intelligent, 30);
    static final MibObj software = new MibObj(intelligent, 100);
    static final MibObj hardware = new MibObj(intelligent, 200);
    static final MibObj powCool = new MibTree(hardware, 200);

    /**
     * Scalars fetched in the system phase. Each entry ties an OID to the dBFields slot it fills.
     */
    private static final MibObj systemSequence[] =
    {
        new MibStore(system, 2, SNMP_VER, 1),
        new MibStore(system, 5, SERIAL, 1),
        new MibStore(system, 6, DESCRIPTION, 1),
        new MibStore(system, 7, MODEL, 1),
        new MibStore(system, 8, STATUS, 1),
        new MibStore(system, 11, FIRMWARE, 1),
        new MibStore(phyDrive, 1, READINESS, 1),
        new MibStore(physlib, 1, LIBRARY_STATE, 1),
        new MibStore(physlib, 2, MAINDOOR_STATE, 1),
        new MibStore(physlib, 3, IMPEXP_STATE, 1),
        new MibStore(physlib, 4, STORAGE_SLOTS, 1),
        new MibStore(physlib, 5, IMPEXP_SLOTS, 1),
        new MibStore(physlib, 6, DRIVE_COUNT, 1),
        new MibStore(robot, 2, ROBOT_STATUS, 1),
        new MibStore(rassystem, 1, RAS_POWER, 1),
        new MibStore(rassystem, 2, RAS_COOLING, 1),
        new MibStore(rassystem, 3, RAS_CONTROL, 1),
        new MibStore(rassystem, 4, RAS_CONNECTIVITY, 1),
        new MibStore(rassystem, 5, RAS_ROBOTICS, 1),
        new MibStore(rassystem, 6, RAS_MEDIA, 1),
        new MibStore(rassystem, 7, RAS_DRIVE, 1),
        new MibStore(rassystem, 8, RAS_OPERATOR, 1)
    };

    /**
     * Current phase of the poll. startPoll() sets it, only store() advances it, and performPoll()
     * reads it.
     */
    private PollState pollState;

    /**
     * Creates and persists a new system record; space is reserved under DataStore.lock before the
     * fields are built and the record is written.
     */
    AdicSys()
    {
        super('\u0080');
// new object
        synchronized (DataStore.lock)
        {
            startAddress = DataStore.findSpace(type);
            assign();
            DataStore.writeRecord(this);
        }
    }

    /**
     * assign() must run first so that readFields has field objects to fill.
     */
    AdicSys(RandomAccessFile f)
        throws IOException
    {
        super('\u0080');
        assign();
        FieldType.readFields(dBFields, f);
    }

    /**
     * Both constructors call this, so a reloaded object starts with empty drive and partition maps
     * until its sub-objects attach themselves, as AdicPartition.hookUp does.
     */
    protected void assign()
    {
	dBFields = new FieldType[FIELD_COUNT];

        dBFields[SNMP_VER] = new FieldString("SNMP Version", 20);
        dBFields[SERIAL] = new FieldString("Serial Nr", 20);
        dBFields[DESCRIPTION] = new FieldString("Description", 40);
	dBFields[MODEL] = new FieldString("Model Name", 40);
	dBFields[STATUS] = new FieldEnum("Status", enumStatus,
	        reportStatus);
        dBFields[FIRMWARE] = new FieldString("Firmware", 20);
	dBFields[READINESS] = new FieldEnum("Overall Drive State",
	        enumOnline, reportOnline);
        dBFields[LIBRARY_STATE] = new FieldEnum("Library State",
	        enumOnline, reportOnline);
        dBFields[MAINDOOR_STATE] = new FieldEnum("MainDoor State",
	        enumMainDoor);
        dBFields[IMPEXP_STATE] = new FieldEnum("Import Export Door State",
	        enumImpExpDoor);
        dBFields[STORAGE_SLOTS] = new FieldShort("Storage Slots Count");
        dBFields[IMPEXP_SLOTS] = new FieldShort("Import Export Slots Count");
        dBFields[DRIVE_COUNT] = new FieldShort("Drive Count");
        dBFields[ROBOT_STATUS] = new FieldEnum("Robot Status", enumRobotStatus);
        dBFields[RAS_POWER] = new FieldEnum("Power", enumStatus, reportStatus);
        dBFields[RAS_COOLING] = new FieldEnum("Cooling", enumStatus,
            reportStatus);
        dBFields[RAS_CONTROL] = new FieldEnum("Control", enumStatus,
            reportStatus);
        dBFields[RAS_CONNECTIVITY] = new FieldEnum("Connectivity", enumStatus,
            reportStatus);
        dBFields[RAS_ROBOTICS] = new FieldEnum("Robotics", enumStatus,
            reportStatus);
        dBFields[RAS_MEDIA] = new FieldEnum("Media", enumStatus, reportStatus);
        dBFields[RAS_DRIVE] = new FieldEnum("Drive", enumStatus, reportStatus);
        dBFields[RAS_OPERATOR] = new FieldEnum("Operator Intervention",
            enumOperator, reportOperator);

        subObjects = new HashMap[SUBOBJECT_COUNT];
        subObjects[DRIVE] =
            new HashMap(8, 0.75f);
        subObjects[PARTITION] =
            new HashMap(2, 0.75f);
    }

    CompareReturn compare(DeviceFibre fibre)
    {
        // Puts this library's serial number into the fibre's field 2 so the inherited comparison
        // can use it.
        fibre.setField(2, dBFields[SERIAL].toString());
        return super.compare(fibre);
    }

/**
* Returns a fixed String for the non-field types
* @param field The field index
* @return A String containing the field or corresponding caption
*/
    String field(int field)
    {
        // Codes -4 to -1 return fixed identification strings, with -2 giving the polled model;
        // every other code goes to the inherited lookup.
        switch (field)
        {
            case -4 :
                return "adic";
            case -3 :
                return "Unknown";
            case -2 :
                return dBFields[MODEL].toString();
            case -1 :
                return "Adic";
        }
        return super.field(field);
    }

    byte getManufacturerType()
    {
        return 65;
    }

    /**
     * Poll phases: the system scalars first, then drive rows discovered and read one at a time,
     * then partition rows in the same way.
     */
    private enum PollState
    {
        system, driveDiscovery, drive, partitionDiscovery, partition
    }


    /**
    * Issues the SNMP requests belonging to the current poll state.
    *
    * @param snm Snmpmgr used to send the requests
    * @return <TT>true</TT> if a request was issued and <TT>false</TT> for an unknown state
    */
    boolean performPoll(Snmpmgr snm)
        throws TelteTixException
    {
        MibObj poll[] = null;
        if (Config.debug(64))
            LogEntry.add(logCodeBase + 401, "performPoll state: " + pollState);
        // Picks the column sequence for the table being walked. The system state uses
        // systemSequence further down, so poll stays null for it.
        switch (pollState)
        {
            case driveDiscovery :
            case drive :
                poll = AdicDrive.sequence;
                break;

            case partitionDiscovery :
            case partition :
                poll = AdicPartition.sequence;
                break;

            case system : // fall thru to default

            default:
                break;
        }
        switch (pollState)
        {
            // Sends one GetNext on the sequence's first column (for partitions, the Name column)
            // with the current indices appended. The reply's OID then carries the next row index
            // or runs past the table.
            case driveDiscovery :
            case partitionDiscovery :
                snm.setObjCount(1);
                snm.setObjId(1, poll[0].getIdString() + getIndices());
                if (Config.debug(1088))
                    LogEntry.add(logCodeBase + 402, "Discovery: " + snm.getObjId(1));
                snm.sendGetNextRequest();
                break;

            // A known row gets every column of its sequence requested with its indices appended.
            case drive :
            case partition :
                issue(objIds, poll, snm, getIndices());
                break;

            case system :
                issue(objIds, systemSequence, snm, "");
                break;

            default :
                return false;
        }
        return true;
    }

/**
* Creates a single report file in XML format of the data since the last poll
* @param snmp DeviceFibre sourcing the data
* @param refType char identifying the report
* @return whether the file was created successfully
*/
    boolean produceReport(DeviceFibre snmp, char refType)
    {
        // Writes the device header, a SystemArea element with every non-null field, then
        // PartitionList and DriveList elements, then closes the Report element. The count
        // attributes come from map sizes, while the loops skip any key whose lookup returns null.
        // An Exception is logged and leaves success false; close(success) is called in both
        // outcomes.
        Integer setKeys[];
        AdicPartition partition;
        AdicDrive drive;
        Integer key;
        ReportFile report = new ReportFile(snmp, refType);
        int result = 0;
        boolean success = false;
        try
        {
            report.write(snmp.reportXML(refType));
            report.setXferTypeOffset(snmp.getXferTypeOffset());
            report.write("<" + reportXmlTag + ">\r\n");
            int field;
            for (field = 0; field < dBFields.length; ++field)
            {
                if (dBFields[field] != null)
                    report.write(Util.xmlField(dBFields[field]));
            }
            report.write("</" + reportXmlTag + ">\r\n");
// Write the partition info
            report.write("<" + partitionTag + " count=\"" +
                subObjects[PARTITION].size() + "\">\r\n");
            setKeys = getSet(PARTITION, true);
            for (result = 0; result < setKeys.length; ++result)
            {
                key = setKeys[result];
                partition =
                    (AdicPartition) subObjects[PARTITION].get(key);
                if (null != partition)
                    report.write(partition.produceReport());
            }
            report.write("</" + partitionTag + ">\r\n");
// Write the drive info
            report.write("<" + driveTag + " count=\"" +
                subObjects[DRIVE].size() + "\">\r\n");
            setKeys = getSet(DRIVE, true);
            for (result = 0; result < setKeys.length; ++result)
            {
                key = setKeys[result];
                drive =
                    (AdicDrive) subObjects[DRIVE].get(key);
                if (null != drive)
                {
                    report.write(drive.produceReport());
                }
            }
            report.write("</" + driveTag + ">\r\n");
            // close the report element
            report.write("</Report>\r\n");
            success = true;
        }
        catch (Exception ex)
        {
            LogEntry.add((logCodeBase + 603),
            "FAILED TO CREATE REPORT [" + report + "]: " + ex);
        }
        report.close(success);
        return success;
    }

    /**
     * 0 gives the store layout, 1 gives the XML layout of every field (null selection), and any
     * other value gives an error paragraph.
     */
    static String showLayout(int type)
    {
        AdicSys obj = null;
        try { obj = new AdicSys((RandomAccessFile) null); }
        catch (Exception e) { ; }
        if (null == obj)
            return "<p>No AdicSys object!</p>\n";
        switch (type)
        {
            case 0 :
                return FieldType.layoutDataStore(obj.dBFields, obj.storeType(),
                    "Adic Sys");

            case 1 :
                return FieldType.layoutXMLreport(obj.dBFields, null,
                    reportXmlTag, "Report");

            default :
                return "<p>Bad Type: " + type + "</p>\n";
        }
    }

    void showStorage()
    {

        // Logs this record's address, then each drive and partition sub-object with its own
        // address.
        LogEntry.add(90201, "  " + showAddress() + " ADIC Sys");
        Integer ids[];
        FibreSubObject subObj;
        for (int type = 0; type < SUBOBJECT_COUNT; ++type)
        {
            ids = getSet(type, true);
            for (int i = 0; i < ids.length; ++i)
            {
                subObj = getSub(type, ids[i]);
                LogEntry.add(90202, "   " + subObj.showAddress() + " " +
                    subObj);
            }
        }
    }

    /**
     * Restarts the state machine at the system scalars and drops the ids of the previous reply.
     */
    void startPoll()
    {
        pollState = PollState.system;
        objIds = null;
    }

    /**
     * Files one reply and advances pollState. Returns allDone once partition discovery finds no
     * further row, error for a state outside the switch, and carryOn otherwise.
     */
    FibreSystemData.storeRtn store(String oid, byte[] outData)
    {
        AdicDrive drive;
        AdicPartition partition;
        Integer key;
        int ix;
        // Decodes the value bytes with the platform default charset.
        objValue = new String(outData);
        objIds = SnmpMon.decodeIndex(oid);
        switch (pollState)
        {
            case partitionDiscovery :
                // A discovered row falls through into the partition case, so the GetNext reply
                // itself is stored as that row's first column.
                if (setIndices(objIds))
                    pollState = PollState.partition;
                else
                    return FibreSystemData.storeRtn.allDone;
            case partition :
                // Example: after row 2 is discovered, indices[0] is 2, so the partition keyed 2 is
                // reused or created. When its NEXTCHANGER column arrives, the state returns to
                // discovery to find the row after 2.
                ix = indices[0];
                key = new Integer(ix);
                partition =
                    (AdicPartition) subObjects[PARTITION].get(key);
                if (null == partition)
                {
                    partition = new AdicPartition(ix, this);
                    putSubObject(PARTITION, partition);
                }
                if (partition.store(objIds, objValue))
                    pollState = PollState.partitionDiscovery;
                break;

            case driveDiscovery :
                // When drive discovery runs out of rows, the index length is set to 1 for the
                // partition table. The state then moves on without storing this reply.
                if (setIndices(objIds))
                    pollState = PollState.drive;
                else
                {
                    setIndexLength(1);
                    pollState = PollState.partitionDiscovery;
                    break;
                }
            case drive :
                ix = indices[0];
                key = new Integer(ix);
                drive = (AdicDrive) subObjects[DRIVE].get(key);
                if (null == drive)
                {
                    drive = new AdicDrive(ix, this);
                    putSubObject(DRIVE, drive);
                }
                if (drive.store(objIds, objValue))
                    pollState = PollState.driveDiscovery;
                break;

            case system :
                // Replies that match no system entry are ignored and leave the state unchanged.
                int index = MibObj.identify(objIds, systemSequence);
                if (index < 0)
                    break;
                dBFields[index].set(objValue);
                if (index == RAS_OPERATOR)  // Last in sequence
                {
                    pollState = PollState.driveDiscovery;
                    // Sets the index length to 1 for the drive table walk that follows.
                    setIndexLength(1);
                }
                break;

            default:
                return FibreSystemData.storeRtn.error;
        }
        return FibreSystemData.storeRtn.carryOn;
    }
}
