package hds.hitrack.dfmon;

/* HiTrack DF800 Display subclass
 * Produces the device detail page for DF800 devices.
 */
final class CGI_DF800display extends CGI_DevDetail {

  CGI_DF800display (HTTPService svr) {
    super (svr);
  }  // End of CGI_DF800display() constructor

  CGI_DF800display( StringBuffer b, Device d ) {
    super( b, d );
  }

  /*
   * Display battery status table
   */
  private void batteryStatusTable2() {
    // Headers for SimpleLayout object
    String headers1[] = { null, "Charge Circuit", "Interface", "Initial Charging"
                        , "Assist Charging", "Mounted", "Voltage" };
    String headers2[] = { null, "Battery #0", "Battery #1", "Battery #2"
                    , "Battery #3", "Ext. Battery #0", "Ext. Battery #1" };
    String data3[] = { "Not Charging", "Charging" };
    component = 2;  // Battery status component
    metrics = pc33.getComponentMetrics( component );
    standardTable( "Battery Status", headers2, headers1, data3 );
  }  // End of batteryStatusTable2()

  /*
   * Display the BK Table.
   */
  protected void bkTable() {
    String headings1[] = { null, "Status" };  // headings vertical
    String headings2[] = { null, "BK 0", "BK 1", "BK-Less" };	// headings horizontal
    component = 11;  // BK component
    metrics = pc33.getComponentMetrics( component );
    standardTable( "BK", headings2, headings1 );
  }  // End of bkTable()

  /**
    Write 'DeviceType' as an HTML Comment string. Use data fetched from PC 33
  DF800M	"DF800M"
  DF800H	"DF800H"
  DF800S	"DF800S"
  DF800SA	"DF800SA"
  DF800HX	"DF800HX"
       */
  private void writeDeviceType() {
    out( "\n\r<!-- DeviceType = " );
    switch( pc33.getData()[3] ) {
      case 0: out( "DF800M" ); break;
      case 1: out( "DF800H" ); break;
      case 2: out( "DF800S" ); break;
      case 4: out( "DF800SA" ); break;
      case 0x10: out( "DF800HX" ); break;
      default: out( "Unknown (0x" + Util.fmtHexValue( pc33.getData()[3], 2 ) + ')');
    }
    out( "  -->\n\r" );
  }  // End of writeDeviceType()

