/*
 * Builds a display row from a Device, copying its values into a fixed array of strings indexed by
 * the FIELD_ constants. The type-specific fields and port flags are chosen from the high bits of
 * the device status. Rows are ordered through compare, which reads a sort field and direction held
 * in static state shared by every entry; setSort, setSortDirect, getSortCode and getSortName set
 * and report that state. fetch turns a field index into text and also serves the reference and
 * position pseudo-fields.
 */
package hds.hitrack.dfmon;

import java.util.Date;

/**
* SummaryEntry provides a basic summary of an agent.  Most of the fields
* are stored internally as strings, thus representing the `present values'
* of the data, so making this structure oriented towards fast display and 
* sorting, rather than any other purpose.
*/
final class SummaryEntry
{
   private static final int portNumber = 5000;
   /**
    * Index into sortNames; compare uses sortField - 1 as the FIELD_ index, so "name" at 1 maps to
    * FIELD_NAME 0 and "ip1" at 9 maps to FIELD_IPADDRESS1 8.
    */
   private static int sortField = 0;
   private static boolean sortAscending = true;
   /**
    * Position matters: entry ii selects values[ii - 1], and "dummy" at 0 has no field, so compare
    * falls back to FIELD_NAME.
    */
   private static final String [] sortNames = {"dummy", "name", "location", "type", "model", "serial", "s", "l", "s", "ip1"};
   private static String defaultSort = null;

   public static final int FIELD_REFERENCE = -2;
   public static final int FIELD_POSITION = -1;
   public static final int FIELD_FULLSTATUS = -3;
   public static final int FIELD_NAME = 0;
   public static final int FIELD_LOCATION = 1;
   public static final int FIELD_TYPE = 2;
   public static final int FIELD_MODEL = 3;
   public static final int FIELD_SERIAL = 4;
   public static final int FIELD_STATUS = 5;
   public static final int FIELD_LASTCOMM = 6;
   public static final int FIELD_SITEID = 7;
   public static final int FIELD_IPADDRESS1 = 8;
   public static final int FIELD_IPADDRESS2 = 9;
   public static final int COUNT_FIELDS = 10;

   private long startAddress;
   private int  number;
   private int  type;
   private int  fullStatus;
   /**
    * Entries left unset stay null, which fetch reports as an empty string.
    */
   private String[] values = new String[COUNT_FIELDS];
   /**
    * Indexed by port number 1 or 2; slot 0 is never read by getPortStatus.
    */
   private boolean[] portStatus = new boolean[3];

// Constructor
   SummaryEntry(Device entry) {
   // Set up defaults for those not included.
      portStatus[0] = false;

   // Copy in any required fields from the base device.
   startAddress = entry.getStartAddress();
   Date lastComm = entry.getDate(7);

      values[FIELD_NAME] = entry.getField(0);
      values[FIELD_LOCATION] = entry.getField(1);
      values[FIELD_TYPE] = "Generic Device";
      values[FIELD_SITEID] = entry.getField(3);
      values[FIELD_STATUS] = entry.getField(4);
      values[FIELD_LASTCOMM] = Util.date2String(lastComm, Util.displayTimestamp);
      fullStatus = entry.getStatus();
      // The low four bits are dropped for type while fullStatus keeps them; e.g. status 0x1234
      // gives type 0x1230, and type & 0xf000 = 0x1000 = 4096 picks the DF branch.
      type = fullStatus & 0xfff0;

// Process the extended data depending on type
      switch (type & 0xf000) {
         case 4096:
         DeviceDF df = (DeviceDF) entry;
         DevicePort port1 = df.getPort(1);
         values[FIELD_TYPE] = "DF Storage";
         values[FIELD_MODEL]   = df.getModelText();
         values[FIELD_SERIAL] = df.getField(2);
         values[FIELD_IPADDRESS1] = port1.getName();
         // A port flag is true when bits 4 to 7 of its status equal 1; e.g. status 0x13 masks to
         // 0x10 = 16 and gives true, while 0x23 gives false.
         portStatus[1] = (port1.getStatus() & 0xf0) == 16;

         portStatus[2] = false;
         DevicePort port2 = df.getPort(2);
         // Port 2 is optional; without it IPADDRESS2 stays null, which fetch shows as empty, and
         // its flag stays false.
         if (port2 !=  null) {
            values[FIELD_IPADDRESS2] = port2.getName();
            portStatus[2] = (port2.getStatus() & 0xf0) == 16;
            }
         break;

         case 8192:
         DeviceFibre fc = (DeviceFibre) entry;
         DevicePort fcPort1 = fc.getPort(1);
         values[FIELD_IPADDRESS1] = fcPort1.getName();
         values[FIELD_IPADDRESS2] = "";
         values[FIELD_SERIAL] = entry.getField(2);
         FibreSystemData fibreSys = fc.getDataRecord();
         // Without a data record, the type keeps "Generic Device" and the model stays null.
         if (fibreSys != null) {
            values[FIELD_TYPE] = fibreSys.field(-1);
            values[FIELD_MODEL] = fibreSys.field(-2);
            }

         portStatus[1] = (fcPort1.getStatus() & 0xf0) == 16;
         portStatus[2] = false;
         DevicePort fcPort2 = fc.getPort(2);
         if (fcPort2 !=  null) {
            values[FIELD_IPADDRESS2] = fcPort2.getName();
            portStatus[2] = (fcPort2.getStatus() & 0xf0) == 16;
            }
         break;

         case 12288:
         DeviceSoftware sw = (DeviceSoftware) entry;
         DevicePort swPort1 = sw.getPort(1);
         values[FIELD_IPADDRESS1] = swPort1.getName();
         portStatus[1] = (swPort1.getStatus() & 0xf0) == 16;
         portStatus[2] = false;
         DevicePort swPort2 = sw.getPort(2);
         if (swPort2 !=  null) {
            values[FIELD_IPADDRESS2] = swPort2.getName();
            portStatus[2] = (swPort2.getStatus() & 0xf0) == 16;
            }
         values[FIELD_MODEL]      = entry.getField(-10);
         values[FIELD_TYPE]       = entry.getField(-11);
         values[FIELD_SERIAL]     = sw.getField(2);
         break;

         default:
         // Other type codes keep only the common fields, so model, serial and both addresses read
         // as empty.
         LogEntry.add(5614, "LOGIC ERROR!");
      }

      if (Config.debug(4))
            LogEntry.add(5415, "Entry Name: " + values[FIELD_NAME] + " Location: " + values[FIELD_LOCATION]);
   }

