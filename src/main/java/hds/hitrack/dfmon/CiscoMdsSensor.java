/*
 * Models one switch sensor as a fixed array of typed database fields, filled either from SNMP
 * walks through store() or from a data-store record. It keeps its own threshold objects keyed by
 * threshold index. Threshold rows are created on demand by storeThreshold() and reattached after a
 * reload by the thresholds' own hookUp(). Each compare() call checks the status and value against
 * every threshold, reports a threshold only the first time the value crosses it, and then copies
 * VALUE into PREVIOUS for the next call. After a reload, hookUp() must run before compare(),
 * delete() or field() can use the parent.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A <i>Cisco MDS Fibre Channel Sensor</i>
 * object reported by a CiscoMDS switch.
 */
final class CiscoMdsSensor extends FibreSubObject {

   //----------------------------
   // Class Constants
   //----------------------------

   /**
    * The Log Entry Base Code
    */
   private static final int logBaseCode = 27000;

   /**
    * Pseudo field number below every array index, accepted only by field() to build the
    * "scale-type" label.
    */
   static final int FULL_SCALE = -1;
   /**
    * Indices 0 to 9 address dBFields; FIELD_COUNT sizes that array.
    */
   static final int DATATYPE = 0;
   static final int DATASCALE = 1;
   static final int PRECISION = 2;
   static final int STATUS = 3;
   static final int VALUE = 4;
   static final int PREVIOUS = 5;
   static final int UPDATERATE = 6;
   static final int INDEX = 7;
   static final int TIMESTAMP = 8;
   static final int ENTITYMIB = 9;
   static final int FIELD_COUNT = 10;

   // Report Fields (only different from DB Fields)
   static final int REPORT_TIME = 10;
   /**
    * Report arrays hold one more slot than dBFields: index 10 carries REPORT_TIME.
    */
   static final int REPORT_COUNT = 11;

   /**
    * Report column order; PREVIOUS, TIMESTAMP and ENTITYMIB are left out, and REPORT_TIME stands
    * in for TIMESTAMP.
    */
   private static final short reportFieldOrder[] = {INDEX, DATATYPE, DATASCALE, STATUS,
      PRECISION, VALUE, UPDATERATE, REPORT_TIME };

   private static final String reportTag = "CSEA";

   /**
    * Slot 0 is null, so enumeration code 1 maps to "Other" and 13 maps to "User Defined".
    */
   private static final String dataTypeNames[] = {null,
      "Other", "Unknown", "Volts AC", "Volts DC", "Amperes",
      "Watts", "Hertz", "Celsius", "Percent RH", "RPM",
      "CMM", "Boolean", "User Defined"
   };

   private static final String truthValueNames[] = {"Illegal", "True", "False"};

   /**
    * Code 9, "Units", is the scale that field(FULL_SCALE) leaves out of the label.
    */
   private static final String dataScaleNames[] = {null,
      "Yocto", "Zepto", "Atto", "Femto", "Pico", "Nano", "Micro", "Milli", "Units",
      "Kilo", "Mega", "Giga", "Tera", "Exa", "Peta", "Zetta", "Yotta"
   };

   /**
    * compare() tests thresholds only when the status text equals entry 1, "Ok".
    */
   private static final String statusNames[] = {null, "Ok", "Not Available", "Not Operational"};

   private static final String relationNames[] = {null,
      "Less Than", "Less or Equal", "Greater Than", "Greater or Equal", "Equal To", "Not Equal To"};

   static final int enumStatusReport[] = {2, 1, 4, 2};

   //--------------------------
   // MIB Tree
   //--------------------------
   static final MibObj mibObjects = new MibTree(CiscoSys.sensor, 1);

   static final MibObj values = new MibObj(mibObjects, 1);
   /**
    * Second child of the sensor tree; CiscoSensorThreshold builds its table under this node.
    */
   static final MibObj thresholdsTable = new MibObj(mibObjects, 2);

   static final MibObj valueTable = new MibObj(values, 1);

   static final MibObj entry = new MibTree(valueTable, 1);

   // Must be in numerical order
   static final MibObj sequence[] = {
      new MibStore(entry, 1, DATATYPE, 2),
      new MibStore(entry, 2, DATASCALE, 2),
      new MibStore(entry, 3, PRECISION, 2),
      new MibStore(entry, 4, VALUE),
      new MibStore(entry, 5, STATUS),
      new MibStore(entry, 6, TIMESTAMP),
      new MibStore(entry, 7, UPDATERATE)
   };
   
   /**
    * A map of CiscoSensorThresholds keyed by thresholdIndex.
    */
   HashMap thresholds;

   /**
    * Reference to parent EntityMIB Object.
    */
   EntityMib parent;