  /**
   *  Write 'Frame Unit Status' Table in an HTML formatted HTTP response.
   */
  private void  frameUnitStatusTable() {
    final int TABLE_WIDTH = 15;
    final int physicalComponents[] = { 4, 5, 8 };  // Power, Fan & Enclosure components
    ByteRecord driveStatusRec = pc33.getPageCodePointer( 48 );
    byte driveStatusData[]  = (driveStatusRec == null)?  null: driveStatusRec.getData() ;

    // Get dimensions/location of 'Frame Unit Status' table components
    Metrics hduMetrics                = pc33.getComponentMetrics( 7 );
    Metrics flbaMetrics               = pc33.getComponentMetrics( 4 );
    Metrics fanMetrics                = pc33.getComponentMetrics( 5 );
    Metrics encloseMetrics            = pc33.getComponentMetrics( 8 );
    // Is DKC dual row ?
    boolean hasDualDKC = hduMetrics.col > 15;
    // Extra fan units on a dual DKC ?
    boolean extCache   = hasDualDKC  &&  fanMetrics.col > 2;
    // Extra fan units on a single DKC ?
    boolean hiCap      = !hasDualDKC  &&  fanMetrics.col > 2;
    // Only keep the extra fan units if either of them reports the 0x20 bit
    if (hiCap  &&  (pc33.getComponent( 5, 1, 3 ) & 0x20) == 0  &&  (pc33.getComponent( 5, 1, 4 ) & 0x20) == 0)
    	hiCap = false;
    /* Measurements of component matrix */
    int numFLBArows   = 0;  // Max # rows in 'Frame Unit Status' Table
    if (hduMetrics.row > numFLBArows)  numFLBArows = hduMetrics.row;
    if (flbaMetrics.row > numFLBArows) numFLBArows = flbaMetrics.row;
    if (fanMetrics.row > numFLBArows)  numFLBArows = fanMetrics.row;
    if (encloseMetrics.row > numFLBArows)  numFLBArows = encloseMetrics.row;

    out( "<p><table border><caption><strong>Frame Unit Status</strong></caption>\r\n" );
    String fanDetailTitles[] = { "Power", "Fan", "Enclosure" }; // one heading per col header for power, fan & enclosure units
    out( "<tr><td rowspan=" + (hasDualDKC?3:2) + " colspan=1></td>" );
    // Write-out each table column heading
    out( "<th colspan=" + TABLE_WIDTH + ">HDU</th>");
    for( int col=0; col < fanDetailTitles.length; col++ ) {
        if( (fanDetailTitles[ col ].equals("Fan")) && hiCap )
        	out( "<th colspan=4>" );  // One column heading for 4 fan units
        else
          out( "<th colspan=2>" );
        out( fanDetailTitles[col] + "</th>");
    }
    out( "</tr>\r\n" );
    out( "<tr>" );
    for( int col=0; col < TABLE_WIDTH; col++ )
      out( "<th>" + col + "</th>");
    for( int encloseIndex=0; encloseIndex < fanDetailTitles.length; encloseIndex++ ) {
        int cols = 2;  // default
        if( (fanDetailTitles[encloseIndex].equals("Fan"))  && hiCap )
          cols = 4;  // has more fan units
        for( int fu=0; fu < cols; fu++ ) {
        	if( (fanDetailTitles[encloseIndex].equals("Fan")  &&  extCache)  ||  !hasDualDKC )
        		out( "<th>" );
        	else
        		out( "<th rowspan=2>" );  // 2 rows of column headers represent this cell
        	out( "" + fu + "</th>" );
        }
    }  // End of for thru Power, Fan & Enclosure units.
    out ("</tr>\r\n" );
    // 2nd column header row might contain HDU numbers for dual DKCs or just Fan unit numbers
    if (hasDualDKC) {
      out( "<tr>" );
      for( int col=0; col < TABLE_WIDTH; col++ )
        out( "<th>" + (col + TABLE_WIDTH) + "</th>" );
      if (extCache) {
    	  out( "<th>2</th>" );
    	  out( "<th>3</th>" );
      }
      out ("</tr>\r\n" );
    }  // End of if dual DKC
    int unitIdx = 0;
    switch ( pc33.getData()[3] ) {
    	case 1: case 0x10:  unitIdx = 1;  break;  // DF800H or DF800HX
    }
    for (int flRow = numFLBArows;  flRow > 0;  flRow--) {
      int hduCol = 1;  // HDU column index, continues across both rows of a dual DKC
      row = 0;
      while (row < (hasDualDKC?2:1) ) {
        int driveNo = flRow - unitIdx;
        // Write row heading once per unit
        if (row == 0) {
          String driveTitle = "Ctl-Unit";
          if( driveNo > 0 )
            driveTitle = "Unit " + (driveNo - 1);
          out( "<tr>" + (hasDualDKC?"<td rowSpan=2>":"<th>") + driveTitle + "</th>" );
        }
        for( int col=0; col < TABLE_WIDTH; col++, hduCol++ ) {
          String flbaCode;
          int flbaStatus = (driveNo >= 0) ? pc33.getComponent( 7, driveNo, hduCol, driveStatusData ): 545;
          switch ( flbaStatus ) {
            case 18:
              flbaCode = ("<IMG SRC=\"disk_red.gif\">");
              break;
            case 33:
              flbaCode = ("<IMG SRC=\"disk_green_frame.gif\">");
              break;
            case 97:
              flbaCode = ("<IMG SRC=\"disk_green.gif\">");
              break;
            case 609: case 610:
              flbaCode = ("<IMG SRC=\"disk_red_frame.gif\">");
              break;
            case 1121:
              flbaCode = ("<IMG SRC=\"disk_yellow_frame.gif\">");
              break;
            default:
              flbaCode = "<br>";
          }
          out( "<td>" + flbaCode + "</td>" );
        }  // End of for each column in HDU row
        // On the second row of a dual DKC only the extra fan cells are written
        int tableId = (row > 0  &&  !extCache) ? physicalComponents.length : 0;
        for( ; tableId < physicalComponents.length; tableId++ ) {
          boolean isFan = physicalComponents[tableId] == 5;
          int endCell = (hiCap  &&  isFan) ? 5 : 3;
          for( int cell = (row > 0  &&  !isFan) ? endCell : 1; cell < endCell; cell++ ) {
            int reportedStatus = pc33.getComponent( physicalComponents[tableId], flRow, cell + row * 2 );
            boolean wideCol = hasDualDKC;
            if (extCache  &&  isFan)
              wideCol = false;
            if (wideCol) out( "<td rowSpan=2>");  // HTML 'rowspan' attribute applies for table rows
            else out( "<td>" );
            switch ( reportedStatus ) {
              case 33:
                out ("<img src=\"tick.gif\">");
                break;
              case 34: case 546:
                out ("<img src=\"cross.gif\">");
                break;
              default:  // Unknown value
                out( "<br>" );
            }  // End of switch
            out ("</td>");
          }  // End of for each cell of component
        }  // end of for each component table
        out( "</tr>\r\n" );
        row++;
      }  // End of while thru unit rows
    }   // end of for each unit row
    out( "</table></p>\n\r\n" );
  }  // end of frameUnitStatusTable()