   public int compare(SummaryEntry partner) {
      int field = sortField -1;
      if (field < 0 || field >= values.length)
         field = 0;
      // The partner's value is compared against this one's, so with this "b" and partner "a" the
      // ascending result is negative; descending just negates it.
      int result = partner.fetch(field).compareTo(this.fetch(field));

      if (sortAscending)
         return result;
      else
         return (result * -1);
   }

// Get a text value for a field in this entry.
   String fetch(int field) {
      String result = "";

      // FIELD_REFERENCE and FIELD_POSITION give the start address and the number from setNumber;
      // any other index reads values directly and must lie in 0..COUNT_FIELDS-1.
      switch (field) {
         case FIELD_REFERENCE:
         result = String.valueOf(startAddress);
         break;

         case FIELD_POSITION:
         result = String.valueOf(number);
         break;


         default:
         result = values[field];
         if (result == null)
            result = "";
         }

      return result;
   }

   boolean getPortStatus(int port) {
      // Only ports 1 and 2 exist; any other number returns false rather than indexing the array.
      if (port < 1 || port > 2)
         return false;
      else
         return portStatus[port];
   }

// Get a code describing the current sort settings.
   static int getSortCode() {
      // Encodes the direction in the sign, the form setSortDirect accepts back; e.g. descending on
      // location (2) gives -2, while sortField 0 gives 0 either way.
      if (sortAscending)
         return sortField;
      else
         return -sortField;
   }

// return the text string for the current sort.
   static String getSortName() {
      return sortNames[sortField];
   }

// Return the supported (file-dependant) type information.
   int getType() {
      return type;
   }

// Return the full status bit map (including the reason data, on suspended devices).
   int getFullStatus() {
      return fullStatus;
   }

   void setNumber(int newval) {
      number = newval;
   }

   static void setSort(String field, boolean ascending) {
      sortAscending = ascending;
      // Text from the first dot on is dropped, so "location.x" matches "location"; a dot in first
      // position is kept, since delim must be above 0.
      int delim = field.indexOf('.');
      if (delim > 0)
         field = field.substring(0, delim);

      // The match is case-insensitive and takes the first hit, so "s" always picks index 6 over 8;
      // an unknown name leaves sortField unchanged, though the direction is still applied.
      for (int ii = 0; ii < sortNames.length; ++ii) {
         if (sortNames[ii].equalsIgnoreCase(field)) {
            sortField = ii;
            break;
            }
         }
   }

// Set the sort directly by selecting a field from the table.
   static void setSortDirect(int field) {
      // A negative code means descending on field -code, undoing getSortCode; e.g. -3 sets
      // sortField 3 ("type") descending.
      if (field < 0) {
         sortField = -field;
         sortAscending = false;
         }
      else {    
         sortField = field;
         sortAscending = true;
         }
   }
}