   int objIds[];
   String objValue;
   
   
   //----------------------------
   // Constructors
   //----------------------------

   /**
    * Create a new EntityMIB sensor element.
    * These are created from discovered sensors.
    */
   CiscoMdsSensor(int index, EntityMib parent) {

      super('S');
      // Fields must exist before the index and parent address are set below.
      initFields();
      this.parent = parent;


      // Insert the fields
      ((FieldInt)dBFields[INDEX]).set(index);

      ((FieldLong)dBFields[ENTITYMIB]).set(this.parent.getStartAddress());

      // Store in the dataStore
      synchronized(DataStore.lock) {

         // Holding DataStore.lock makes finding space and writing the record a single step for any
         // other code that also locks on it.
         startAddress = DataStore.findSpace(type);
         DataStore.writeRecord(this);
      }
   }

   /**
    * Create a new Cisco MDS Sensor element from the contents of the data store.
    * @param file The file object for the data store.
    */
   CiscoMdsSensor(RandomAccessFile file) throws IOException {

      super('S');
      // Builds empty fields first so readFields has typed slots to fill in array order.
      initFields();

      // Read in the fields for this entry
      FieldType.readFields(dBFields, file);
   }

   private void setDefaultCaption() {
      caption = "Sensor ";
   }

   //--------------------------
   // Init DB Fields
   //--------------------------
   private void initFields() {

      this.dBFields = new FieldType[FIELD_COUNT];

      dBFields[DATATYPE] = new FieldEnum("Data Type", dataTypeNames);
      dBFields[DATASCALE] = new FieldEnum("Data Scale", dataScaleNames);
      dBFields[PRECISION] = new FieldByte("Precision");
      dBFields[STATUS] = new FieldEnum("Status", statusNames, enumStatusReport);
      dBFields[VALUE] = new FieldInt("Sensor Value");
      dBFields[PREVIOUS] = new FieldInt("Sensor's Previous Value");
      dBFields[UPDATERATE] = new FieldInt("UpdateRate");
      dBFields[INDEX] = new FieldInt("Index");
      dBFields[TIMESTAMP] = new FieldDate("Timestamp");
      dBFields[ENTITYMIB] = new FieldLong("Parent EntityMIB Address");
   }
   
   //--------------------------
   // Make a set of fields for the report
   //--------------------------
   private FieldType[] reportFields() {

      FieldType reportFields[] = new FieldType[REPORT_COUNT];
      // Copies all ten database fields at their own indices, so reportFieldOrder can index both
      // kinds of field.
      for(int k = 0; k < dBFields.length; k++) {

         reportFields[k] = dBFields[k];
      }

      // The stored timestamp, narrowed to an int, becomes the extra report column.
      reportFields[REPORT_TIME] = new FieldInt("Report Timestamp",
            (int)dBFields[TIMESTAMP].toNumber());

      return reportFields;
   }

   //----------------------------
   // Compare
   //----------------------------
   void compare(CompareReturn cr) {

      // Compare fields and  generate a notification for failure
      // Also log a event
      FieldType.compare(cr, dBFields, parent.field(8) + ": " + dBFields[STATUS].toString());

      // Check the thresholds only while the sensor status is Ok
      if(dBFields[STATUS].toString().equals(statusNames[1]) && thresholds != null) {

         Iterator tit = thresholds.values().iterator();
         while(tit.hasNext()) {

            // A threshold counts as hit when compare(value) is true under its relation. Example:
            // relation 3 with test value 50 is hit by 55.
            CiscoSensorThreshold sth = (CiscoSensorThreshold)tit.next();

            // Only thresholds violated by the current value
            if(!sth.compare((int)dBFields[VALUE].toNumber())) continue;

            // If not already violated, report it
            if(!sth.compare((int)dBFields[PREVIOUS].toNumber())) {

               cr.report = true;
               StringBuffer sb = new StringBuffer();
               sb.append(parent.field(8));
               sb.append(' ');
               sb.append((int)dBFields[PREVIOUS].toNumber());
               sb.append("->");
               sb.append((int)dBFields[VALUE].toNumber());
               sb.append(' ');
               sb.append(sth.field(CiscoSensorThreshold.RELATION));
               sb.append(' ');
               sb.append(sth.field(CiscoSensorThreshold.VALUE));
               LogEntry.add(logBaseCode + 131, "Report Cisco Threshold " + sb.toString());
               cr.bumpError(sb.toString());
            }

            // Counted on every compare() while the value stays past the threshold, whether or not
            // it was newly crossed.
            cr.bumpError(parent.field(8) + " Threshold Exceeded");
         }
      }

      // Store value for next time
      ((FieldInt)dBFields[PREVIOUS]).set((int)dBFields[VALUE].toNumber());
   }


