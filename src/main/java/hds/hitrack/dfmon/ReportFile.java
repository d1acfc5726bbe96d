/*
 * Keeps track of report files written into an FTP directory, together with a comma-separated
 * "report store" file that lets the list survive a restart. A report gets its path and joins the
 * shared static list in configure; the write methods create the file on first use; close(true)
 * appends the report's store record, checks the file has data and passes the path to
 * CallHomeAgent.addFile. At startup initialise rebuilds the list from the store and removes CHA
 * files the store does not mention, while delete and deleteOldFiles drop entries and rewrite the
 * whole store. The list, the name sequence number and the store writer are static and shared, and
 * most access to them goes through the lock object.
 */
package hds.hitrack.dfmon;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class ReportFile
{
   private static final int bufferSize = 20000;
   
   /**
    * The four transfer-type tags have the same length, since each type word is padded to six
    * characters.
    */
   static final String XML_FTP_TRANSFER  = "<XferType>FTP   </XferType>";
   static final String XML_DIAL_UP_TRANSFER  = "<XferType>DialUp</XferType>";
   static final String XML_SMTP_TRANSFER  = "<XferType>SMTP  </XferType>";
   static final String XML_HTTPS_TRANSFER = "<XferType>HTTPS </XferType>";
   
   static final byte NOT_SET        = '*';
   static final byte FTP_TRANSFER   = 'F';
   static final byte DIAL_UP_TRANSFER = 'D';
   static final byte SMTP_TRANSFER  = 'M';
   static final byte HTTPS_TRANSFER = 'H';
   static final byte ERROR_SET = '?';
   static final byte COMMS_ERROR = 'E';
   static final byte NO_ERROR = ' ';
   static final byte CR             = 0x0d;
   static final byte LF    = 0x0a;
   
   /**
    * Report types; the chosen character is also placed after "CHA" in the local file name.
    */
   static final char INCIDENT       = 'I';
   static final char PERIODIC       = 'P';
   
   private static final char ERROR_TYPE      = 'E';
   
   /**
    * 24 * 3600 * 1000 = 86,400,000 ms, the age after which deleteOldFiles drops a report.
    */
   private static final long ONE_DAY_MS         = 24 * 3600L * 1000L;
   
   /**
    * Selectors for field(int); any value without a case there yields "*UNKNOWN* " followed by the
    * number.
    */
   static final int DATE          = 1;
   static final int TIME          = 2;
   static final int SITEID        = 3;
   static final int SERIALNR      = 4;
   static final int NAME          = 5;
   static final int LOCATION      = 6;
   static final int REPORTTYPE    = 7;
   static final int REMOTENAME    = 8;
   static final int LOCALNAME     = 9;
   static final int MODEL         = 10;
   
   /**
    * Set by configure each time a new report is registered.
    */
   static Date lastNewReport = new Date(0);     // Timestamp of last deposited report file
       
   /**
    * Shared list of ReportFile objects, in the order they were registered or read from the store.
    */
   private static List reports = new LinkedList();    // Fault Report Store
   
   /**
    * Set once by resolveStorePath from the FTPdirectory and ReportStoreName settings.
    */
   private static String reportStorePath = null;
   
   /**
    * Guards the report list, sequenceNumber and the store writer.
    */
   private static Object lock = new Object();
   /**
    * Incremented before use, so the first report uses 101; after 0xffff it wraps to 1.
    */
   private static int sequenceNumber = 100;
   /**
    * Counter behind nextSequence, kept in the range 1 to 99999 and not guarded by the lock.
    */
   private static int counter = 1;
   
   /**
    * Wraps the counter in underscores with five digits, e.g. 42 gives "_00042_".
    */
   private static final DecimalFormat sequenceFormat = new DecimalFormat("_00000_");
   
   /**
    * Read from configuration on the first configure call and then kept for later file paths.
    */
   private static String ftpDirectory = null;
   
   /**
    * Non-null only inside the locked blocks of close and rewriteStore; writeField and writeRecord
    * write through it.
    */
   private static BufferedWriter storeWriter = null;
   
   private String extension;
   private String filePath;
   private long fileTime;
   /**
    * Saved as store field 8 and restored from it.
    */
   private int xferTypeOffset;
   private char reportType;
   /**
    * Set by whichever write method ran last.
    */
   private boolean binary;    // True for binary, False for Text
   
   private String name,
                  location,
                  siteId,
                  serialNumber,
                  reportKind,
                  model;
   
   private OutputStream output;
   
   
   /**
    * The boolean from configure is dropped; on failure the object is not registered and filePath
    * stays null.
    */
   ReportFile( Device dev, char rpt )
   {
      // This ctor is used when we are not given a source name
      
      configure( dev, null, rpt );
   }
   
   
   ReportFile( Device dev, String ext, char rpt )
   {
      // This ctor is used when we are given a source name
      
      configure( dev, ext, rpt );
   }
   
   
   /**
    * Field order matches writeRecord: path, type, time, site id, serial, name, location, kind,
    * offset, binary flag, model. On a short record it returns with filePath null, which initialise
    * uses to skip the entry.
    */
   private ReportFile( String[] rec )
   {
      // Reconstruct from store record
      
      if ( rec.length < 11 || rec[10] == null ) {
         LogEntry.add( 20601, "INVALID FIELD COUNT IN REPORTFILE CTOR: " + rec.length );
         return;
      }
      
      filePath = rec[0];
      reportType = rec[1].charAt(0);
      
      // Default to Periodic
      if ( reportType != INCIDENT && reportType != PERIODIC ) {
         reportType = 'P';
      }
      
      try {
         fileTime = Long.parseLong( rec[2] );
      }
      catch ( NumberFormatException ex ) {
         LogEntry.add( 20502, "Timestamp Format Error: " + rec[2] );
         
         // An unreadable timestamp becomes "now", so the entry lasts another day before
         // deleteOldFiles removes it.
         fileTime = new Date().getTime();
      }
      
      try {
         xferTypeOffset = Integer.parseInt( rec[8] );
      }
      catch ( NumberFormatException ex ) {
         LogEntry.add( 20503, "XferOffset Error: " + rec[8] );
         
         xferTypeOffset = 0;
      }
      
      siteId = rec[3];
      serialNumber = rec[4];
      name = rec[5];
      location = rec[6];
      reportKind = rec[7];
      model = rec[10];
      binary = "binary".equalsIgnoreCase( rec[9] );
      
      // Recover the extension from the stored file path.
      
      int j = filePath.lastIndexOf( '.' );
      
      // The dot must come after the first character; a path such as "dir/CHAP...0065.dfst_x"
      // yields "dfst_x".
      if ( j > 0 ) {
         extension = filePath.substring( j + 1 );
      }
      else {
         LogEntry.add( 20503, "Cannot construct filename: " + extension );
         fileTime = 0;    // This will force deletion by deleteOldFiles
         extension = "";
      }
   }
   
   
   /**
    * Validates the type, stamps the current time, takes extension, kind and model from the device
    * family, then builds the path and registers the report. It returns false before registering
    * when a DF device gives no name or the family is not supported.
    */
   private boolean configure( Device dev, String ext, char rpt )
   {
      if ( rpt != INCIDENT && rpt != PERIODIC ) {
         LogEntry.add( 20504, "Invalid Report Type: 0x" + Util.fmtHexValue(rpt,4) );
         rpt = ERROR_TYPE;
      }
      
      reportType = rpt;
      
      fileTime = (new Date()).getTime();
      
   
      if ( dev != null ) {
   
         // Bits 12 to 15 of the status pick the family; e.g. status 0x1234 masks to 0x1000 and
         // takes the DF branch.
         switch ( dev.getStatus() & 0xf000 ) {
   
            case 0x1000:
   
               if ( ext == null ) {
                  LogEntry.add( 20605, "DF DEVICE MUST SUPPLY REPORT NAME!" );
                  return false;
               }
   
               extension = ext;
               reportKind     = DeviceDF.xlateNameToType( ext );
               model          = ((DeviceDF)dev).getModelText();
               break;
   
            case 0x2000:
   
               if ( ext == null ) {
                  // With no name given, extension, kind and model come from the fibre device's
                  // data record, or fixed fallbacks when it has none.
                  FibreSystemData r = ((DeviceFibre)dev).getDataRecord();
   
                  if ( r != null ) {
                     extension = r.field( -4 );
                     reportKind = r.field( -1 );
                     model = r.field( -2 );
                  }
                  else {
                     extension = "FibreC";
                     reportKind = "Unknown Fibre Device";
                     model = "unknown";
                  }
               }
               else {
                  extension = ext;
               }
               break;
   
            case 0x3000:
   
               // A null ext counts as empty here; a case-insensitive "c2nas" prefix keeps the name
               // unchanged.
               if ( (ext == null ? "" : ext.toLowerCase()).startsWith("c2nas") ) {
                  extension = ext;
               }
               else {
                  // Pads or cuts the name to exactly nine characters, e.g. "abc" becomes
                  // "abcxxxyyy"; a null ext becomes "nullxxxyy" through string concatenation.
                  extension = (ext + "xxxyyyzzz").substring(0,9);
                  // These reports take their time from the device instead of the current clock.
                  fileTime =  dev.getDate(11).getTime();
               }
							
               reportKind = "SW";
               break;
   
            default:
   
               LogEntry.add( 20606, "DEVICE NOT SUPPORTED: 0x" + Util.fmtHexValue(dev.getStatus(),8) );
               return false;
         }
   
         // Device fields are read as 0 name, 1 location, 2 serial, 3 site id.
         name        = dev.getField(0);
         location    = dev.getField(1);
         siteId      = dev.getField(3);
         serialNumber= dev.getField(2);
      }
      else {
         // No device means a report about this program itself; model stays unset and the site id
         // comes from configuration.
         name        = "";
         location    = "";
         siteId      = Config.getPString( "SiteId", "NOT_SET" );
         serialNumber= "";
         extension   = ext;
         reportKind  = "Hi-Track";
      }
   
      if ( ftpDirectory == null ) {
         ftpDirectory = Config.getPString( "FTPdirectory", "ftpDir" );
      }
   
      synchronized ( lock ) {
   
         // Pre-increment and wrap happen together under the lock, so two reports never read the
         // same value between the steps.
         if ( ++sequenceNumber > 0xffff ) {
            sequenceNumber = 1;
         }
      }
   
      // Path is ftpDirectory, separator, "CHA", type, current date and time, sequence number as
      // hex width 4, '.', extension. The time here is always the current clock, even when fileTime
      // came from the device.
      StringBuffer sb = new StringBuffer( 100 );
   
      sb.append( ftpDirectory );
      sb.append( File.separatorChar );
      sb.append( "CHA" );
      sb.append( reportType );
      sb.append( Util.date2String( new Date(), Util.fileTimeName ) );
      sb.append( Util.fmtHexValue( sequenceNumber, 4 ) );
      sb.append( '.' );
      sb.append( extension );
   
      filePath = sb.toString();
   
      // No file exists yet; openOutput creates it on the first write.
      output = null;
   
      synchronized ( lock ) {
         // Registration happens before any data is written, so a report that is never written
         // stays listed until deleteOldFiles removes it.
         reports.add( this );
      }
   
      // Record the time of the last new report.
   
      lastNewReport = new Date();
       
      return true;
   }
   
   
   /**
    * Fields containing a comma are wrapped in double quotes, which the parser in initialise treats
    * as a toggle. E.g. "Rack 3, Row 2" is written as "Rack 3, Row 2" in quotes followed by a
    * comma; null becomes an empty field.
    */
   private void writeField( String str )
   throws IOException
   {
      if ( str == null ) {
         str = "";
      }
      
      int j = str.indexOf( ',' );
      
      if ( j >= 0 ) {
         storeWriter.write( '"' );
      }
      
      storeWriter.write( str.trim() );
      
      if ( j >= 0 ) {
         storeWriter.write( '"' );
      }
      
      storeWriter.write( ',' );
   }
   
   
   /**
    * Does nothing if nothing was written. With viaXml false it only closes the stream; with true
    * it also appends the store record and, if the file has data, hands it to CallHomeAgent.
    * isStillCurrent runs with the lock held, and any delete it triggers re-enters the same
    * monitor.
    */
   void close( boolean viaXml )
   {
      if ( output == null ) {
         return;
      }
      
      try {
         output.close();
      }
      catch ( IOException ex ) {
         LogEntry.add( 20607, "FAILED TO CLOSE REPORT FILE [" + filePath + "]: " + ex );
      }
      
      // Clearing the stream first makes a second close return at once and leaves finalize nothing
      // to do.
      output = null;
      
      if ( !viaXml ) {
         return;
      }
      
      resolveStorePath();
      
      synchronized ( lock ) {
         
         try {
            // Opened in append mode so only this report's line is added; rewriteStore is the path
            // that truncates.
            storeWriter = new BufferedWriter( new FileWriter(reportStorePath, true) );
            writeRecord( );
         }
         catch ( IOException ex ) {
            LogEntry.add( 20608, "FAILED TO ADD REPORT ENTRY TO REPORT STORE: " + ex.getMessage() ) ;
         }
         
         try {
            if ( storeWriter != null ) {
               storeWriter.close();
            }
         }
         catch ( IOException ex ) {
            // Oh well.
         }
         
         storeWriter = null;
         
         // Finally, only hand the file on if it exists and has content.
         
         if ( isStillCurrent() ) {
            CallHomeAgent.addFile( filePath );
         }
      }
   }
   
   
   /**
    * FileOutputStream creates the file, or truncates an existing one, on the first write only.
    */
   private void openOutput() throws IOException
   {
      if ( output == null ) {
         output = new BufferedOutputStream( new FileOutputStream(filePath) );
      }
   }
   
   
   /**
    * Removes the entry from the list, deletes the disk file, then rewrites the store whether or
    * not the file delete worked.
    */
   void delete()
   {
      synchronized ( lock ) {
         reports.remove( this );
      }
      
      // Check for this file on the disk.
      
      File f = new File( filePath );
      
      if ( f.exists() ) {
         
         // File is still there.  Deleting it may not always work!
         
         if ( f.delete() ) {
            LogEntry.add( 20109, "Deleted " + this.toString() );
         }
         else {
            LogEntry.add( 20610, "FAILED TO DELETE: " + filePath + " (" + this.toString() + ')' );
            
            // Since we have been unable to delete it, we will sleep here for
            // a while before continuing.  This will force the caller to pause
            // thus letting whatever has the file clear off.
            // Without this, we would continue to remove reports from the list
            // even though the file still exists on the disk.
            // This is because the delete has failed.
            
            Util.sleep( 180000 );
         }
      }
      
      rewriteStore();
   }
   
   
   /**
    * The cutoff is now minus 86,400,000 ms; e.g. a report stamped 25 hours ago is removed. Entries
    * with fileTime 0 always qualify. Matches are collected under the lock and deleted outside it,
    * because delete takes the lock itself and may sleep.
    */
   static void deleteOldFiles()
   {
      long thenTS = new Date().getTime() - ONE_DAY_MS;
      List l = new LinkedList();
      ReportFile rf = null;
      Iterator i = null;
      
      boolean did = false;
      
      LogEntry.add( 20111, "Deleting Undelivered Report Files" );
      
      synchronized ( lock ) {
         
         for ( i = reports.iterator(); i.hasNext(); ) {
            rf = (ReportFile) i.next();
            
            if ( rf.fileTime < thenTS ) {
               // Taken off the list here, so the remove inside delete finds nothing.
               i.remove();
               l.add( rf );
            }
         }
      }
      
      for ( i = l.iterator(); i.hasNext(); ) {
         did = true;
         rf = (ReportFile) i.next();
         rf.delete();
         i.remove();
      }
      
      if ( did ) {
         // delete has already rewritten the store after each entry; this makes one more full
         // rewrite.
         rewriteStore();
      }
   }
   
   
   String field( int f )
   {
      switch ( f ) {
         
         case NAME:        return name;
         case LOCATION:    return location;
         case SERIALNR:    return serialNumber;
         case LOCALNAME:    return filePath;
         case REPORTTYPE:  return reportKind;
         
         // DATE and TIME are both formatted from fileTime, not from the file's disk time.
         case DATE:
            return Util.date2String( new Date(fileTime), Util.dateFormat );
         
         case TIME:
            return Util.date2String( new Date(fileTime), Util.timeFormat );
         
         case SITEID:
            return siteId;
         
         // The branch is chosen in order: "dfst_" prefix, "dfn" or "dfd" prefix, kind "SW", text,
         // then binary. The last three branches use nextSequence, which advances the shared
         // counter, so each call gives a new name for the same report.
         case REMOTENAME:
            
            // Remote file name is created according to the extension type.  DFST
            // files begin siteid_serial with the .dfst_ moved to the end and
            // a timestamp included.  Other files get the site id, serial number,
            // a timestamp and a sequence number in their names.
            
            if ( extension.startsWith( "dfst_" ) ) {
               
               StringBuffer dsb = new StringBuffer();
               
               dsb.append( siteId );
               dsb.append( '_' );
               dsb.append( serialNumber );
               dsb.append( '_' );
               // Removes the "dfst_" prefix, e.g. "dfst_abc" contributes "abc" before ".dfst_" and
               // the timestamp.
               dsb.append( extension.substring(5) );
               dsb.append( ".dfst_" );
               dsb.append( Util.date2String(new Date(fileTime),Util.dateTimedfst) );
               
               return dsb.toString().replace( ' ', '_' );
            }
            else if ( extension.startsWith( "dfn" ) || extension.startsWith( "dfd" ) ) {
            	StringBuilder dfNcn2 = new StringBuilder();
                
            	dfNcn2.append(siteId);
            	dfNcn2.append('_');
            	dfNcn2.append(serialNumber);
            	dfNcn2.append("_df700.");
            	// Characters 3 to 12 of the name, so the extension needs at least 13 characters or
            	// substring throws.
            	dfNcn2.append(extension.substring(3, 13));
            	dfNcn2.append('_');
            	dfNcn2.append(Util.date2String(new Date(fileTime), Util.dateTimedfst));
                
            	return dfNcn2.toString().replace(' ', '_');
            }
            else if ( reportKind.equals("SW")) {
					StringBuilder sb = new StringBuilder(40);
					String ext = (extension == null) ? "" : extension.toLowerCase();
					sb.append(siteId);
					sb.append('_');
					sb.append(serialNumber);
					sb.append('_');
					sb.append(Util.date2String(new Date(fileTime), Util.fullTimestamp));
					sb.append(nextSequence());

					if (ext.startsWith("c2nas")) {
						// A bare "c2nas" becomes "c2nas.xml"; longer c2nas names get ".zip"
						// appended, e.g. "c2nas_cfg" ends "_c2nas_cfg.zip".
						if (ext.equals("c2nas")) { // Old extension
							sb.append("c2nas.xml");
						}
						else {
							sb.append(ext);
							sb.append(".zip");
						}
					}
					else {
						// Moves the first three characters to the end as the suffix, e.g.
						// "abcdefghi" gives "defghi.abc"; the nine-character padding in configure
						// guarantees enough length there.
						sb.append(extension.substring(3));
						sb.append('.');
						sb.append(extension.substring(0, 3));
					}

					return sb.toString().replace(' ', '_');
				}
				else if ( ! binary ) {
            
            StringBuffer dsb = new StringBuffer();
            dsb.append( siteId );
            dsb.append( '_' );
            
            // An empty serial is replaced by "SSNR" plus the current shared sequenceNumber, not
            // the number used in this report's path.
            String t = Util.noSpaces( serialNumber );
            
            if ( t.length() < 1 ) {
               t = "SSNR" + sequenceNumber;
            }
            
            dsb.append( t );
            dsb.append( '_' );
            dsb.append( Util.date2String(new Date(fileTime),Util.fullTimestamp) );
            dsb.append( nextSequence() );
            dsb.append( extension );
            dsb.append( '_' );
            // A null model is appended as the text "null" by StringBuffer.append.
            dsb.append( model );
            dsb.append( ".xml" );
            
            return dsb.toString().replace( ' ', '_' );
         }
         else {
            
            // Generating Binary file
            // Put timestamp to end of file name so that it looks like a
            // native type filename.
            
            StringBuffer dsb = new StringBuffer( extension );
            // Binary names start with the extension and end with the timestamp, e.g.
            // "ext.site_serial_<time>_00042".
            dsb.append( '.' );
            dsb.append( siteId );
            dsb.append( '_' );
            
            String t = Util.noSpaces( serialNumber );
            
            if ( t.length() < 1 ) {
               t = "SSNR" + sequenceNumber;
            }
            
            dsb.append( t );
            dsb.append( '_' );
            dsb.append( Util.date2String(new Date(fileTime),Util.fullTimestamp) );
            dsb.append( nextSequence() );
            // Drops the trailing underscore left by nextSequence.
            dsb.setLength( dsb.length() - 1 );
            
            return dsb.toString().replace( ' ', '_' );
         }
         
      default:
         return "*UNKNOWN* " + f;
      }
   }
   
   
   /**
    * Runs only if a written file was never closed; it closes the stream but adds no store record
    * and does not hand the file on.
    */
   protected void finalize()
   {
      if ( output == null ) {
         return;
      }
      
      // This is an error condition in the finalize block, it indicates
      // that we have not closed
      
      LogEntry.add( 20517, "Finalize run: " + this.toString() );
      
      try {
         output.close();
      }
      catch ( IOException e ) {
      }
      
   }
   
   
   private String nextSequence()
   {
      // Formats the current value, then advances; after 99999 is returned the counter becomes
      // 100000 and is reset to 1.
      String ret = sequenceFormat.format( counter++ );
      
      if ( counter > 99999 ) {
         counter = 1;
      }
      
      return ret;
   }
   
   
   long getFileTime()
   {
      return fileTime; 
   }
   
   
   char getReportType()
   {
      return reportType;
   }
   
   
   int getXferTypeOffset()
   {
      return xferTypeOffset;
   }
   
   
   /**
    * Copies the list under the lock so callers can iterate without it.
    */
   static ReportFile[] getList()
   {
      synchronized ( lock ) {
         return (ReportFile[]) reports.toArray( new ReportFile[reports.size()] );
      }
   }
   
   
   /**
    * Groups reports by extension in a HashMap; groups appear in HashMap order, and each group
    * keeps list order. count is taken inside the lock, so the array matches the number of entries
    * copied.
    */
   static ReportFile[] getOrderedList()
   {
      // Returns array of reportfiles, ordered with all reports for the same
      // extension together.
      
      HashMap m = new HashMap();
      List l = null;
      
      int count = 0;
      int j = 0;
      ReportFile[] report = null;
      
      synchronized ( lock ) {
         
         for ( Iterator it = reports.iterator(); it.hasNext(); count++ ) {
            
            ReportFile rf = (ReportFile) it.next();
            
            l = (List) m.get( rf.extension );
            
            if ( l == null ) {
               l = new LinkedList();
               m.put( rf.extension, l );
            }
            
            l.add( rf );
         }
      }
         
      // Load reports with the same extension contiguously into the array.
      
      report = new ReportFile[count];
      
      for ( Iterator it = m.keySet().iterator(); it.hasNext(); ) {
         
         for ( Iterator it2 = ((List)m.get(it.next())).iterator(); it2.hasNext(); j++ ) {
            report[j] = (ReportFile) it2.next();
         }
      }
      
      return report;
   }
   
   
   static int getReportCount()
   {
      return reports.size();
   }
   
   
   /**
    * Parses each store line one character at a time: a quote toggles quoted mode and is dropped,
    * and a comma outside quotes ends a field. Text after the last comma is discarded, which loses
    * nothing because writeRecord ends every field with a comma. It then deletes CHA files in the
    * FTP directory that no restored entry refers to.
    */
   static void initialise()
   {
      BufferedReader rdr = null;
      String accum = "";
      String[] rec = null;
      
      StringBuffer sb = new StringBuffer( 40 );
      boolean got = false;
      char c;
      
      int reclen = 0;
      
      // First read all the data from the Report Store.
      
      resolveStorePath();
      
      try {
         rdr = new BufferedReader( new FileReader(reportStorePath) );
         
         while ( (accum = rdr.readLine()) != null ) {
            
            reclen = 0;
            got = false;
            sb.setLength(0);
            
            rec = new String[11];    // One entry per stored field.
            
            for ( int j = 0; j < accum.length(); j++ ) {
               
               c = accum.charAt(j);
               
               if ( c == '"' ) {
                  got = !got;    // Toggle quotes taken
               }
               else if ( !got && c == ',' ) {
                  
                  // We got END of field
                  
                  if ( reclen < rec.length ) {
                     rec[reclen++] = sb.toString();
                     sb.setLength(0);
                  }
               }
               else {
                  sb.append( c );
               }
            }
            
            // Let's build another entry in the list.
            
            ReportFile rf = new ReportFile(rec);
            
            // A null path means the constructor rejected the line.
            if ( rf.filePath != null ) {
               reports.add( rf );
            }
         }
      }
      catch ( IOException ex ) {
         LogEntry.add( 20612, "FAILED TO READ REPORT STORE: " + ex );
      }
      
      if ( rdr != null ) {
         try {
            rdr.close();
         }
         catch ( IOException e ) {
         }
      }
      
      // Now let's check that the ftp directory only contains files which
      // are recorded in the report store.
      
      String dirName = Config.getPString( "FTPdirectory", "ftpDir" );
      
      // list() returns null for a missing directory, which skips the scan.
      String[] fe = new File( dirName ).list();
      
      int j = 0;
      boolean present = false;
      
      // Only names starting with "CHA" are checked, so the store file and other files in the
      // directory are left alone.
      String fileName = dirName + File.separatorChar + "CHA";
      
      while ( fe != null && j < fe.length ) {
         
         // Looks like a CallHome file, so make sure that it is in list.
         
         String x = dirName + File.separatorChar + fe[j++];
         
         if ( x.startsWith(fileName) ) {
            
            present = false;
            
            // Linear search of the restored list for an exact path match.
            for ( Iterator it = reports.iterator(); it.hasNext() && !present; ) {
               present = x.equals( ((ReportFile)it.next()).filePath );
            }
            
            if ( !present )
               if ( new File(x).delete() ) {
                  LogEntry.add( 20113, "Delete File: " + x );
               }
         }
      }
   }
   

   boolean isBinary()
   {
      return binary;
   }
   
   
   /**
    * Checks at once, then every 300 ms until about 3000 ms have passed since the first check, so
    * roughly ten attempts. On failure it logs whether the file is missing or empty and calls
    * delete, which can sleep three minutes if the file cannot be removed.
    */
   boolean isStillCurrent()
   {
      // Since we have just closed this file here, we expect the file
      // to exist and have data in it.  If not, the report is removed.
      
      boolean tested = false;
      long sts = new Date().getTime();
      
      File f = null;
         
      do {
         
         if ( tested ) {
            Util.sleep( 300 );
         }
         
         f = new File( filePath );
         
         if ( f.exists() && f.length() > 0 ) {
            return true;
         }
      
         tested = true;
         
      } while ( ((new Date().getTime()) - sts ) < 3000 );
      
      if ( f.exists() ) {
         LogEntry.add( 20214, "Report Empty ! " + this.toString() );
      }
      else {
         LogEntry.add( 20215, "No Report File ! "+ this.toString() );
      }
      
      delete();
      return false;
   }
   
   
   private static void resolveStorePath()
   {
      synchronized ( lock ) {
         // Resolved once; later configuration changes do not move the store.
         if ( reportStorePath == null ) {
            reportStorePath = Config.getPString( "FTPdirectory", "ftpDir" ) +
                  File.separatorChar + Config.getPString( "ReportStoreName", "Report.Store" );
         }
      }
   }
   
   
   void setXferTypeOffset( int offset )
   {
      xferTypeOffset = offset;
   }
   
   
   /**
    * Used in log messages; null fields print as "null".
    */
   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      
      sb.append( name );
      sb.append( '|' );
      sb.append(  location );
      sb.append( '|' );
      sb.append(  serialNumber );
      sb.append( '|' );
      sb.append( extension );
      sb.append( " [" );
      sb.append( filePath );
      sb.append( ']' );
      
      return sb.toString();
   }
   
   
   void write( String str )
   throws IOException
   {
      openOutput();
      
      // getBytes uses the platform default character set.
      output.write( str.getBytes() );
      
      binary = false;
   }
   
   
   void write( byte[] buff )
   throws IOException
   {
      // A null buffer is ignored and, if nothing was written before, no file is created.
      if ( buff == null ) {
         return;
      }
      
      openOutput();
      output.write( buff );
      
      binary = true;
   }
   
   
   void write( byte[] buff, int bytesToWrite )
   throws IOException
   {
      openOutput();
      output.write( buff, 0, bytesToWrite );
      
      binary = true;
   }
   
   
   /**
    * Truncates the store and writes one line for every listed report. An IOException partway
    * leaves only the lines written so far.
    */
   private static void rewriteStore()
   {
      // We will rebuild the store file here.
      
      resolveStorePath();
      
      synchronized ( lock ) {
         
         try {
            storeWriter = new BufferedWriter( new FileWriter(reportStorePath) );
         
            for ( Iterator it = reports.iterator(); it.hasNext(); ) {
               ((ReportFile)it.next()).writeRecord();
            }
         }
         catch ( IOException ex ) {
            LogEntry.add( 20616, "FAILED TO RE-WRITE REPORT STORE: " + ex.getMessage() ) ;
         }
         
         try {
            if ( storeWriter != null ) {
               storeWriter.close();
            }
         }
         catch ( IOException ex ) {
            // Oh well.
         }
         
         storeWriter = null;
      }
   }
   
   
   /**
    * Field order must match the indices read in the private constructor; a newline ends the record
    * after the last comma.
    */
   private void writeRecord( )
   throws IOException
   {
      writeField( filePath );
      writeField( String.valueOf(reportType) );
      writeField( String.valueOf(fileTime) );
      writeField( siteId );
      writeField( serialNumber );
      writeField( name );
      writeField( location );
      writeField( reportKind );
      writeField( String.valueOf(xferTypeOffset) );
      writeField( binary ? "binary" : "XML" );
      writeField( model );
      
      storeWriter.write( "\n" );
   }
   
}

// End of File
