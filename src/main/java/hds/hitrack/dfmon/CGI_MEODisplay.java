/*
 * Renders the device-specific part of a McData E/OSn switch page as HTML tables, reading from the
 * McdEosSys held in the inherited sys field. deviceSpecificTables casts sys into eosSys once and
 * then writes the board, temperature, FRU and port tables in that order. Every private writer
 * reads eosSys, so each relies on that cast having run first. Each writer asks eosSys for the keys
 * of one sub-object group (0 temperature, 1 FRU, 2 board, 3 port) and writes one row per object
 * through the inherited tableStart, out and cellOut helpers. It sets the shared color field just
 * before each cellOut call.
 */
package hds.hitrack.dfmon;

import java.util.Vector;

/**
 * Device display page for McData E/OSn fibre switches.
 * Writes the board, temperature sensor, FRU and port tables.
 */
final class CGI_MEODisplay extends CGI_FibreDisplay {
  // -----------------------------------------------------------------------------------------------
  // Constants:

  private static final int TIMEOUT_MILLIS = 90000;

  // -----------------------------------------------------------------------------------------------
  // Member Data:

  private McdEosSys eosSys;
  
   // -----------------------------------------------------------------------------------------------
   // Constructors:

  /**
   * Constructor to run without a device object yet.
   * Sets the cgi header text for this page.
   * @param	service		The parent HTTP server thread control object.
   */
  CGI_MEODisplay( HTTPService service) {
    super( service, 320 );
    headerText = "McData E/OSn Device Display";
  }

  /**
   * Constructor used with an initialised device object.
   * @param	out		Reference the stream to write the data to.
   * @param	dev		Reference to the Device object for which the data 
   * 					is to be written.
   */
  CGI_MEODisplay( StringBuffer out, DeviceFibre dev ) {
    super( out,dev,320 );
    headerText = "McData E/OSn Device Display";
  }

 /**
   * Write the board, temperature, fru and port tables. 
   */
  protected void deviceSpecificTables()
  {
      // The cast fixes the type of every sub-object fetched later, so sys must hold an McdEosSys
      // whenever this page is used.
      eosSys = (McdEosSys) sys;
      writeBoardTable();
      writeTemperatureTable();
      writeFruTable();
      writePortTable();
  }

  private void writeBoardTable() {
    tableStart( "Board Table", new String[] {
      "Index","FRU Code", "FRU Position", "Description","Oper. Status",
      "Hw Version", "Sw Version", "PROM Version", "Config Changed", "Role", 
      "Information"  });
    
    // The board objects come from group 2 of the system, looked up in the order of the returned
    // key array.
    Integer[] keys = eosSys.getSet( 2, true);
    for(int i=0;i<keys.length;i++) {
    	McdEosBoard board = (McdEosBoard) eosSys.getSub( 2, keys[i] );
    	// A missing board ends the whole table, not just that row, so any keys after it are not
    	// shown.
    	if( board == null ) break;
    	out( "<tr>" );
    	for( int j=0; j<12; j++ ) {
    	        // Skipping field 1 and mapping column 3 to field 12 gives 11 cells per row (fields
    	        // 0, 2, 12, 4 to 11), one for each of the 11 headings.
    	        if( j==1 ) continue;
    		FieldView fieldView = board.getFieldView( (j==3) ? 12 : j );
    		this.color = fieldView.color;
		cellOut( fieldView.value );
    	}
    	out( "</tr>" );
    }
    out( "</table></p>\n" );
  }

  private void writeFruTable() {
    tableStart( "FRU Table", new String[] {
      "Index","Status", "Part Number", "Serial Number", "Power On Hours",
      "Test Date", "Error Code", "OEM Part Number"  });
    
    Integer[] keys = eosSys.getSet( 1, true);
    for(int i=0;i<keys.length;i++)
    {
    	McdEosFru fru = (McdEosFru) eosSys.getSub( 1, keys[i] );
    	if( fru == null ) break;
    	out( "<tr>" );
    	// Looping over fields 0 to 8 and skipping field 1 gives 8 cells, matching the 8 headings.
    	for( int j=0; j<9; j++ ) {
    	        if( j==1 ) continue;
    	        FieldView fieldView = fru.getFieldView( j );
    		color = fieldView.color;
    	        String value = fieldView.value;
    	        // The index cell keeps the color of field 0 but shows the decoded FRU type and a
    	        // zero-based index, so getIndex 3 is shown as "type [2]".
    	        if( j==0) {
    	           value = new StringBuffer().append( fru.decodeType() )
    				  .append(" [").append(fru.getIndex()-1).append(']').toString();
    		}
    		cellOut( value );
    	}
    	out( "</tr>" );
    }
    out( "</table></p>\n" );
  }

  protected String getCommand() {
    return "McData E/OSn Device Display";
  }

