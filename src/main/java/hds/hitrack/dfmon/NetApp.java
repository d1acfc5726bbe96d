/*
 * Keeps the polled state of one device under enterprise number 789 as a fixed array of typed
 * fields, fills it by walking that SNMP subtree, and persists and reports it. assign lays out
 * dBFields by field number; the constructors then either reserve and write a new record or read
 * one from a file. A poll begins with startPoll, after which each performPoll sends a GetNext for
 * objId. store maps the returned id through naMib to a field, saves that id as the next starting
 * point, and ends the poll on the table's last entry. report and produceReport turn the fields
 * into a tagged line ordered by reportFieldOrder.
 */
package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;

final class NetApp extends FibreSystemData {

  private final static int logCodeBase = 90000;

  /**
   * Field numbers index dBFields directly, so each must be unique and below FIELD_COUNT, which
   * sizes the array built in assign.
   */
  static final int AUTOFAILED        = 0;
  static final int AUTOSTATUS        = 1;
  static final int AUTOSUCCESS       = 2;
  static final int AUTODETAIL        = 3;
  static final int CFINTERCONNECT    = 4;
  static final int CFSETTINGS        = 5;
  static final int CFNOTAKEOVER      = 6;
  static final int CFSTATE           = 7;
  static final int DRIVENAME         = 8;
  static final int DRIVESTATUS       = 9;
  static final int DRIVEID           = 10;
  static final int FAILEDFANS        = 11;
  static final int FAILEDPSS         = 12;
  static final int FANDETAIL         = 13;
  static final int FIRMWARE          = 14;
  static final int GLOBALSTATUS      = 15;
  static final int GLOBALDETAIL      = 16;
  static final int LASTUPDATE        = 17;
  static final int MACHINECHECKS     = 18;
  static final int MODEL             = 19;
  static final int NVRAMSTATUS       = 20;
  static final int OVERTEMP          = 21;
  static final int PARTNER           = 22;
  static final int PARTNERNAME       = 23;
  static final int PARTNERSYSID      = 24;
  static final int PSDETAIL          = 25;
  static final int SYSTEMID          = 26;
  static final int TYPE              = 27;
  static final int VENDOR            = 28;
  static final int VERSION           = 29;
  static final int OWNSERIAL         = 30;
  static final int PARTNERSERIAL     = 31;
  static final int MISCSTATUS        = 32;
  static final int TRIGGER           = 33;
  static final int FIELD_COUNT       = 34;

  // count include the partner id which we just added
  static final int REPORT_LASTUPDATE = 34; // 34
  static final int REPORT_PARTNERID  = 35; // 35
  static final int REPORT_COUNT      = 36; // 36

  private final static String reportTag = "NETA";

  /**
   * Order in which report emits fields; it may name REPORT_ slots, and stored fields not listed
   * here, such as LASTUPDATE (written in its REPORT_LASTUPDATE date form), PARTNERSYSID and
   * TRIGGER, are left off the report line.
   */
  private final static short reportFieldOrder[] = {
    TYPE, VENDOR, GLOBALSTATUS, CFSETTINGS, CFSTATE, CFNOTAKEOVER,
    PARTNER, CFINTERCONNECT, OVERTEMP, NVRAMSTATUS, AUTOSTATUS,
    FAILEDFANS, FAILEDPSS, REPORT_LASTUPDATE, REPORT_PARTNERID,

    MACHINECHECKS,

    AUTOSUCCESS, AUTOFAILED, VERSION, SYSTEMID, OWNSERIAL,
    PARTNERSERIAL, MODEL, FIRMWARE, GLOBALDETAIL, PARTNERNAME,
    FANDETAIL, PSDETAIL, AUTODETAIL
  };

