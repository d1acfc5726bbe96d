package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An threshold for a Cisco Sensor Object.
 */
final class CiscoSensorThreshold extends FibreSubObject {


   //----------------------------
   // Class Constants
   //----------------------------

   /**
    * The Log Entry Base Code
    */
   private static final int logBaseCode = 27000;

   /** Less than */
   static final int relation_lessThan = 1;
   /** Less or equal */
   static final int relation_lessEqual = 2;
   /** Greater than */
   static final int relation_GreaterThan = 3;
   /** Greater or equal */
   static final int relation_GreaterEqual = 4;
   /** Equal To */
   static final int relation_EqualTo = 5;
   /** Not Equal To  */
   static final int relation_NotEqualTo = 6;

   /** Other severity */
   static final int thresholdSeverityOther = 0x01;
   /** Minor severity */
   static final int thresholdSeverityMinor = 0x0A;
   /** Major severity */
   static final int thresholdSeverityMajor = 0x14;

   static final int FLAG_MYNOTIFY = 1; // User has specified notification
   
   // Database record field numbers
   static final int SEVERITY = 0;
   static final int RELATION = 1;
   static final int EVAL = 2;
   static final int NOTIFY = 3;
   static final int INDEX = 4;
   static final int VALUE = 5;
   static final int FLAGS = 6;
   static final int SENSORREF = 7;
   static final int FIELD_COUNT = 8;
   
   private static final short reportFieldOrder[] = {
      INDEX, VALUE, SEVERITY, RELATION, EVAL, NOTIFY };

   private static final String relationSymbols[] = {
      "-", "< ", "<=", "> ", ">=", "= ", "!="};
      
   //--------------------------
   // MIB Tree
   //--------------------------

   // These are relative to thresholds
   static final MibObj table = new MibObj(CiscoMdsSensor.thresholdsTable, 1);
   static final MibObj entry = new MibTree(table, 1);

   // Must be in numerical order. The sequence number of this is the 
   // number of the field to which the store is directed.
   static final MibObj sequence[] = {
      new MibStore(entry, 2, SEVERITY, 2),
      new MibStore(entry, 3, RELATION, 2),
      new MibStore(entry, 4, VALUE, 2),
      new MibStore(entry, 5, EVAL, 2),
      new MibStore(entry, 6, NOTIFY, 2)
   };
 
   /** The Sensor we are associated with*/
   private CiscoMdsSensor sensor;

   //----------------------------
   // Constructors
   //----------------------------
   /**
    * Create a new Cisco MDS Sensor Threshold element.
    */
   CiscoSensorThreshold(int index, CiscoMdsSensor sensor) {

      super('T');
      initFields();
      this.sensor = sensor;

      // Insert the fields
      ((FieldInt)dBFields[INDEX]).set(index);

      ((FieldLong)dBFields[SENSORREF]).set(this.sensor.getStartAddress());

      // Store in the dataStore
      synchronized(DataStore.lock) {

         startAddress = DataStore.findSpace(type);
         DataStore.writeRecord(this);
      }
   }

   /**
    * Create a new CiscoSensorThreshold element.
    * @param file The RandomAccessFile object for the data store.
    */
   CiscoSensorThreshold(RandomAccessFile file) throws IOException {

      super('T');
      initFields();

      // Read in the fields for this entry
      FieldType.readFields(dBFields, file);
   }

   //--------------------------
   // Init DB Fields
   //--------------------------
   private void initFields() {

      this.dBFields = new FieldType[FIELD_COUNT];

      dBFields[SEVERITY] = new FieldByte("Severity");
      dBFields[RELATION] = new FieldEnum("Relation", relationSymbols);
      dBFields[EVAL] = new FieldEnum("Eval", SnmpMon.enumTruthValue);
      dBFields[NOTIFY] = new FieldEnum("Notify", SnmpMon.enumTruthValue);
      dBFields[INDEX] = new FieldInt("EntityMIB Index");
      dBFields[VALUE] = new FieldInt("Value");
      dBFields[FLAGS] = new FieldInt("Flags");
      dBFields[SENSORREF] = new FieldLong("Sensor Address");
   }

   //--------------------------
   // Compare a Value
   //--------------------------
   boolean compare(int value) {

      int test = (int)dBFields[VALUE].toNumber();
      switch((int)dBFields[RELATION].toNumber()) {

         case 1:
            return value < test;

         case 2:
            return value <= test;

         case 3:
            return value > test;

         case 4:
            return value >= test;

         case 5:
            return value == test;

         case 6:
            return value != test;
      }

      return false;
   }
   //--------------------------
   // Delete
   // Remove the sub-tree below this point
   //--------------------------
   void delete() {

      // No sub-tree
      deleteDirect();

      // Remove from parent
      if(sensor != null) sensor.deleteThreshold(this);
   }
   //--------------------------
   // Get Display Fields
   //--------------------------
   String field(int field) {

      if(field == 0) {

         int type = (int)dBFields[0].toNumber();
         if(type >= thresholdSeverityMajor) return "Major";
         if(type >= thresholdSeverityMinor) return "Minor";
         return "Other";
      }
      else return super.field(field);
   }

   //--------------------------
   // hookUp
   // Must be hooked up after sensors have been read
   //--------------------------
   void hookUp() {

      // Get the parent object matching the address
      sensor = (CiscoMdsSensor)DataStore.getSpecific(dBFields[SENSORREF].toNumber());
      if(sensor != null) sensor.setThreshold(this);
   }

   //--------------------------
   // Generate a report line
   //--------------------------
   byte[] report() {

      return FieldType.reportLine("CSTA", dBFields, reportFieldOrder);
   }
   
   //--------------------------
   // Show the Storage Layout
   //--------------------------
   static String showLayout(int type) 
   {
      CiscoSensorThreshold gtp = null;
      try {
         gtp = new CiscoSensorThreshold(null);
      }
      catch(Exception e) {}
      if(gtp == null) return "<p>No CiscoSensorThreshold object!</p>\n";

      String ret = null;
      switch(type) {

         case 0:
            ret = FieldType.layoutDataStore(gtp.dBFields, gtp.storeType(), "Cisco Sensor Threshold");
            break;

         case 1:
            ret = FieldType.layoutReport(gtp.dBFields, reportFieldOrder, "CSTA", "Cisco Sensor Threshold");
            break;

         default:
            ret = "<p>Bad Type: " + type + "</p>\n";
            break;
      }
      return ret;
   }
   //--------------------------
   // Store a Value
   //--------------------------
   boolean store(int oId[], String value, int suffix[]) {
   
      int field = MibObj.identify(oId, sequence, suffix);
      if(field < 0) {
   
         if(Config.debug(64)) {
   
            LogEntry.add(logBaseCode + 434, "Invalid Object: " + SnmpMon.pathToString(oId));
         }
         return false;
      }
   
      dBFields[field].set(value);
      scanned = true;
   
      return !(field == sequence[sequence.length - 1].getFieldId());
   }

   //--------------------------
   // To String
   //--------------------------
   public String toString() {

      StringBuffer sb = new StringBuffer();

      sb.append("Threshold [");
      sb.append(dBFields[INDEX]);
      sb.append("] ");
      sb.append(field(0));

      return sb.toString();
   }
}