  private void writePortTable() {
    
    // Write the name and description table:
    tableStart( "Port Table", new String[] {
      "Index","Type","Status", "Connector", "Distance",
      "Xceiver Bits", "Media", "Speed Cap.", "Reason Code"});
    
    Integer[] keys = eosSys.getSet( 3, true);
    for(int i=0;i<keys.length;i++) {
    	McdEosPort port = (McdEosPort) eosSys.getSub( 3, keys[i] );
    	if( port == null ) break;
    	out( "<tr>" );
    	// Fields 0 to 9 without field 1 give the 9 cells for the 9 port headings.
    	for( int j=0; j<10; j++ ) {
    	  if( j==1 ) continue;
    	  // The index column always uses color 4 and shows fieldNum(0) minus one, so port number 1
    	  // appears as 0.
    	  if( j==0 ) {
    	    color = 4;
    	    cellOut( String.valueOf( port.fieldNum(j) - 1 ) );
	  } else {
    	    FieldView fieldView = port.getFieldView( j );
    	    color = fieldView.color;
	    cellOut( fieldView.value );
    	  }
    	}
    	out( "</tr>" );
    }
    out( "</table></p>\n" );
  }
  
  private void writeTemperatureTable() {
    Vector v = new Vector( 12 );
    
    // Populate the different bodies, find the max slot no. etc:
    int maxSlot = 0;
    // Each temperature key packs a slot number in its low 10 bits and a sensor type in the bits
    // above. For example, type 2 at slot 5 is (2<<10)+5 = 2053.
    Integer[] keys = eosSys.getSet( 0, true);
    int lastType = -1;
    for( int j=0; j<keys.length; j++ ) {
      int key = keys[j].intValue();
      // maxSlot becomes the highest slot seen and later sets how many data rows are written.
      if( (key&0x3ff) > maxSlot ) maxSlot = key&0x3ff;
      int type = key >> 10;
      // A value is added only when it differs from the previous key's type, so repeated types that
      // are not adjacent would be added again.
      if( type != lastType ) {
        lastType = type;
        v.add( new Integer( type ) );
      }
    }
    v.trimToSize();
    
    // Now make the headings:
    int count = 0;
    int slot = 0;
    int type = 0;
    int colType = 0;
    StringBuffer sb = new StringBuffer();
    StringBuffer tb = new StringBuffer();
    sb.append( "<tr> <th colspan=\"2\"><br></th>" );
    tb.append( "<tr> <th>Index</th> <th>Info.</th>" );
    int key;
    for( int j=0; j<v.size(); j++ ) {
      key = ((Integer) v.elementAt( j )).intValue();
      type = key>>10;
      slot = key&0x3ff;
      // Adjacent equal values are counted as one run; when the run ends, it is written as a plain
      // heading cell if it has one column or as a colSpan cell if it has more.
      if( type != colType ) {
        switch( count ) {
          case 0:
          break;
          
          case 1:
              sb.append( new StringBuffer().append(" <th> Type-").append( colType ).append("</th>").toString() );
          break;
          
          default:
              sb.append( new StringBuffer().append(" <th colSpan=").append(count).append("> Type-").append(colType).append("</th>").toString() );
        }
        colType = type;
        count = 1;
      } else {
        count++;
      }
      tb.append( new StringBuffer().append( " <th>Slot-").append(slot).append("</th>").toString() );
    }
    // The loop only writes a run when the next one starts, so this switch writes the last run.
    switch( count ) {
      case 0:
        break;
        
      case 1:
          sb.append( new StringBuffer().append(" <th> Type-").append(colType).append("</th>").toString());
        break;
        
      default:
          sb.append( new StringBuffer().append(" <th colSpan=").append(count).append("> Type-").append(colType).append("</th>").toString() );
    }
    out( "<p><table border><caption><strong>Temperature Sensors</strong></caption>" );
    out( sb.toString() );
    out( tb.toString() );
    
    boolean rowPrinted = false;
    McdEosBoardTemp temp = null;
    // Rows cover slots 1 to maxSlot, and each row has one cell per entry in v.
    for(int i=1;i<=maxSlot;i++) {
      rowPrinted = false;
      for( int j=0; j<v.size(); j++ ) {
        // The key is rebuilt with the same packing as above: the type shifted left by 10 plus the
        // slot number.
        key = ((Integer) v.elementAt( j )).intValue() << 10;
        key += i;
        temp = (McdEosBoardTemp) eosSys.getSub( 0, new Integer(key) );
        // If a type has no sensor in this slot, the rest of the types in that row are skipped.
        if( temp == null ) break;
	// The first sensor found in a slot starts the row and writes the slot number and that sensor's
	// field 4, so these two cells appear once per row.
	if( !rowPrinted ) {
          rowPrinted = true;
          this.color = 4;
    	  out( "<tr>" );
          cellOut( Integer.toString( i ) );
          FieldView field = temp.getFieldView( 4 );
          color = field.color;
	  cellOut( field.value );
	}
	String mod = "";
	FieldView field = temp.getFieldView( 2 );
	this.color = field.color;
	// A field-2 color other than 1 puts field 2's value in brackets before the field-3 reading,
	// for example "(value) reading", in the color of field 2.
	if( this.color != 1 )
	  mod = new StringBuffer().append('(').append(field.value).append(") ").toString();
	field = temp.getFieldView( 3 );
	cellOut( new StringBuffer().append(mod).append(field.value).toString() );
    	
      }
      out( "</tr>" );
    }
    out( "</table></p>\n" );
  }
}