  // translation objects
  final static private String[]
  autoStatusNames = {
    // 1 indexed
    null,
    "Ok", "SMTP failure", "Post failure", "SMTP-post failure", "Unknown"
  },
    interconnectNames = {
      //1-indexed
      null,
      "Not present", "Down", "Partial failure", "Up"
    },
    cfNoTakeoverNames = {
      //1-indexed
      null,
      "Ok", "Unknown reason", "Disabled by operator",
      "Interconnect offline", "Disabled by partner", "Takeover failed"
    },
    partnerStatusNames = {
      //1-indexed
      null,
      "Maybe down", "Ok", "Dead"
    },
    cfSettingsNames = {
      //1-indexed
      null,
      "Not configured", "Enabled", "Disabled", "Takeover disabled", "This node dead"
    },
    cfStateNames = {
      //1-indexed
      null,
      "Dead", "Can takeover", "Cannot takeover", "Takeover"
    },
    overTempNames = {
      // 1 indexed
      null, "No", "Yes"
    },
    globalStatusNames = {
      // 1 indexed
      null, "Other", "Unknown", "Ok", "NonCritical", "Critical", "NonRecoverable"
    },
    nvramStatusNames = {
      // 1 indexed
      null, "Ok", "Partially discharged", "Fully discharged",
      "Not present", "Near end of life", "At end of life", "Unknown"
    },
    driveStatusNames = {
      // 1 indexed
      null, "Active", "Reconstruction in progress",
      "Parity reconstruction in progress","Parity verification in progress",
      "Scrubbing in progress", "Failed"
    },
    productTypeNames = {
      // 1 indexed
      null, "EISA-based", "PCI-based"
    },
    vendorNames = {
      null, "Netapp", "Dell"
    };

  /**
   * Each code table lines up index for index with the name table passed beside it in assign, with
   * position 0 holding the default: a raw global status of 3 is "Ok" in globalStatusNames and code
   * 1 here.
   */
  private final int autoStatusCodes[] = {
    // default severity
    4,
    1, // Ok
    2, // SMTP failure
    2, // Post failure
    2, // SMTP-post failure
    2
  },
    globalStatusCodes[] = {
      // default severity
      4,
      2, // Other
      2, // Unknown
      1, // Ok
      3, // NonCritical
      3, // Critical
      3  // NonRecoverable
    },
    cfStateCodes[] = {
      // indices are 1 based
      4, // default code
      2, // Dead
      1, // Can takeover
      2, // Cannot takeover
      2  // Takeover
    },
    overTempCodes[] = {
      4, // default
      1, // No
      3  // Yes
    },
    nvramStatusCodes[] = {
      4, // default
      1, // Ok
      2, // Partially discharged
      3, // Fully discharged
      2, // Not present
      2, // Near end of life
      3, // At end of life
      2  // Unknown
    };

  /**
   * These statics initialise in textual order, so every parent is built before the children that
   * name it; moving a child above its parent would hand it a null parent.
   */
  private final static int enterpriseId = 789;
  /**
   * Top of the poll walk: startPoll resets objId to this node's id.
   */
  private final static MibObj netAppNode =
    new MibObj(MibObj.enterprises, enterpriseId);
  private final static MibObj productTree =
    new MibTree(netAppNode, 1); // subtree 1
  private final static MibObj systemTree =
    new MibTree(productTree, 1);
  private final static MibObj statsTree =
    new MibTree(productTree, 2);
  private final static MibObj dataObj =
    new MibObj(productTree, 6);
  private final static MibObj globalStatusTree =
    new MibTree(statsTree, 2);
  private final static MibObj cfTree =
    new MibTree(statsTree, 3);
  private final static MibObj envTree =
    new MibTree(statsTree, 4);
  private final static MibObj nvramObj =
    new MibObj(statsTree, 5);
  private final static MibObj miscTree =
    new MibTree(statsTree, 7);

