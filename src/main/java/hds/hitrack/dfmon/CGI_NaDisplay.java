package hds.hitrack.dfmon;

/**
 * Device display page for NetApp devices.
 * Writes the product, miscellaneous, clustered failover, environment and
 * auto support status tables.
 */
final class CGI_NaDisplay extends CGI_FibreDisplay
{
  // -----------------------------------------------------------------------------------------------
  // Constants:
  private static final int TIMEOUT_MILLIS = 90000;

  // -----------------------------------------------------------------------------------------------
  // Constructors:
  /**
   * Constructor to run without a device object yet.
   * @param	service		The parent HTTP server thread control object.
   */
  CGI_NaDisplay( HTTPService service )
  {
    super( service, 80 );
    headerText = "NetApp Device Display";
    defaultSystemTable = false;
  }

  /**
   * Constructor used with an initialised device object.
   * @param	out		Reference the stream to write the data to.
   * @param	dev		Reference to the Device object for which the data 
   * 					is to be written.
   */
  CGI_NaDisplay( StringBuffer out, DeviceFibre dev )
  {
    super( out, dev, 80 );
    headerText = "NetApp Device Display";
    defaultSystemTable = false;
  }

  // -----------------------------------------------------------------------------------------------
  // Private table writers:
  private void writeAutoSupportTable()
  {
    writeStatusTable( "Auto Support", new String[]
        {
          "Status", "Detail", "Successful Count", "Failed Count"
        }, new int[]
        {
          1, 3, 2, 0
        } );
  }

  /**
   * Write out the clustered failover status table.
   * If the config value equals one then only the config field is written out.
   */
  private void writeClusteredFailoverTable()
  {
    String[] titles = new String[]
    {
      "Setting", "State", "Cannot Takeover?", "Partner Status", "Partner Name", "Partner Sys ID.", "Interconnect Status", "Last Update"
    };
    int[] fields = new int[]
    {
      5, 7, 6, 22, 23, 24, 4, 17
    };
    int[] onlyConfig = new int[]
    {
      5
    };
    if( sys.fieldNum( 5 ) == 1 )
    { // write the config field only.
      writeStatusTable( "Clustered Failover", titles, onlyConfig );
    } else
    { // we have a clustered status we can read:
      writeStatusTable( "Clustered Failover", titles, fields );
    }
  }

  /**
   * Write the NetApp specific status tables.
   */
  protected void deviceSpecificTables()
  {
    writeProductTable();
    writeMiscellaneousTable();
    writeClusteredFailoverTable();
    writeEnvironmentTable();
    writeAutoSupportTable();
  }

  private void writeEnvironmentTable()
  {
    writeStatusTable( "Environment", new String[]
        {
          "Over Temperature?", "Failed Fans Count", "Failed Fans Detail", "Failed Power Supply Count", "Failed Power Supply Detail"
        }, new int[]
        {
          21, 11, 13, 12, 25
        } );
  }

  private void writeMiscellaneousTable()
  {
    writeStatusTable( "Miscellaneous", new String[]
        {
          "Global Status", "Global Detail", "NVRAM Status"
        }, new int[]
        {
          15, 16, 20
        } );
  }

  private void writeStatusTable( String title, String[] names, int[] fields )
  {
    tableStart( title, new String[]
        {
          "Field Name", "Value"
        } );
    FieldView fieldView;
    for( int i = 0; i < fields.length; i++ )
    {
      out( "<tr><td>" + names[i] + "</td>" );
      fieldView = sys.getFieldView( fields[i] );
      this.color = fieldView.color;
      cellOut( fieldView.value );
      out( "</tr>" );
    }
    out( "</table></p>\n" );
  }

  /**
   * Write out the products fields
   */
  private void writeProductTable()
  {
    writeStatusTable( "Product", new String[]
        {
          "Version", "System ID.", "Vendor", "Model", "Firmware"
        }, new int[]
        {
          29, 26, 28, 19, 14
        } );
  }
}
