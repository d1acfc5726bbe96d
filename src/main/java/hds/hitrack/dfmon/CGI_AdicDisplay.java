package hds.hitrack.dfmon;

//-----------------------------------------------------------------------------

/**
* CGI_AdicDisplay - Displays a Fibre ADIC Device (Tape Library)
*/
               
final class CGI_AdicDisplay extends CGI_FibreDisplay {
   
   CGI_AdicDisplay(HTTPService s) {
      super(s,96);
      headerText = "ADIC Tape Library Display";
   }

   CGI_AdicDisplay(StringBuffer output, DeviceFibre devFibre) {
      super(output, devFibre,96);
      headerText = "ADIC Tape Library Display";
   }

   protected void deviceSpecificTables() {
      addDriveTable();
      addPartitionTable();
   }

   private void addDriveTable() {
      subObjectTable("Drive Table",
         new int[] { 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15},
         AdicSys.DRIVE, true);
   }

   private void addPartitionTable() {
      subObjectTable("Partition Table",
         new int[] { 1,2,3,4,5,6,7,8,9,10,11},
         AdicSys.PARTITION, true);
   }

}