  /**
   * Produce a table outlining the state of the interface boards of each controller.
   */
  private void interfaceBoardTable() {
    String rowHeadings[] = { null, "CTL-0", "CTL-1" };	// headings vertical
    String colHeadings[] = null;	// headings horizontal
    component = 18;  // Interface board component
    metrics = pc33.getComponentMetrics( component );
    colHeadings = new String[ metrics.col + 1 ];
    for( int i = 0; i < metrics.col; i++ )
      colHeadings[i + 1] = "I/F " + i;
    standardTable( "Interface Board", rowHeadings, colHeadings );
  }

  void process() {
    super.processCommon();
    if (device.getDate( 8 ).getTime() != 0) {
      errorTable();
      writeDeviceType();
      frameUnitStatusTable(); // 'Frame Unit' & 'Drive' Status
      out( "<table><tr><td class=outTable>" );  // Confine simple tables...
      cacheDF600HTable(); 	// Cache Status & configuration
      if ( pc33.getData()[3] != 4)  {  // Not an SA system
        out( "</td><td class=outTable>" );  // ...allowing tables side-by-side
        hostPortTable();
      }
      out( "</td><td class=outTable>" );  // ...allowing tables side-by-side
      trueCopyTable();
      out( "</td><td class=outTable>" );  // ...allowing tables side-by-side
      interfaceBoardTable();
      out( "</td></table></p>\n" );  // ...allowing tables side-by-side

      out( "<table><tr><td class=outTable>" );  // Confine simple tables...
      batteryStatusTable2();
      out( "</td><td class=outTable>" );  // ...allowing tables side-by-side
      bkTable();
      out( "</td><td class=outTable>" );  // ...allowing tables side-by-side
      upsTable();
      out( "</td></table></p>\n" );  // ...allowing tables side-by-side
      saSubsystemTable();

      out( "<table><tr><td class=outTable>" );  // Confine simple tables...
      tcp700MicrocodeTable();
      out("</td><td class=outTable>" );  // Allow table side-by-side
      controllerMode( 4 );
      out("</td><td class=outTable>" );  // Allow table side-by-side
      out( "</td></table></p>\n" );  // ...allowing tables side-by-side
      driveKeyTable();
      if( parent != null )
        out( device.showLogFetchTable() );
    }  // End of if any PC-33 data to analyse...
    out( "<hr>\n" );
    out( "</body></html>" );
  }  // End of process()

  /**
   * Produce a table outlining the state of the SA subsystem if present
   */
  private void saSubsystemTable() {
    if ( pc33.getData()[3] != 4 )
      return;  // No output unless this is an SA system.
    component = 17;  // SA subsystem component
    metrics = pc33.getComponentMetrics( component );
    out( "<p><table border><caption><strong>SA SubSystem</strong></caption>\r\n" );
    out( "<tr><th colSpan=2>Replacement Request</th><th colSpan=2>HDU Insertion Request</th></tr>\r\n" );
    out( "<tr><th>Unit-1</th><th>Unit-0</th><th>Second Repair</th><th>First Repair</th></tr>\r\n" );
    out( "<tr>" );
    for( int row = 1; row <= metrics.row; row++ )	    // passes
      for( int col = 1; col <= metrics.col; col++  )		// col
        if ((pc33.getComponent( component, row, col) & 0x02) != 0 )		// bit set?
        	out( "<td><img src=\"cross.gif\"></td>" );
        else
        	out( "<td><br></td>" );
    out( "</tr></table></p>\n\r\n" );
  }

}
