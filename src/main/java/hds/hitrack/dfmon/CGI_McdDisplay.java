package hds.hitrack.dfmon;

/**
 * Device display page for McData fibre switches.
 * Writes the FRU table and either the B/H port tables or the generic port table,
 * depending on the system layout.
 */
final class CGI_McdDisplay extends CGI_FibreDisplay {
  // -----------------------------------------------------------------------------------------------
  // Constants:
  private static final int[] hPortFields = {13, 7, 4, 5, 6, 9 };

  /**
   * Entries 9 to 12 in these arrays are not read through getFieldView; writeBHPortTables maps them
   * to fixed titles and yes/no flag columns.
   */
  private static final int[] bPortFields = {13, 7, 4, 5, 6, 10, 11, 12  };
  // -----------------------------------------------------------------------------------------------
  // Member Data:

  private Ef6000Sys ef6000Sys;
  private int layoutType;
  
   // -----------------------------------------------------------------------------------------------
   // Constructors:

  /**
   * Constructor to run without a device object yet.
   * @param	service		The parent HTTP server thread control object.
   */
  CGI_McdDisplay( HTTPService service) {
    super( service, 64 );
    loadDataRecord();
  }

  /**
   * Constructor used with an initialised device object.
   * @param	out		Reference the stream to write the data to.
   * @param	dev		Reference to the Device object for which the data 
   * 					is to be written.
   */
  CGI_McdDisplay( StringBuffer out, DeviceFibre dev ) {
    super( out,dev,64 );
    loadDataRecord();
  }

  private void loadDataRecord() {
    if( device != null ) ef6000Sys = (Ef6000Sys) device.getDataRecord();
    headerText = "McData Device Display";
    // Without a device or data record, layoutType stays 0, so the full FRU table and the generic
    // port table are written.
    if( ef6000Sys != null ) layoutType = ef6000Sys.fieldNum( 10 );
  }

 /**
   * Write the fru and port tables.
   */
  protected void deviceSpecificTables()
  {
    writeFruTable();
    // Layout 3 gets the separate B/H port tables and the shorter FRU field list; every other value
    // takes the generic path.
    if( layoutType == 3 ) writeBHPortTables();
    else {
      writePortTable();
    }
  }

 /**
  * Write the separate B port and H port tables.
  */
  private void writeBHPortTables() {
    Es1000Port port = null;
    int[] fields = null;
    int index = 0;
    for(int i=0;i<2;i++) {
      boolean first = false;
      Integer[] keys = ef6000Sys.getSet( 2, true);
      fields = ( i==1 ) ? hPortFields : bPortFields;
      String[] titles = new String[fields.length];
      for(int j=0;j<keys.length;j++) {
    	port = (Es1000Port) ef6000Sys.getSub( 2, keys[j] );
	if( !((i==1 && port.isHport()) || (i==0 && port.isBport())) ) {
    	  // Titles and the table start are written only once, on the first port that passes the
    	  // filter; other titles come from that port's field views.
    	  if( first == false ) {
    	    first = true;
    	    for( int k=0; k<titles.length; k++ ) {
    	      switch( fields[k] ) {
    	        case 9: titles[k] = "Blocked?"; break;
    	        case 10: titles[k] = "Bypassed?"; break;
    	        case 11: titles[k] = "Validation?"; break;
    	        case 12: titles[k] = "LIP On Insertion?"; break;
    	        default:
    	          FieldView field = port.getFieldView( fields[k] );
    	          titles[k] = field.name;
		}
    	      }
    	    if( i == 1 ) {
    		    tableStart( "B Port Table", titles );
    	    } else {
    		    tableStart( "H Port Table", titles );
    		  }
    	  }
    	  for( int k=0; k<fields.length; k++ ) {
    	    index = fields[k];
    	    // Cleared before each cell so a colour set earlier does not carry into this cell.
    	    color = 0;
    	    switch( index ) {
    		  case 9: cellOut( (port.isBlocked()) ? "BLOCKED" : "no" ); break;
    		  case 10: cellOut( (port.isBypassed()) ? "BYPASSED" : "no" ); break;
    		  case 11: cellOut( (port.isValidation()) ? "VALIDATION" : "no" ); break;
    		  case 12: cellOut( (port.isLipOnInsertion()) ? "yes" : "no" ); break;
    		  default:
    		    FieldView field = port.getFieldView( index );
    		    cellOut( field.value );
    	    }
    	  }
    	  out( "</tr>" );
        }
    	}
    	out( "</table></p>\n" );
    	}
    }
  /**
   * write out the fru table.
   * Use generic Object table method.
   */
  private void writeFruTable() {
    final int []fullFruTable =  { 2, 3, 4, 5, 6 };

    final int []mdsFruTable =  { 2, 3, 4 };

    int[] fields = null;
    // Layout 3 shows only FRU fields 2 to 4.
    if( layoutType == 3 ) {
      fields = mdsFruTable;
    } else {
      fields = fullFruTable;
    }
    subObjectTable( "FRU (Field Replaceable Unit) Table", fields, 0, true );
  }

  /**
   * Create the port table via generic object table methods.
   */
  private void writePortTable()
  {
    final int[] fields = { 10, 2, 3, 4, 5, 6, 7, 8, 9 };
    subObjectTable( "Port Table", fields, 1, true );
  }
}
