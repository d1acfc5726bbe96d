package hds.hitrack.dfmon;

/**
 * Device display page for McData IPS devices.
 * Writes the voltage, power supply, card, fan and port tables.
 */
final class CGI_McdNishanDisplay extends CGI_FibreDisplay {
  // -----------------------------------------------------------------------------------------------
  // Constants:

  private static final int TIMEOUT_MILLIS = 90000;
  
   // -----------------------------------------------------------------------------------------------
   // Constructors:

  /**
   * Constructor to run without a device object yet.
   * @param	service		The parent HTTP server thread control object.
   */
  CGI_McdNishanDisplay( HTTPService service) {
    super( service, 576 );
    headerText = "McData IPS Display";
  }

  /**
   * Constructor used with an initialised device object.
   * @param	out		Reference the stream to write the data to.
   * @param	dev		Reference to the Device object for which the data 
   * 					is to be written.
   */
  CGI_McdNishanDisplay( StringBuffer out, DeviceFibre dev ) {
    super( out,dev,576 );
    headerText = "McData IPS Display";
  }

 /**
   * Write the voltage, power supply, card, fan and port tables. 
   */
  protected void deviceSpecificTables()
  {
      writeVoltageTable();
      writePsTable();
      writeCardTable();
      writeFanTable();
      writePortTable();
  }
  
  private void writeCardTable() {
    subObjectTable( "Card (Slot) Table", new int[] {
        0, 2, 3, 4, 5, 6 }, 3, true );
    }

  private void writeFanTable() {
     subObjectTable( "Fan Table", new int[] { 0, 2, 3, 4 }, 1, true );
  }
  
  private void writePortTable() {
    subObjectTable( "Port Table", new int[] {
        0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
      }, 4, true );
  }

    private void writePsTable() {
        subObjectTable("PS Table", new int[]{0, 2, 3}, 2, true);
    }


  private void writeVoltageTable() {
    subObjectTable( "Voltage Table", new int[] { 2, 3, 4, 5, 6 }, 0, true );
  }
}