   //--------------------------
   // Delete this object
   //--------------------------
   void delete() {

      // Thresholds go first, while this sensor's record still exists, then this record, then the
      // parent link.
      Collection c = getThresholdCollection();

      // Thresholds
      if(c != null) {
         Iterator cit = c.iterator();
         while(cit.hasNext()) ((CiscoSensorThreshold)cit.next()).delete();
      }

      deleteDirect();

      // Remove from parent
      if(parent != null) parent.deleteSensor();
   }
   //--------------------------
   // Delete the thresholds that have not been recently scanned
   // and reset their scanned state.
   //--------------------------
   void deleteNotScanned() {

      boolean changed = false;
      Collection c = getThresholdCollection();

      // Thresholds
      if(c != null) {
         Iterator cit = c.iterator();
         while(cit.hasNext()) {

            CiscoSensorThreshold cm = (CiscoSensorThreshold)cit.next();
            // A threshold whose scanned flag was not set since the last call is dropped;
            // resetScanned also clears the flag for the next round.
            if(!cm.resetScanned()) {

               LogEntry.add(logBaseCode + 103, "Delete " + cm + ": Not Scanned");
               cm.delete();
               changed = true;
            }
         }
      }
      
      // The sensor record is rewritten only when at least one threshold was removed.
      if(changed) DataStore.writeRecord(this);
   }

   //--------------------------
   // Delete a Threshold
   //--------------------------
   void deleteThreshold(CiscoSensorThreshold ct) {

      thresholds.remove(ct.getKey());
   }

   //--------------------------
   // Format a number padded to a specified length
   //--------------------------
   private String formatPadded(int num, int len) {

      StringBuffer sbFormat = new StringBuffer();
      // Builds a pattern of len zeros. Example: len 3 gives "000", so 5 formats as "005".
      for(int k = 0; k < len; k++) sbFormat.append('0');
      DecimalFormat df = new DecimalFormat(sbFormat.toString());
      
      return df.format(num);
   }

   //--------------------------
   // Get Value in Text format
   //--------------------------
   String field(int field) {

      switch(field) {

         case VALUE:
            // PRECISION gives the number of implied decimal places; a negative value gives a
            // minimum digit count.
            int precision = (int)dBFields[PRECISION].toNumber();
            int value = (int)dBFields[VALUE].toNumber();

            // Value will be an integer
            if(precision == 0) return String.valueOf(value);

            // Only a precision between -8 and 9 is interpreted
            if(precision >= -8 && precision <= 9) {

               if(precision < 0) {

                  // Full digits
                  return formatPadded(value, -precision);
               }
               else {

                  // This is a floating point
                  int divisor = 1;
                  // Example: precision 2 and value 1234 give divisor 100, intpart 12 and fraction
                  // 34, so "12.34"; value 5 gives "0.05".
                  for(int k = 0; k < precision; k++) divisor *= 10;
                  int intpart = value / divisor;
                  int fraction = value % divisor;
                  StringBuffer sb = new StringBuffer();
                  sb.append(String.valueOf(intpart));
                  sb.append('.');
                  sb.append(formatPadded(fraction, precision));

                  return sb.toString();
               }
            }

            // Any precision outside -8 to 9 shows the raw integer.
            return String.valueOf(value);

         case FULL_SCALE:

            StringBuffer sb = new StringBuffer();
            // Compares the numeric scale code, not its name. Example: scale 8 with type Celsius
            // gives "8-Celsius", while scale 9 gives just "Celsius".
            if(dBFields[DATASCALE].toNumber() != 9) {

               sb.append(dBFields[DATASCALE].toNumber());
               sb.append('-');
            }

            sb.append(dBFields[DATATYPE].toString());
            return sb.toString();

         default:
            return super.field(field);
      }
   }


   //--------------------------
   // Get Threshold Set
   //--------------------------
   Collection getThresholdCollection() {

      // Returns null, not an empty collection, until the first threshold is added; callers check
      // for null.
      if(thresholds == null) return null;
      return thresholds.values();
   }

   //--------------------------
   // Hook up to parent
   //--------------------------
   void hookUp() {

      // Get the Object reference
      long addr = dBFields[ENTITYMIB].toNumber();
      // ENTITYMIB holds the parent's data-store address, written by the discovery constructor.
      parent = (EntityMib)DataStore.getSpecific(addr);
      if(parent == null) {

         LogEntry.add(logBaseCode + 632, "Null EntityMib object: 0x" +
               Util.fmtHexValue(addr, 8));

         // parent stays null, so methods that call parent.field would fail for this sensor.
         return;
      }

      // Set in parent
      parent.setSensor(this);
   }

