/*
 * Specialises the fibre device display for model code 112, which both constructors pass to the
 * base class. One constructor serves an HTTP request; the other writes into a given buffer for a
 * given device.
 */
package hds.hitrack.dfmon;

//-----------------------------------------------------------------------------

/**
* CGI_ArchivasDisplay - Displays a Fibre Archivas / HCAP Device
*/
               
final class CGI_ArchivasDisplay extends CGI_FibreDisplay {
   
   private static final int TIMEOUT_MS = 90000;

   
   CGI_ArchivasDisplay(HTTPService s) {
      super(s,112);
      headerText = "HCAP (Archivas) Display";
   }

   CGI_ArchivasDisplay(StringBuffer output, DeviceFibre devFibre) {
      super(output, devFibre,112);
      headerText = "HCAP (Archivas) Display";
   }

   /**
    * Supplies this model's tables in order: the node table, then the storage table.
    */
   protected void deviceSpecificTables() {
      addNodeTable();
      addStorageTable();
   }

   private void addNodeTable() {
      subObjectTable("Node Table",
         new int[] { 1,2,3,4,5,6,7},
         0, true);
   }

   private void addStorageTable() {
      subObjectTable("Storage Table",
         new int[] { 1,2,3,4,5,6,7,8,9,10,11},
         1, true);
   }

}