  /**
   * Maps each polled object to its field number; for example, the global status entry sits at arcs
   * 789, 1, 2, 2, 4 below the enterprises node, with ".0" appended. store treats the field of the
   * last element as the end of the poll, and that element has the highest id in the table, so
   * under GetNext's ascending order it arrives last. Whichever entry is placed last must stay the
   * one the walk reaches last.
   */
  static final MibObj[] naMib = {
    new MibStore(systemTree, 1, TYPE, MibStore.ADD_ZERO), // type (1-base - EISA, PCI)
    new MibStore(systemTree, 2, VERSION, MibStore.ADD_ZERO), // version
    new MibStore(systemTree, 3, SYSTEMID, MibStore.ADD_ZERO), // system id
    new MibStore(systemTree, 4, VENDOR, MibStore.ADD_ZERO), // vendor
    new MibStore(systemTree, 5, MODEL, MibStore.ADD_ZERO), // model
    new MibStore(systemTree, 6, FIRMWARE, MibStore.ADD_ZERO), // firmware
    new MibStore(systemTree, 9, OWNSERIAL, MibStore.ADD_ZERO),
    new MibStore(systemTree, 10, PARTNERSERIAL, MibStore.ADD_ZERO),

    new MibStore(globalStatusTree, 4, GLOBALSTATUS, MibStore.ADD_ZERO), // global system status
    new MibStore(globalStatusTree, 24, MACHINECHECKS, MibStore.ADD_ZERO), // machine checks
    new MibStore(globalStatusTree, 25, GLOBALDETAIL, MibStore.ADD_ZERO), // global system status detail

    new MibStore(cfTree, 1, CFSETTINGS, MibStore.ADD_ZERO),
    new MibStore(cfTree, 2, CFSTATE, MibStore.ADD_ZERO),
    new MibStore(cfTree, 3, CFNOTAKEOVER, MibStore.ADD_ZERO),
    new MibStore(cfTree, 4, PARTNER, MibStore.ADD_ZERO),
    new MibStore(cfTree, 5, LASTUPDATE, MibStore.ADD_ZERO),
    new MibStore(cfTree, 6, PARTNERNAME, MibStore.ADD_ZERO),
    new MibStore(cfTree, 7, PARTNERSYSID, MibStore.ADD_ZERO),
    new MibStore(cfTree, 8, CFINTERCONNECT, MibStore.ADD_ZERO),

    new MibStore(envTree, 1, OVERTEMP, MibStore.ADD_ZERO),
    new MibStore(envTree, 2, FAILEDFANS, MibStore.ADD_ZERO),
    new MibStore(envTree, 3, FANDETAIL, MibStore.ADD_ZERO),
    new MibStore(envTree, 4, FAILEDPSS, MibStore.ADD_ZERO),
    new MibStore(envTree, 5, PSDETAIL, MibStore.ADD_ZERO),

    new MibStore(nvramObj, 1, NVRAMSTATUS, MibStore.ADD_ZERO), // NVRAM battery

    new MibStore(miscTree, 1, AUTOSTATUS, MibStore.ADD_ZERO), // autocall status
    new MibStore(miscTree, 2, AUTODETAIL, MibStore.ADD_ZERO), // autocall detail
    new MibStore(miscTree, 3, AUTOSUCCESS, MibStore.ADD_ZERO), // autocall succeeded count
    new MibStore(miscTree, 4, AUTOFAILED, MibStore.ADD_ZERO) // autocall failed count
  };

  /**
   * assign runs first so dBFields exists when DataStore.writeRecord receives this object.
   */
  NetApp(){
    // create a new entry
    super('@');
    assign();
    // Finding space and writing happen under one lock, so no other holder of DataStore.lock can
    // claim the same space between the two steps.
    synchronized (DataStore.lock) {
      startAddress = DataStore.findSpace(type);
      DataStore.writeRecord(this);
    }
  }

  /**
   * The field table is laid out by assign first, so FieldType.readFields has typed slots to fill
   * from the file.
   */
  NetApp(RandomAccessFile file) throws IOException {
    // load data from file
    super('@');
    assign();
    FieldType.readFields(dBFields, file);
  }