   //--------------------------
   // Generate a Report Line
   // CSEA
   //--------------------------
   byte[] report() {

      return FieldType.reportLine(reportTag, reportFields(), reportFieldOrder);
   }
   
   //----------------------------
   // ReWrite all
   //----------------------------
   void reWriteAll() {

      // Me
      DataStore.writeRecord(this);

      // Thresholds
      Collection c = getThresholdCollection();
      // The sensor record is written even when it has no thresholds.
      if(c == null) return;

      Iterator it = c.iterator();
      while(it.hasNext()) {
         
         CiscoSensorThreshold fso = (CiscoSensorThreshold)it.next();
         DataStore.writeRecord(fso);
      }
   }
   
   //--------------------------
   // Set a Threshold
   //--------------------------
   void setThreshold(CiscoSensorThreshold  ctp) {

      // The map is created lazily, so a sensor without thresholds keeps thresholds null.
      if(thresholds == null) thresholds = new HashMap(2);

      Integer index = new Integer(ctp.fieldNum(CiscoSensorThreshold.INDEX));
      // A second threshold with the same index replaces the first one in the map.
      thresholds.put(index, ctp);
   }
   
   //--------------------------
   // Show the Storage Layout
   //--------------------------
   static String showLayout(int type) {

      CiscoMdsSensor gtp = null;
      try {
         // A throwaway instance used only to describe the layout; if its constructor throws, the
         // fallback message below is returned.
         gtp = new CiscoMdsSensor(null);
      }
      catch(Exception e) {}
      if(gtp == null) return "<p>No CiscoMdsSensor object!</p>\n";

      String ret = null;
      switch(type) {

         // Type 0 describes the data-store record, and type 1 describes the report line built from
         // reportFields().
         case 0:
            ret = FieldType.layoutDataStore(gtp.dBFields, gtp.storeType(), "Cisco MDS Sensor");
            break;

         case 1:
            ret = FieldType.layoutReport(gtp.reportFields(), reportFieldOrder, reportTag, "Cisco MDS Sensor");
            break;

         default:
            ret = "<p>Bad Type: " + type + "</p>\n";
            break;
      }
      return ret;
   }

   //--------------------------
   // Show Storage
   //--------------------------
   void showStorage() {

      LogEntry.add(202, "      " + showAddress() + " " + toString());

      // Check for thresholds
      if(thresholds == null) return;

      Collection c = thresholds.keySet();
      if(c == null) return;

      // Keys are sorted so thresholds are listed in ascending index order, not in hash order.
      Integer irray[] = (Integer [])c.toArray(new Integer[c.size()]);
      Arrays.sort(irray);

      for(int k = 0; k < irray.length; k++) {

         CiscoSensorThreshold ccs = 
            (CiscoSensorThreshold)thresholds.get(irray[k]);
         LogEntry.add(logBaseCode + 202, "        " + ccs.showAddress() +
            " " + ccs);
      }
   }

   //--------------------------
   // Store a Value
   //--------------------------
   boolean store(int oId[], String value, int suffix[]) {
   
      // Matches the object id against the sequence columns; a negative result means the id is not
      // one of them.
      int field = MibObj.identify(oId, sequence, suffix);
      if(field < 0) {

         if(Config.debug(64)) {

            LogEntry.add(logBaseCode + 433, "Invalid Object: " + SnmpMon.pathToString(oId));
         }
         return false;
      }
      dBFields[field].set(value);
      // Marks the sensor as seen in this scan.
      scanned = true;

      // Returns true for each recognised column except the one stored by the last sequence entry
      // (UPDATERATE), which returns false.
      return !(field == sequence[sequence.length - 1].getFieldId());
   }

   //--------------------------
   // Store a Value for a Threshold
   //--------------------------
   boolean storeThreshold(int oId[], String value, int suffix[]) {
   
      if(thresholds == null) thresholds = new HashMap(2);
   
      // decode threshold index
      int index = suffix[1];
   
      CiscoSensorThreshold ctp = 
         (CiscoSensorThreshold)thresholds.get(new Integer(index));
      if(ctp == null) {
   
         // Don't have one, add it
         ctp = new CiscoSensorThreshold(index, this);
         thresholds.put(new Integer(index), ctp);
      }
   
      return ctp.store(oId, value, suffix);
   }
      
   //--------------------------
   // To String
   //--------------------------
   public String toString() {

      StringBuffer sb = new StringBuffer();
      sb.append("Cisco Sensor [");
      // Shows only the sensor index, for example "Cisco Sensor [4]".
      sb.append(dBFields[INDEX]);
      sb.append(']');

      return sb.toString();
   }
}
