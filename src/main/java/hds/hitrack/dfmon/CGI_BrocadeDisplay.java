/*
 * Specialises the fibre device display for model code 16, which both constructors pass to the base
 * class. One constructor serves an HTTP request; the other writes into a given buffer for a given
 * device.
 */
package hds.hitrack.dfmon;

//-----------------------------------------------------------------------------

/**
* CGI_BrocadeDisplay - Displays a Fibre Brocade Device (Switch)
*/
               
final class CGI_BrocadeDisplay extends CGI_FibreDisplay {
   
   private static final int TIMEOUT_MS = 90000;

   
   CGI_BrocadeDisplay(HTTPService s) {
      super(s,16);
      headerText = "Brocade Device Display";
   }

   CGI_BrocadeDisplay(StringBuffer output, DeviceFibre devFibre) {
      super(output, devFibre,16);
      headerText = "Brocade Device Display";
   }

   /**
    * Supplies this model's tables in order: the sensor table, then the port table.
    */
   protected void deviceSpecificTables() {
      addSensorTable();
      addPortTable();
   }

   private void addSensorTable() {
      subObjectTable("Sensor Table",
         new int[] { 1,2,3,4,5},
         0, true);
   }

   private void addPortTable() {
      subObjectTable("Port Table",
         new int[] { 9,3,4,5,6,7,8},
         1, true);
   }

}