  /**
   * Gives each used field slot a typed descriptor with its label; enumerations get their 1-indexed
   * name table and, where present, the matching code table, and string fields carry their maximum
   * length.
   */
  protected void assign() {
    dBFields = new FieldType[FIELD_COUNT];
    dBFields[TYPE]= new FieldEnum("Product Type", productTypeNames);
    dBFields[VENDOR] = new FieldEnum("Vendor", vendorNames);
    dBFields[GLOBALSTATUS] = new FieldEnum("Global Status", globalStatusNames, globalStatusCodes);
    dBFields[CFSETTINGS] = new FieldEnum("CF Settings", cfSettingsNames);
    dBFields[CFSTATE] = new FieldEnum("CF State", cfStateNames, cfStateCodes);
    dBFields[CFNOTAKEOVER] = new FieldEnum("CF No takeover", cfNoTakeoverNames);
    dBFields[PARTNER] = new FieldEnum("CF Partner", partnerStatusNames);
    dBFields[CFINTERCONNECT] = new FieldEnum("CF Interconnect", interconnectNames);
    dBFields[OVERTEMP] = new FieldEnum("Env OverTemp", overTempNames, overTempCodes);
    dBFields[NVRAMSTATUS] = new FieldEnum("NVRAM Status", nvramStatusNames, nvramStatusCodes);

    dBFields[AUTOSTATUS] = new FieldEnum("Auto Status", autoStatusNames, autoStatusCodes); // autocall status
    dBFields[FAILEDFANS] = new FieldShort("Count Failed Fans", true);
    dBFields[FAILEDPSS] = new FieldShort("Count Failed Power Supplies", true);
    dBFields[LASTUPDATE] = new FieldLong("Last Update");
    dBFields[AUTOSUCCESS] = new FieldInt("AutoCalls Succeeded");
    dBFields[AUTOFAILED] = new FieldInt("AutoCalls Failed");
    dBFields[MACHINECHECKS] = new FieldInt("Machine Checks");
    dBFields[VERSION] = new FieldString("Version", 80);
    dBFields[SYSTEMID] = new FieldString("System ID.", 40);
    dBFields[MODEL] = new FieldString("Model", 40);
    dBFields[FIRMWARE] = new FieldString("Firmware", 80);
    dBFields[OWNSERIAL] = new FieldString("Serial", 20);
    dBFields[PARTNERSERIAL] = new FieldString("Partner Serial", 20);
    dBFields[MISCSTATUS] = new FieldString("Misc. Status", 80);
    dBFields[PARTNERNAME] = new FieldString("Partner Name", 40);
    dBFields[PARTNERSYSID] = new FieldString("Partner SysID", 40);
    dBFields[FANDETAIL] = new FieldString("Fan Detail", 80);
    dBFields[PSDETAIL] = new FieldString("PS Detail", 80);
    dBFields[AUTODETAIL] = new FieldString("Auto Detail", 80);
    dBFields[GLOBALDETAIL] = new FieldString("Global Detail", 80);
    dBFields[TRIGGER] = new FieldString("Trigger", 40);
    // Zero-length, so this record has no sub-object tables.
    subObjects = new HashMap[0];
  }

  /**
   * Slots 0 to 33 reuse the same field objects as dBFields. The partner id is a fixed 0, and the
   * last-update date is rebuilt from the LASTUPDATE number on every call, so a report always
   * reflects the latest poll.
   */
  private FieldType[] buildReportFields() {
    FieldType[] result = new FieldType[REPORT_COUNT];
    for (int i = 0; i < dBFields.length; i++) {
      result[i] = dBFields[i];
    }
    result[REPORT_PARTNERID] = new FieldInt("Report Partner ID", 0);
    result[REPORT_LASTUPDATE] = new FieldDate("Report Last Update",
      new Date(dBFields[LASTUPDATE].toNumber()),
      Util.netAppTimestamp);
    return result;
  }

  // -- overriding derived class functions -----------------------------

  CompareReturn compare(DeviceFibre fibre) {
    // check serial number and create if necessary
    if (fibre.getField(2).length() < 1) {
      // A record with an empty field 2 gets a generated serial and a status flag before the base
      // comparison runs, so that comparison sees a non-empty serial.
      fibre.setField(2, createSerialNumber(null));
      fibre.setStatus(0, 524288);
    }
    return super.compare(fibre);
  }

  String field(int f) {
    // Negative selectors answer fixed identity strings, with -2 giving the polled model; any other
    // number goes to the base class.
    switch(f) {
      case -4: return "netapp";
      case -3: return "unknown";
      case -2: return dBFields[MODEL].toString();
      case -1: return "NetApp";
      default: return super.field(f);
    }
  }

  byte getManufacturerType() { return 78; }

  /**
   * Requests the single object after objId. Because store records each returned id in objId,
   * repeated calls walk the subtree one object at a time. Returns true once the request is sent;
   * manager errors propagate as TelteTixException.
   */
  boolean performPoll(Snmpmgr snmpmgr) throws TelteTixException {
    // fetch updated values
    snmpmgr.setObjCount(1);
    snmpmgr.setObjId(1, objId);
    snmpmgr.sendGetNextRequest();
    return true;
  }

  /**
   * Writes the fibre's binary header, sets its transfer offset, then writes the report line. Any
   * exception is logged under 90601 and gives false, and close receives that outcome either way.
   */
  boolean produceReport(DeviceFibre fibre, char prod) {
    boolean ok = true;
    ReportFile report = new ReportFile(fibre, prod);
    try {
      report.write(fibre.reportBinary(prod));
      report.setXferTypeOffset(fibre.getXferTypeOffset());
      report.write(report());
    } catch (Exception e) {
      LogEntry.add(logCodeBase + 601,
        "(NetApp) FAILED TO WRITE REPORT ["+report + "]: "+e);
      ok = false;
    }
    report.close(ok);
    return ok;
  }

  /**
   * Rebuilds the report fields on each call so the date slot tracks LASTUPDATE, then formats them
   * under the "NETA" tag.
   */
  byte[] report() {
    FieldType[] fields = buildReportFields();
    return FieldType.reportLine(reportTag, fields, reportFieldOrder);
  }

  /******* STATIC *******/

  static String showLayout(int layoutType) {
    NetApp nt = null;
    try { nt = new NetApp(null); } catch (Exception e) {}
    if (nt == null) return "<p>No NetApp object!</p>\n";
    switch (layoutType) {
      case 0: return FieldType.layoutDataStore(nt.dBFields, nt.storeType(), "NetApp");
      case 1: return FieldType.layoutReport(nt.buildReportFields(), NetApp.reportFieldOrder, NetApp.reportTag, "NetApp");
      default: return new StringBuffer().append("<p>Bad Type: ").append(layoutType).append("</p>\n").toString();
    }
  }

  void showStorage() {
    // Logged under code 90201.
    LogEntry.add(logCodeBase + 201,
      "  "+showAddress() + " NetApp Sys");
  }

  /**
   * Resetting objId makes the next performPoll fetch the first object below the enterprise 789
   * node.
   */
  void startPoll() {
    // start completely over.
    objId = netAppNode.getIdString();
  }

  FibreSystemData.storeRtn store(String oId, byte []value) {
    storeRtn result = FibreSystemData.storeRtn.carryOn;
    // The bytes become text using the platform default charset.
    objValue = new String(value);
    // Keeping the returned id is what moves the next GetNext request forward.
    objId = oId;
    objIds = SnmpMon.decodeIndex(objId);
    // A negative result means the id is not in naMib; such objects are skipped and the poll
    // carries on.
    int item = MibObj.identify(objIds, naMib);
    if (item >= 0) {
      dBFields[item].set(objValue);
      // the last known object ends the poll
      if (item == naMib[naMib.length - 1].getFieldId())
        result = FibreSystemData.storeRtn.allDone;
    }
    return result;
  }
}
