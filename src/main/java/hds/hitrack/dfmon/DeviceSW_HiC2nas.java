/*
 * Monitors a two-controller NAS device by polling it over HTTPS and raising reports when new
 * errors appear. Each poll downloads each controller's hardware-status and event XML into a
 * per-device directory and turns faulty items and error or warning events into "C<controller> ..."
 * strings in currentErrors. It also merges the downloaded events into a local history file and
 * compares the error strings with the previous poll's list. Newly seen errors produce an incident
 * report and call startLogFetch, which marks a controller pending and starts the background run
 * thread. That thread asks the controller to build a log archive, retries its download every 10
 * seconds and forwards it as a report file. The per-file arrays built in initialize, indexed by
 * the FILESELECT_* constants, are shared by every step, so initialize must run before any of them
 * is used.
 */
package hds.hitrack.dfmon;

import ipworksssl.Https;
import ipworksssl.TelteTixSSLException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

//  Represents an Essential NAS Platform device with two controllers

final class DeviceSW_HiC2nas 
extends DeviceSoftware
implements Restartable
{
	/**
	 * Port handed to the HttpsListener that each instance creates in initialize.
	 */
	private static final int listenPort = 48000;
	/**
	 * Subdirectory under SoftPoll.fileStore; getLocalDirectoryName and renameDirectory join it
	 * with field 2 to form each device's own directory.
	 */
	private static String deviceDirName = "c2nas";
	/**
	 * Thread names are this prefix plus a letter that start rotates through A..Z under a lock on
	 * this string, for example "C2LA", then "C2LB".
	 */
	private static String threadNamePrefix = "C2L";
	private static char threadNameSuffix = 'A';
	/**
	 * Event element names, where entry i names column i of every event row; shared by all
	 * instances and filled once by the first initialize. Columns 7 and 8 are filled by
	 * mergeEvents, not read from the device.
	 */
	private static String [] eventFieldNames=null;

    // fileFlags elements
    private static final int FLAG_FETCHED = 0x01 ;    // set after a successful transfer
    /**
     * downloadFile clears FETCHED and sets FAILED before a transfer and swaps them only on
     * success, so after any attempt exactly one of the two is set.
     */
    private static final int FLAG_FAILED = 0x02 ;     // set while a transfer has not succeeded
    private static final int FLAG_ENABLED = 0x04 ;    // set if file is fetched during poll
    private static final int FLAG_INVALID = 0x08 ;    // set if the file content has a format error
    private static final int FLAG_BIT_16 = 0x10 ;     // set if this file contains event XML data
    private static final int FLAG_HARDWARE = 0x20 ;   // set if this file contains HW status XML data
    private static final int FLAG_ZIP = 0x40 ;        // set if this file contains log zip data
    
    // give short names to report Indexes
    static final int FILESELECT_HW_0 = 0 ;
    static final int FILESELECT_HW_1 = 1 ;
    static final int FILESELECT_EV_0 = 2 ;
    static final int FILESELECT_EV_1 = 3 ;
    /**
     * The history slot has no remote path, controller -1 and no flags, so poll never downloads it;
     * it is only read and rewritten locally.
     */
    static final int FILESELECT_EHIST = 4 ;
    /**
     * Log archive slots carry FLAG_ZIP but not FLAG_ENABLED, so poll skips them; only the
     * background run thread downloads them.
     */
    static final int FILESELECT_LOGZIP_0 = 5 ;
    static final int FILESELECT_LOGZIP_1 = 6 ;
    
    // overrides
    static final int LOGFETCH_STATUS0 = -5 ;
    /**
     * Negative field numbers that getField answers from logFetchStates and logFetchTimes instead
     * of passing them to the superclass.
     */
    static final int LOGFETCH_STATUS1 = -4 ;
    static final int LOGFETCH_DATE0 = -7 ;
    static final int LOGFETCH_DATE1 = -6 ;
    
    // overrides getField
    private enum LogFetchStatus { never, pending, active, complete, failed }

    // settings loaded once from Config
	private static boolean configLoaded = false ;
	/**
	 * These defaults are replaced from Config by the first initialize; logTimeout is in seconds
	 * (run multiplies by 1000) and keepEventDays in days.
	 */
	private static int logTimeout = 600 ;
	private static int retryCount = 30 ;
	private static int keepEventDays = 30 ;
	/**
	 * Read by run: "always", "primary", "any" or "never" decides alwaysFetch, which picks the
	 * logSize label.
	 */
	private static String logZipMode = "any" ;
	
	private static final boolean verbose = false ;
	
	/**
	 * Used by run to ask a controller to build its log archive; the listener is registered on it
	 * in initialize.
	 */
	private Https httpsClient ;
	private HttpsListener httpsListener ;
	/**
	 * currentErrors is filled by readHWfile and readEventFile when called with update true; poll
	 * moves it into previousErrors first, so compare can tell new strings from known ones by exact
	 * text.
	 */
	private Collection<String> currentErrors ;
	private Collection<String> previousErrors ;
    /**
     * A time of 0 means no stored events: deleteOldEvents then does nothing, and mergeEvents seeds
     * it with the current time.
     */
    private Date latestEventDate ;   // the oldest event (by monitor time) stored in the event history
	/**
	 * Null until start runs; checkForRestart and startLogFetch test whether it is still alive.
	 */
	private Thread fetchThread ;
	private String threadName ;

	// multiple files, multiple controllers
	private String remotePaths[] ;
	/**
	 * These four arrays are parallel, with one slot for each FILESELECT_* index.
	 */
	private String localPaths[] ;
	private int fileFlags[] ;    // FLAG_* bits per file
	/**
	 * Controller of each file: downloadFile uses port controllerIndex+1 as host, and error strings
	 * begin with "C" plus this value; -1 for the history file.
	 */
	private int controllerIndex[] ;
	/**
	 * readHWfile stores serials at the file index, so the two HW files must keep indexes 0 and 1.
	 */
	private String serialNumbers[] ;  // index must be controller
	/**
	 * Per controller: never, then pending (startLogFetch), then active once the device accepts the
	 * request, ending complete or failed; the matching time is reset at pending and active and
	 * drives the run timeout.
	 */
	private LogFetchStatus[] logFetchStates ;
	private Date[] logFetchTimes ;


    //-----------------------------------------------------------------
	// Initial Constructor.

	DeviceSW_HiC2nas ( String siteName , String siteLocation , String siteId , 
			String portNameA , String portNameB )
	{	super( '\u0132' );
		super.assign(15);
		// Port names are trimmed, and a blank name becomes "NOT_SET" so each port always has a
		// name.
		portA = newDevicePort( portNameA );
		portB = newDevicePort( portNameB );
		// Space is found and the record written under DataStore.lock, so no other entry can take
		// the same start address before this one is stored.
		synchronized ( DataStore.lock )
		{   startAddress = DataStore.findSpace( type );
            dBFields[0].set( siteName );
            dBFields[1].set( siteLocation );
            dBFields[3].set( siteId );
            dBFields[4].set( "New Entry" );  // updated by the 1st Poll
            // The temporary serial depends on the start address found above; renameDirectory later
            // replaces it with a controller serial from the HW files.
            dBFields[2].set( "TMP" + getStartAddress() );
            ((FieldLong)dBFields[12]).set( portA.getStartAddress() );
            ((FieldLong)dBFields[13]).set( portB.getStartAddress() );
            ((FieldInt)dBFields[6]).set( 12325 );
            DataStore.writeRecord( this );
        }
	    // Must follow the field setup, because the local paths built in initialize derive from
	    // field 2.
	    initialize();
	}

    //-----------------------------------------------------------------
	// Normal Read Constructor.
	// Read the fields from the randomAccessFile.

	DeviceSW_HiC2nas ( RandomAccessFile randomAccessFile )  throws IOException
	{	super( '\u0132' );
		super.assign(15);
		
		// Each field reads itself in array order from the current position of the file.
		for ( int i=0 ; i<dBFields.length ; i++ )  dBFields[i].read( randomAccessFile );
		// An empty serial gets the same "TMP"+address placeholder as a new entry, so the directory
		// name is never empty at start.
		if ( dBFields[2].toString().length() < 1 )
		{   dBFields[2].set( "TMP" + getStartAddress() );
            LogEntry.add( 48101 , "Creating Temporary Serial Nr: " + dBFields[2]  );
		}
		// initialize must come before the dynamic content below, because it builds the paths and
		// flag arrays those readers use.
		initialize();
		// dynamic content
		for ( int i=0 ; i<fileFlags.length ; i++ )  if ( (fileFlags[i] & FLAG_HARDWARE )  !=  0 )  readHWfile( i , true );
		// Scans the stored history to set latestEventDate to the earliest MonitorDate (column 7),
		// the date deleteOldEvents ages from.
		Dsc2nasReturn dr = readEventFile( FILESELECT_EHIST , false );
		if ( dr.valid )
		{   for ( int i=0 ; i<dr.two.length ; i++ )
			{   Date date = Util.displayTimestamp.parse( dr.two[ i][7] , new ParsePosition(0) );
				// The zero-time test lets the first parsed date replace the Date(0) placeholder
				// set by initialize.
				if ( latestEventDate.getTime()==0  ||  date.before( latestEventDate ) )
					latestEventDate = date ;
			}
		}
	}
	
    //-----------------------------------------------------------------
	// Shared setup.
	
	private void initialize()
	{	httpsClient = new Https();
		httpsListener = new HttpsListener( listenPort , 4096 );
		// A failed listener registration is only logged; construction continues.
		try { httpsClient.addHttpsEventListener( httpsListener ); }
		catch ( TooManyListenersException e )
		{   LogEntry.add( 48602 , "TOO MANT LISTENERS" );
		}
		// Field 2 must be non-empty here, since the local directory name below is built from it.
		if ( getField( 2 ).length() < 1 )   setField( 2 , getStartAddress() );

		// The paths use field 2 as it is now; renameDirectory rewrites every local path if that
		// field later changes.
		String localDir = getLocalDirectoryName() + File.separatorChar ;
		
		remotePaths = new String[7];
		localPaths = new String[7];
		fileFlags = new int[7] ;
		controllerIndex = new int[7] ;
		// Both controllers use the same remote paths; they differ only in which port's host
		// downloadFile connects to.
		remotePaths[FILESELECT_HW_0] = "cgi-bin/htm_nasinfo.pl";
		localPaths[FILESELECT_HW_0] = localDir + "p0_hwstatus.xml";
		fileFlags[FILESELECT_HW_0] = FLAG_HARDWARE | FLAG_ENABLED ;
		controllerIndex[FILESELECT_HW_0] = 0 ;
		remotePaths[FILESELECT_HW_1] = "cgi-bin/htm_nasinfo.pl";
		localPaths[FILESELECT_HW_1] = localDir + "p1_hwstatus.xml";
		fileFlags[FILESELECT_HW_1] = FLAG_HARDWARE | FLAG_ENABLED ;
		controllerIndex[FILESELECT_HW_1] = 1 ;
		remotePaths[FILESELECT_EV_0] = "cgi-bin/htm_getevent.pl";
		localPaths[FILESELECT_EV_0] = localDir + "p0_event.xml";
		fileFlags[FILESELECT_EV_0] = FLAG_BIT_16 | FLAG_ENABLED ;		
		controllerIndex[FILESELECT_EV_0] = 0 ;
		remotePaths[FILESELECT_EV_1] = "cgi-bin/htm_getevent.pl";
		localPaths[FILESELECT_EV_1] = localDir + "p1_event.xml";
		fileFlags[FILESELECT_EV_1] = FLAG_BIT_16 | FLAG_ENABLED ;		
		controllerIndex[FILESELECT_EV_1] = 1 ;
		remotePaths[FILESELECT_EHIST] = null ;
		localPaths[FILESELECT_EHIST] = localDir + "eventHistory.xml";
		fileFlags[FILESELECT_EHIST] = 0 ;
		controllerIndex[FILESELECT_EHIST] = -1 ;
		remotePaths[FILESELECT_LOGZIP_0] = "logs/naslog.tar.gz";
		localPaths[FILESELECT_LOGZIP_0] = localDir + "log0zip.tar.gz";
		fileFlags[FILESELECT_LOGZIP_0] = FLAG_ZIP ;		
		controllerIndex[FILESELECT_LOGZIP_0] = 0 ;
		remotePaths[FILESELECT_LOGZIP_1] = "logs/naslog.tar.gz";
		localPaths[FILESELECT_LOGZIP_1] = localDir + "log1zip.tar.gz";
		fileFlags[FILESELECT_LOGZIP_1] = FLAG_ZIP ;		
		controllerIndex[FILESELECT_LOGZIP_1] = 1 ;

		// initialize the rest of the dynamic data
		serialNumbers = new String[2] ;
		// Date(0) serves as the "no stored events" marker described at latestEventDate.
		latestEventDate = new Date(0);
		logFetchTimes = new Date[2] ;
		logFetchStates = new LogFetchStatus[2] ;
		logFetchTimes[0] = new Date(0) ;
		logFetchTimes[1] = new Date(0) ;
		logFetchStates[0] = LogFetchStatus.never ;
		logFetchStates[1] = LogFetchStatus.never ;
		fetchThread = null ;
		// previousErrors is not set here; poll copies this list into it before anything reads it.
		currentErrors = new ArrayList<String>();
		
		// Names are stored by column index, and writeEventFile writes them in that order: Date,
		// ReportOn, ClusterNodeId, Severity, Source, Desc, Serial, MonitorDate, NewReport.
		if ( eventFieldNames == null )
		{   eventFieldNames = new String[9];
            eventFieldNames[0] = "Date";
            eventFieldNames[7] = "MonitorDate";
            eventFieldNames[1] = "ReportOn";
            eventFieldNames[2] = "ClusterNodeId";
            eventFieldNames[3] = "Severity";
            eventFieldNames[4] = "Source";
            eventFieldNames[5] = "Desc";
            eventFieldNames[6] = "Serial";
            eventFieldNames[8] = "NewReport";
        }

        // Only the first instance loads these settings; later instances share the static values.
        if ( !configLoaded )
		{	configLoaded = true ;
			keepEventDays = Config.getPint( "C2NASkeepEvents" , keepEventDays ) ;
            logTimeout = Config.getPint( "C2NASlogTime" , logTimeout ) ;
            logZipMode = Config.getPString( "C2NASlogZip" , "any" ) ;
        }
	}


    //-----------------------------------------------------------------
	// Make a DevicePort
	
	private DevicePort newDevicePort( String name )
	{   String trimmed = name.trim();
        // A name of only whitespace trims to empty and so also becomes "NOT_SET".
        if ( trimmed == null || trimmed.length() < 1 )  trimmed = "NOT_SET";
        return new DevicePort( trimmed , 1 );
	}
	
    //-----------------------------------------------------------------
	// MERGE new events into the event history file (newest first)
	
	private void mergeEvents( Dsc2nasReturn dr )
	{   if ( !dr.valid  ||  dr.two  ==  null ) return ;
	    int eix = 0 ;   // event index
	    // A missing or unreadable history is treated as an empty one, so the merged result holds
	    // just the new events.
	    Dsc2nasReturn dr1 = readEventFile( FILESELECT_EHIST , false );
	    if ( !dr1.valid  ||  dr1.two  ==  null )
	    {   dr1.two = new String[0][9] ;
	        dr1.valid = true ;
	    }
		// New rows go first, then every existing history row in its old order.
		String[][] combined = new String[dr1.two.length + dr.two.length][9] ;
		Date now = new Date();
		// Seeds the aging reference on the first merge so deleteOldEvents has a date to compare.
		if ( latestEventDate ==  null  || latestEventDate.getTime() == 0 )   latestEventDate = now ;
		String nowTxt = Util.date2String( now , Util.displayTimestamp );
		// Downloaded events are copied last to first, so for device rows A, B, C the history
		// starts C, B, A, followed by the older history.
		for ( int i=dr.two.length-1 ; i >=0 ; i-- )
		{   for ( int e=0 ; e<9 ; e++ )    combined[eix][e] = dr.two[i][e];
			String newReport = "No" ;
			// Only error and warning events get NewReport "Yes"; produceReport turns those back to
			// "No" after a report includes them.
			if ( "error".equalsIgnoreCase(combined[eix][3]) || "warning".equalsIgnoreCase(combined[eix][3]) )
				newReport = "Yes" ;
			// MonitorDate is the monitor's own time of merging, not the device's event date;
			// deleteOldEvents ages rows by this column.
			combined[eix][7] = nowTxt ;
			combined[eix][8] = newReport ;
			eix++ ;
		}
		for ( int i=0 ; i<dr1.two.length ; i++ )
		{   for ( int e=0 ; e<9 ; e++ )    combined[eix][e] = dr1.two[i][e];
			eix++ ;
		}
		dr1.two = combined ;
		writeEventFile( dr1 );
	}

    //-----------------------------------------------------------------
	//  STANDARD CONTROL METHODS
	//-----------------------------------------------------------------

	// Compares the errors found in this poll with those of the previous poll.
	// New errors are reported and trigger a log fetch on the affected controllers.
	// Returns true if there is an EXCEPTION to be reported.
	
	boolean compare()
	{	boolean exception = false ;
        // sevCount counts only errors absent from the previous poll, while exceptionCount counts
        // all current errors.
        int sevCount = 0 ;
        int exceptionCount = 0 ;
	    // Bit 1 collects new errors whose text starts "C0" and bit 2 all other new errors; each
	    // set bit starts a log fetch on that controller.
	    int scrublen = 0 ;
	    StringBuilder severeFirst = new StringBuilder();
	    StringBuilder exceptionFirst = new StringBuilder();

	    Iterator<String> iterator = currentErrors.iterator();
        boolean knownError ;
        while ( iterator.hasNext() )
        {   String element = iterator.next();
			// An error is known only if the identical string was in the previous poll's list.
			knownError = previousErrors.contains( element );
        	if ( Config.debug( 4096 ) )
        		LogEntry.add( 48436 , "Check Error " + element + ", known? " + knownError );
        	exceptionCount++ ;
        	if ( exceptionFirst.length() > 0 )  exceptionFirst.append( ", " );
            exceptionFirst.append( element );
            if ( !knownError )	// if it is different, report it
            {   sevCount++ ;
            	if ( severeFirst.length() > 0 )  severeFirst.append( ", " );
                severeFirst.append( element );
                exception = true ;
                if ( element.startsWith( "C0" ) )  scrublen |= 1 ;
				else scrublen |= 2 ;
            }
        }

		// report new errors, otherwise flag the known ones
		String exceptionLog = ( exceptionCount == 1 ) ? exceptionFirst.toString() : 
			"" + exceptionCount + " Errors" ;
		// New errors are named when fewer than 3, else counted: two new errors give "C0 Fan-1, C1
		// Fan-2", three give "3 Errors". The log text counts all current errors, known ones
		// included.
		String exceptionDescription = ( sevCount < 3 ) ? severeFirst.toString() :
			"" + sevCount + " Errors" ;
		// A report, and log fetches for the affected controllers, happen only when there is a new
		// error and reportFailure returns true.
		if ( exception  &&  reportFailure( 4 , exceptionLog , exceptionDescription ) )
		{   produceReport('I' );
            LogEntry.add( 48103 ,  "Incident Report for " + toString() );
            if ( ( scrublen & 1 ) != 0 )  startLogFetch( 0 );
			if ( ( scrublen & 2 ) != 0 )  startLogFetch( 1 );
		}
		else if ( exceptionCount > 0 )
        {   exception = true ;
	        setStatus( 15 , 4 );
        	String txt = ( exceptionCount == 1 ) ? exceptionFirst.toString() : 
        				"" + exceptionCount + " Errors" ;
        		setField( 4 , txt );
        }
		return exception ;
	}
		
    //-----------------------------------------------------------------
	//  Copies file content for inserting into xml report file.
	
	String copyFile ( String filename , String top )
	{   FileReader one = null ;
		BufferedReader two = null ;
		String line ;
		String nicely ;
		StringBuilder result = new StringBuilder( 5000 );
		try
		{   one = new FileReader ( filename );
			two = new BufferedReader ( one );
			while ( ( line = two.readLine() ) !=  null )
			{   nicely = line.replaceAll( "<>" , "!=" );
				result.append( nicely );
				result.append( "\r\n" );
			}
			one.close();
		}
		catch ( java.io.IOException e )
		{   LogEntry.add( 48604 , "CANNOT READ " + filename + ": " + e );
			// An unreadable file yields an empty string, so the report gets an empty element
			// rather than an error.
			return "" ;
		}
		String headStart = "<" + top + ">" ;
		String tailStart = "</" + top + ">" ;
		int headat = result.indexOf( headStart );
		int tailat = result.indexOf( tailStart );
		// A missing open or close tag, or a close tag before the open one, gives "". Only the
		// exact text "<Report>" matches, so an opening tag with attributes is not found.
		if ( headat < 0  ||  tailat < 0  ||  headat > tailat )  return "" ;
		return result.substring( headat + headStart.length() , tailat ).toString();
	}
    
    //-----------------------------------------------------------------
	// Get Field Value as a String.
	// Handles the device specific fields, else passes up.
	
    String getField( int f )
    {   switch (f)
        {   case -10:  return "Example Essential NAS Platform" ;
        	case -11:  return "NAS Storage" ;
        	// Before any log fetch these format the Date(0) placeholder.
        	case LOGFETCH_DATE0:  return Util.date2String( logFetchTimes[0] , Util.dayTime );
        	case LOGFETCH_DATE1:  return Util.date2String( logFetchTimes[1] , Util.dayTime );
        	case LOGFETCH_STATUS0:  return logFetchStates[0].toString();
        	case LOGFETCH_STATUS1:  return logFetchStates[1].toString();
            default:  return super.getField( f );
        }
    }

    //-----------------------------------------------------------------
	// Returns path to local directory to retrieve files
	
	String getLocalDirectoryName()
	{   return SoftPoll.fileStore + File.separatorChar + deviceDirName + 
            File.separatorChar + getField( 2 );
	}

    //-----------------------------------------------------------------
	// Fetch a single file to local directory.
	
	private boolean downloadFile(int fileIndex)
	{	boolean success = false ;
		// Controller 0 uses port 1 and controller 1 uses port 2; the port's name is taken as the
		// host, with HTTPS port 443.
		IpAddressPort httpsAgent = new IpAddressPort( getPort(controllerIndex[fileIndex]+1).getName() , 443 );
		String fullRemotePath = "https://" + httpsAgent.ipAddress + ":" + httpsAgent.port + 
			"/" + remotePaths[fileIndex];
		String fullLocalPath = localPaths[fileIndex];
		String what = "";
		InputStream input = null;
		OutputStream output = null;

		byte[]buf = new byte[1024];

    	if ( Config.debug( 4096 ) )
    		LogEntry.add( 48408 , "Device " + toString() +
    						" download start: " + fullRemotePath );

    	// intialize flags to failure, upgrade it when all done
    	fileFlags[fileIndex] &= ~FLAG_FETCHED ;
    	fileFlags[fileIndex] |= FLAG_FAILED ;
    	
		try
		{
			what = "download" ;
			URLConnection connection = ( new URL( fullRemotePath ) ).openConnection();
			if ( connection.getClass().getName().contains("HttpsURLConnection") ) 
			{   ((HttpsURLConnection)connection).setHostnameVerifier(new HostnameVerifier()
				{   public boolean verify( String s , SSLSession sslSession ) { return true; } });
			}
			connection.connect();
			input = new BufferedInputStream( connection.getInputStream() );
			File clientDir = new File( fullLocalPath );
			// The local file is recreated, replacing any earlier copy.
			output = new FileOutputStream( clientDir );
			int total = 0 ;  
			int bytesRead ;			
			// Copies until read returns -1; an empty body still counts as a successful fetch, with
			// Length=0 logged.
			while ( (bytesRead = input.read( buf ) ) >  0 )
			{   output.write( buf , 0 , bytesRead );
				total += bytesRead ;
			}
			
			// Streams are nulled after closing so the finally block does not close them again.
			input.close(); input = null;
			output.close(); output = null;
			
			LogEntry.add( 48111 , 
						"Fetch from " + fullRemotePath + " to " + fullLocalPath + ", Length=" + total );
			fileFlags[fileIndex] &= ~FLAG_FAILED ;
			fileFlags[fileIndex] |= FLAG_FETCHED ;
			success = true ;
		}
		catch (MalformedURLException badurl)
		{   LogEntry.add( 48509 , "File Download, Bad URL: " + fullRemotePath );
		}
		catch (IOException badrd)
		{   LogEntry.add( 48510 , 
					"Failed to " + what + ": [" + fullRemotePath + "] - " + badrd ) ;
		}
		finally
		{	try
			{   if ( input != null )  input.close();
				if ( output != null )  output.close();
			}
			catch ( IOException e )  {  ;	}
		}
		return success;
	}
	

    //-----------------------------------------------------------------
	//  returns text of 1st sub-element matching that name within the passed in element,
	//  or "" if there is none
	
	private String getXmlText( XmlElement topNode , String subTag )
	{   if ( topNode  ==  null )  return "" ;
		XmlElement eParm = topNode.getSubFirst( subTag );
		if ( eParm  ==  null )  return "" ;
		return eParm.text ;
	}

    //-----------------------------------------------------------------
	//  scan the database for another active NAS entry sharing a port name
	//  or serial number; if found, mark this one as a deleted duplicate
	
	private boolean checkDuplicate()
	{   for ( DeviceSoftware dFound = (DeviceSoftware) DeviceSoftware.getFirst() ;
	    			dFound != null ; dFound = (DeviceSoftware) dFound.getNext() )
	    {   if ( dFound ==  this )  continue ;
	        // Records whose low status nibble is 3, the value this method sets for duplicates, are
	        // skipped, so a marked duplicate never blocks another entry.
	        if ( (dFound.getStatus() & 0xf) ==  3 )  continue ;
	        // Only records whose status bits 4-11 equal exactly 32 are compared.
	        if ( (dFound.getStatus() & 0xff0) !=  32 )  continue ;
	        // Any of the four port pairings or an equal field 2 makes a match; since portName
	        // gives empty ports "this" or "other", two empty ports never match.
	        if ( (portName( dFound, 1 ).equals( portName( this, 1 ) )) 
	                                        || (portName( dFound, 1 ).equals( portName( this, 2 ) )) 
	                                        || (portName( dFound, 2 ).equals( portName( this, 1 ) ))  
	                                        || (portName( dFound, 2 ).equals( portName( this, 2 ) ))
	                                        || dFound.getField( 2 ).equals( getField( 2 ) ) ) 
	        {
	            // This entry, not the one found, is marked and written at once; poll then skips
	            // all polling.
	            setStatus( 15 , 3 );
	            setField( 4  , "Duplicate" );
	            DataStore.writeRecord( this );
	            LogEntry.add( 48115 , "Duplicate of " + dFound );
	            return true ;
	        }
	    }
	    return false ;
	}

    //-----------------------------------------------------------------
	//  get port name, or default if none in use
	
	private String portName( DeviceSoftware sw, int which )
	{   String name = sw.getPort( which ).getName();
	    if ( name  ==  null  ||  name.length()  <  1 )    // the port is empty, use the "this" or "other" marker
	        name = sw  ==  this ? "this" : "other" ;
	    return name ;
	}

    //-----------------------------------------------------------------
	// Polling method.  Performs special tests in addition to 
	// polling each service port.

	protected synchronized boolean poll()
	{   // first, check for duplicates of this host
	    // if we are, destroy us and return false
	    if ( checkDuplicate() )  return false ;
	    
	    // initialize lists
        previousErrors = currentErrors ;
        currentErrors = new ArrayList<String>();
        boolean[] connectionOk = new boolean[2] ;
        connectionOk[0] = false ;
        connectionOk[1] = false ;
        // gloabal success flags (1 or more good set to true)
		boolean gotoEvents = false ;
		int ok_files = 0;
        int tot_files = 0;
        
		// make the target directory if necessary
		String localDirectoryName = getLocalDirectoryName() ;
		File localDirectory = new File( localDirectoryName );
		// A missing directory is created; if that fails, no download is tried and the poll ends
		// with status 3 and "Directory Error".
		if ( !localDirectory.isDirectory()  &&  !localDirectory.mkdirs()  )
		{   // make directory failed, all files are assumed to fail
		    LogEntry.add( 48616 , 
					        "FAILED TO ESTABLISH TARGET DIRECTORY: " + localDirectoryName );
		    setStatus( 15 , 3 );
            setField( 4 , "Directory Error" );
            return false ;
		}

		// download each file that is flagged enabled
		for ( int fileIndex = 0 ; fileIndex < fileFlags.length ; fileIndex++ )
        {   if ( ( fileFlags[fileIndex] & FLAG_ENABLED )  !=  0 )
            {   if ( downloadFile( fileIndex ) )
	            {   gotoEvents = true ;
	                // After a successful download FETCHED is set, so HW files go to readHWfile and
	                // event files to mergeEvents. readEventFile with update true adds every error
	                // or warning still in the device file, so a lasting event stays known across
	                // polls.
	                switch ( fileFlags[fileIndex] & ( FLAG_HARDWARE | FLAG_BIT_16 | FLAG_FETCHED ) )
	            	{   case FLAG_HARDWARE | FLAG_FETCHED :  readHWfile( fileIndex , true );
	            								break ;
	            	    case FLAG_BIT_16 | FLAG_FETCHED :  mergeEvents( readEventFile( fileIndex , true ) );
	            								break ;
	            	}
	            }
	            tot_files++ ;
	            // A file counts as good only if downloaded and parsed without a format error; a HW
	            // file lacking <Config> still counts. One good file marks its controller
	            // reachable.
	            if ( (fileFlags[fileIndex] & ( FLAG_FAILED | FLAG_INVALID ) )  ==  0 )
	            {	connectionOk[controllerIndex[fileIndex]] = true ;
	                ok_files++ ;
	            }
            }
        }
		// if the serial number changed, rename the directory where the data is stored
		renameDirectory();

	    // now delete old events as necessary
		deleteOldEvents();
		
		// Each port's status bits under mask 240 become 32 if any file from its controller was
		// good, else 16.
		if ( portA != null )
            portA.setStatus( 240 , 
                    connectionOk[0] ? 32 : 16 );
        if ( portB != null )
            portB.setStatus( 240 , 
                    connectionOk[1] ? 32 : 16 );

        boolean exception = false ;
        // With no good file, the error text is "File Error" if some download succeeded but failed
        // to parse, and "Poll Error" if nothing downloaded.
        if ( ok_files < 1 )    
		{   // total failure detected
			setStatus( 15 , 2 );
			if ( reportFailure( 2 , 
			            (gotoEvents  ?  "File Error"  :  "Poll Error") , null ) )
			{	produceReport('I');
                LogEntry.add( 48117 , 
                				"Incident Report for " + toString() );
			}
		}
		else // compare uses currentErrors to check for previous fault notifications
		{   exception = compare();
			// This unbraced if guards the whole if/else below, so status and field 4 change only
			// when compare found no exception.
			if ( !exception )
			if ( tot_files == ok_files )   // all present, check for errors in files
			{   setStatus( 15 , 1 );
				setField( 4 , "Okay" ) ;
			}
			else // ok files < tot
            {   setStatus( 15 , 1 );
                // Partial success shows a count, for example "3/4 Fetched".
                setField( 4 , "" + ok_files + '/' + tot_files + " Fetched" );
            }
		}
		
		// set fetch date if any file was fetched (don't care they had no data)
		if ( gotoEvents )  setDate( 8 );
        setDate( 7 );
        DataStore.writeRecord( this );
		return exception ;
	}

    //-----------------------------------------------------------------
	// Generate and transmit a response to a failed poll alert.
	
	synchronized void produceReport( char type )
	{   boolean good = false ;
		// reportDate is recorded when the report is built, whether or not writing it succeeds.
		reportDate = new Date() ;
		ReportFile outFile = null;
		try 
		{   outFile = new ReportFile( this, "C2NAS" , type );
			outFile.write( buildReport( ));
			// buildReport, called inside write, sets xferTypeOffset, so this call must follow it.
			outFile.setXferTypeOffset( xferTypeOffset );
			good = true ;
		}
		catch ( IOException e )
		{   LogEntry.add( 48606 , 
							"FAILED TO CREATE REPORT: " + e ) ;
		}
		// close gets whether the write succeeded.
		if ( outFile != null )  outFile.close( good );
		
        // rewrite the event file if any New flags are set
	    Dsc2nasReturn dr = readEventFile( FILESELECT_EHIST , false );
        if ( dr != null  &&  dr.valid  &&  dr.two  !=  null )
        {   boolean writeIt = false ;
            for ( int i=0 ; i<dr.two.length ; i++ )
            {   if ( "yes".equalsIgnoreCase( dr.two[i][8] ) )
                {   dr.two[i][8] = "No" ;
                    writeIt = true ;							 
                }
            }
            if ( writeIt )  writeEventFile( dr );
        }
        else LogEntry.add( 48118 , "No Event Data to ReWrite after Report" );
	}
	
    //-----------------------------------------------------------------
	// Read an event XML file.  With update set, error and warning events
	// are added to the current error list.
	
	Dsc2nasReturn readEventFile( int fileIndex , boolean update )
	{   Dsc2nasReturn dr = new Dsc2nasReturn() ;
		Vector<String[]> vector = null ;
		// The invalid flag is cleared first and set again only on a format error, so it always
		// reflects the latest parse.
		fileFlags[fileIndex] &= ~FLAG_INVALID ;

		XmlFile xmlfile = new XmlFile( localPaths[fileIndex] );
		XmlElement topNode = xmlfile.getTopLevel();

		// The root element must be <Report>; otherwise the file is flagged invalid and dr is
		// returned without rows.
		if ( topNode  ==  null  ||  !topNode.tagName.equals( "Report" ) ) 
		{   LogEntry.add( 48519 , 
							"Event '" + localPaths[fileIndex] + "' Format Error: No Top-level Element" );
			fileFlags[fileIndex] |= FLAG_INVALID ;
			return dr ;
		}
		XmlElement[] entries = topNode.getSubAll( "Event" );
		for ( XmlElement element : entries )
		{   String[] recent = new String[eventFieldNames.length];
			// Each column is read by its element name; a missing child gives "".
			for ( int i=0 ; i<eventFieldNames.length ; i++ ) 
				recent[i] = getXmlText( element , eventFieldNames[i] );
			if ( vector  ==  null )  vector = new Vector<String[]>( 20 );
			vector.add( recent );
			// With update set, an error or warning event becomes, for example, "C1 Event [<Date>]
			// <Desc>".
			if ( update )
			{   String eventDateString = recent[0] ;
				String eventSeverity = recent[3] ;
				String eventDesc = recent[5] ;
				if ( eventSeverity.equalsIgnoreCase("error") || eventSeverity.equalsIgnoreCase("warning") )
					currentErrors.add( new StringBuffer().append("C").append( String.valueOf( controllerIndex[fileIndex] ) )
						.append(" Event [").append( eventDateString ).append("] ").append( eventDesc ).toString() );
			}
		}
		// dr.valid is set only when at least one Event element was read, so an empty <Report>
		// returns no rows.
		if ( vector != null )
		{	dr.two = (String[][]) vector.toArray( new String[ vector.size() ][ eventFieldNames.length ] );
			dr.valid = true ;
		}
		return dr ;
	}

    //-----------------------------------------------------------------
	// Read a file containing hardware status info.
	
	Dsc2nasReturn readHWfile( int fileIndex , boolean update )
	{   Dsc2nasReturn dr = new Dsc2nasReturn();
		Vector<String[]> vector = null;
		// As in readEventFile, the invalid flag is reset first and set only for a missing <Report>
		// or <Unit>.
		fileFlags[fileIndex] &= ~FLAG_INVALID ;

		XmlFile xmlfile = new XmlFile( localPaths[fileIndex] );
		XmlElement topNode = xmlfile.getTopLevel();

		if ( topNode  ==  null  ||  !topNode.tagName.equals("Report") ) 
		{   LogEntry.add( 48520 , 
							"HW Status '" + localPaths[fileIndex] + "' Format Error: No Top-level Element" );
			fileFlags[fileIndex] |= FLAG_INVALID ;
			return dr ;
		}
		XmlElement unit = topNode.getSubFirst( "Unit" );
		if ( unit  ==  null )
		{   LogEntry.add( 48521 , 
							"HW Status '" + localPaths[fileIndex] + "' Format Error: No <Unit> Element" );
			fileFlags[fileIndex] |= FLAG_INVALID ;
			return dr ;
		}
		serialNumbers[fileIndex] = getXmlText( unit, "SerialNumber" );

		// Without update, the summary row holds node id, serial, OS version and boot date, plus
		// one row per item; with update, only error strings are built.
		if ( !update )
        {   dr.one = new String[4];
            dr.one[0] = getXmlText( unit, "ClusterNodeId" );
            dr.one[1] = serialNumbers[fileIndex] ;
            dr.one[2] = getXmlText( unit, "NasOsVersion" );
            dr.one[3] = getXmlText( unit, "BootDate" );
        }
		// The file is valid once <Unit> is found, even if <Config> is missing.
		dr.valid = true ;
		XmlElement config = topNode.getSubFirst("Config");
		if ( config  ==  null )
		{   LogEntry.add( 48522 , 
							"HW Status '" + localPaths[fileIndex] + "' Format Error: No <Config> Element" );
			return dr ;
		}
		if ( !update )  vector = new Vector<String[]>(20);
		// Each child tag name of <Config> is an item type; a null entry ends the list.
		String[] types = config.getSubHeads();     // each list of type (records of array)
		for ( String type : types )
		{   if ( type == null ) break;
			XmlElement[] items = config.getSubAll( type );
			for ( XmlElement item : items )
			{   String index = getXmlText( item, "Index" );
				String slot = getXmlText( item, "Slot" );
				String itype = getXmlText( item, "Type" );
				String status = getXmlText( item, "Status" );
				if ( !update )
				{	String[] recent = new String[5];
					recent[0] = type ;
					recent[1] = index ;
					recent[2] = slot ;
					recent[3] = itype ;
					recent[4] = status ;
					vector.add( recent );
				}
				// Any status other than OK or NOT INSTALLED (any case) is an error. Type "Fan",
				// index "2", slot "3" and type "PSU" on controller 0 give "C0 Fan-2[3,PSU]"; with
				// no slot, "C0 Fan-2[PSU]".
				if ( update && !"OK".equalsIgnoreCase( status )  &&  !"NOT INSTALLED".equalsIgnoreCase( status ) )
				{   StringBuilder genmsg = new StringBuilder( 60 );
					genmsg.append( 'C' );
					genmsg.append( String.valueOf( controllerIndex[fileIndex] ) );
					genmsg.append( ' ' );
					genmsg.append( type );
					if ( index.length() > 0 )
					{   genmsg.append( '-' );
						genmsg.append( index );
					}
					if ( slot.length() > 0  ||  itype.length() > 0 )   // have SLOT or ITYPE
					{   genmsg.append( '[' );
						genmsg.append( slot );
						if ( slot.length() > 0  &&  itype.length() > 0 )
							genmsg.append( ',' );
						genmsg.append( itype );
						genmsg.append( ']' );
					}
					String notice = genmsg.toString();
					// An identical string is added only once per poll.
					if ( !currentErrors.contains( notice ) )
					{   currentErrors.add( notice );
						if ( Config.debug( 4096 ) )
							LogEntry.add( 48412 , "Adding Error: " + notice );
					}
				}
			}
		}
		if ( vector != null )
			dr.two = (String[][]) vector.toArray( new String[ vector.size() ][ 5 ] );
		return dr ;
	}

    //-----------------------------------------------------------------
	// Delete old events from the event file.
	
	private void deleteOldEvents()
	{   if ( latestEventDate.getTime() ==  0 )  return ;
		// The long factors keep the product from overflowing int: 30 days is 2,592,000,000 ms.
		Date oldLimit = new Date( (new Date()).getTime() - keepEventDays * 24L * 3600L * 1000L );
		// If even the oldest stored event is newer than the limit, the file is not read at all.
		if ( latestEventDate.after( oldLimit ) )  return ;
		
        Dsc2nasReturn dr = readEventFile( FILESELECT_EHIST , false );
        if ( !dr.valid  ||  dr.two ==  null )  return ;

        int i ;
        // Scans from the bottom, where mergeEvents leaves the oldest rows, dropping rows until one
        // is newer than the limit; that row becomes the new oldest.
        for ( i = dr.two.length-1 ; i >= 0 ; i-- )
        {   Date parsed = Util.displayTimestamp.parse( dr.two[ i ][7] , new ParsePosition(0) );
            if ( parsed.after( oldLimit ) )
            {   latestEventDate = parsed ;
                break;
            }
            // Dropped rows become nulls at the end, and writeEventFile stops at the first null.
            dr.two[i] = null ; // drop this one
        }
        // i is now the last one to keep, or -1 if none
        if ( i < 0 )
        {   latestEventDate = new Date(0) ;
        	File file = new File( localPaths[ FILESELECT_EHIST ] );
        	LogEntry.add( 48113 , "Delete all events? " + file.delete() );
        	return ;
        }
        LogEntry.add( 48123 , "Delete " + ( dr.two.length - i ) + " events" );
        writeEventFile( dr );
	}

    //-----------------------------------------------------------------
	// Creates the XML report file.
	
	private String buildReport()
	{   StringBuffer report = new StringBuffer( 5000 );
        // With HideIPaddresses set to "yes", each port name is replaced by the HiddenIPtext
        // setting.
        boolean isHidden = "yes".equalsIgnoreCase( Config.getPString( "HideIPaddresses" , "no" ) ) ;
		String text ;
		report.append( "<?xml version=\"1.0\"?>\r\n" );
		report.append( "<Report><Unit>\r\n" );
		report.append( Util.xmlField( "Serial" , dBFields[2].toString() ) );
		report.append( Util.xmlField( "SiteID" , dBFields[3].toString() ) );
		report.append( Util.xmlField( "SiteName" , dBFields[0].toString() ) );
		report.append( Util.xmlField( "SiteLocation" , dBFields[1].toString() ) );
		// 1 per connected port
		for ( int i=1 ; i<=2 ; i++ )
		{   if ( isHidden )  text = Config.getPString( "HiddenIPtext" , "(hidden)" );
            else  text = getPort( i ).getName() ;
	        report.append( Util.xmlField( "SiteIPAddress" + i , text ) );
		}
		report.append( Util.xmlField( "ReportTime" , Util.date2String( new Date() , Util.fullTimestamp ) ) );
		report.append( Util.xmlField( "LastCommunication" , Util.date2String( getDate( 7 ) , Util.fullTimestamp ) ) );
		// put an empty visible field to get modified as we find out how the call was made
		xferTypeOffset = report.length() ;
		report.append( "<XferType>FTP   </XferType>" );
		// CommError is "True" when the low status nibble is 2, the value poll sets when no file
		// was good.
		report.append( Util.xmlField( "CommError" , 
						( ( getStatus() & 0xf ) == 2 ) ? "True" : "False" ) );
		report.append( "</Unit>\r\n" );
		report.append( "<FileStatus>\r\n" );
		// a single element for each remote file
		for ( int i = 0 ; i < fileFlags.length ; i++ )
		{   if ( ( fileFlags[i] & FLAG_ENABLED ) == 0 )  continue;
			report.append( "<File Name=\"" + remotePaths[i] );
			report.append( "\" Controller=\"" + controllerIndex[i] );
			String status = "Never" ;
			int flags = fileFlags[i] ;
			// Status precedence is Invalid, then Failed, then Success, then Never for a file not
			// yet tried.
			if ( ( flags & FLAG_INVALID ) != 0 ) status = "Invalid" ;
			else if ( ( flags & FLAG_FAILED ) != 0 ) status = "Failed" ;
			else if ( ( flags & FLAG_FETCHED ) != 0 ) status = "Success" ;
			report.append( "\" Status=\"" + status + "\"/>\r\n" );
		}
		report.append( "</FileStatus>\r\n" );
		// contents of each controller HW file
		report.append( "<HardwareStatus>\r\n" );
		// Each HW file's <Report> body is embedded, labelled with its controller number.
		for ( int i = 0 ; i < fileFlags.length ; i++ )
		{	if ( (fileFlags[i] & FLAG_HARDWARE) == 0 )  continue ;	
			report.append( "<Controller>\r\n" );
			report.append( Util.xmlField( "ControllerNumber"  , String.valueOf( controllerIndex[i] ) ) );
			report.append( copyFile ( localPaths[i] , "Report" ) );
			report.append( "</Controller>\r\n" );
		}
		report.append( "</HardwareStatus>\r\n" );
		// contents of common event history file
		report.append( "<Events>\r\n" );
		report.append( copyFile ( localPaths[ FILESELECT_EHIST ] , "Report" ) );
		report.append( "</Events>\r\n" );
		report.append( "</Report>\r\n" );
		return report.toString();
	}
	
    //-----------------------------------------------------------------
	// Background log fetch thread: requests log collection on each pending
	// controller, then downloads and reports the log archives
	
	public void run()
	{	int controller = 0 ;  // controller being processed, flagged failed on error
		boolean getlog ;
        boolean alwaysFetch = logZipMode.equalsIgnoreCase( "always" );
        // With mode "primary", only a DialUp agent that is also the first enabled agent sets
        // alwaysFetch. For agents [enabled network, enabled DialUp], "primary" leaves it false
        // while "any" sets it true. The loop stops early once alwaysFetch is true.
        int primaryIndex = -1 ;
        int agentIndex = 0 ;
        
        // count agent instances to determine the first enabled
    	for ( Enumeration agents = CallHomeAgent.getAgentsEnumerator() ;
                        agents.hasMoreElements() && !alwaysFetch ; agentIndex++ )
            {   CallHomeAgent agent = CallHomeAgent.getNextAgent( agents );
                if ( agent.getEnabled().equals( "yes" )  &&  primaryIndex < 0 )
                	primaryIndex = agentIndex ;
                if ( agent.getType().equals( "DialUp" ) )
                {   if ( logZipMode.equalsIgnoreCase( "primary" ) && primaryIndex == agentIndex )
                        alwaysFetch = true ;
                    if ( logZipMode.equalsIgnoreCase( "any" ) )   alwaysFetch = true ;
                }
            }
        // "never" overrides whatever the agent scan decided.
        if ( logZipMode.equalsIgnoreCase( "never" ) )   alwaysFetch = false ;
        
		try
		{   HitDFmon.INSTANCE.registerDaemonThread( this );
			LogEntry.add( 48124 , "C2NAS Log Fetch Thread Starting" );
			getlog = true ;
			// Passes repeat while a controller was just moved to active or is still waiting for
			// its archive, with 10 seconds between passes; the thread ends when no pass sets
			// getlog.
			while ( getlog )
			{	getlog = false ;
				for ( controller = 0 ; controller < 2 ; controller++ )  synchronized ( logFetchStates[controller] )
				{   switch ( logFetchStates[controller] )
					{   case pending :
						{	String msg = null ;
							String logSize = alwaysFetch ? "normal" : "detail" ;
							IpAddressPort httpsAgent = new IpAddressPort( getPort(controller+1).getName() , 443 );
							try
							{	httpsClient.setLocalFile( null ) ;
								httpsClient.get( "https://" + httpsAgent.ipAddress + ":" + httpsAgent.port + 
									"/cgi-bin/htm_getlog.pl" );
								
								String msgtxt = new String ( httpsClient.getTransferredData() );
								msgtxt = msgtxt.toUpperCase();
								LogEntry.add( 48425 , "LogResponse: '" + msgtxt + "'" );
								if ( msgtxt == null )  msg = "LOG FETCH FAILED: NO RESPONSE TO GETLOG" ;
								else if ( msgtxt.indexOf( "OK" ) < 0 )  msg = "LOG FETCH FAILED: " + msgtxt ;
								else
								{   logFetchStates[controller] = LogFetchStatus.active ;
                                    logFetchTimes[controller] = new Date();
                                    getlog = true ;   // set flag so repeater runs
									LogEntry.add( 48126 , "Successfully Requested getlog, size=" + logSize + ", controller: " + controller );
								}
							}
							catch ( NullPointerException badu )
							{   msg = "FAILED FETCHING LOGZIP: [" + controller + "] " + badu ;
							}
							catch ( TelteTixSSLException e )
							{   msg = "FAILED TO FETCH LOGZIP: [" + controller + "] " + e ;
							}
							if ( msg != null )
							{   LogEntry.add( 48627 , msg );
							    logFetchStates[controller] = LogFetchStatus.failed ;
							}
						}
						break ;
						
					case active :    // try to download it
                        // Controller 0 uses the first archive slot, controller 1 the second.
                        int filenum = controller==0 ? FILESELECT_LOGZIP_0 : FILESELECT_LOGZIP_1 ;
                        if ( downloadFile( filenum ) )
						{   logFetchStates[controller] = LogFetchStatus.complete ;
							boolean successfulTransfer = false ;
							// it arrived !!! pass it along to the reporting mechanism
				            ReportFile outFile = null;
					        try 
					        {   outFile = new ReportFile( this , 
		                                    "C2NASZIP" + String.valueOf( controller ) , 'I' );
	                            int readlen ;
	                            byte [] inbuf = new byte[1000];
	                            InputStream fileInput = new FileInputStream( localPaths[filenum] );
		                        while ( (readlen=fileInput.read( inbuf ) ) > 0 )
		                            outFile.write( inbuf , readlen );
		                        fileInput.close();
	                            successfulTransfer = true ;
					        }
		                    catch ( IOException e )
		                    {   LogEntry.add( 48606 , "FAILED TO REPORT LOGZIP: " + e );
				            }
					        if ( outFile != null )  outFile.close( successfulTransfer );
						}
						else if ( (new Date()).getTime() - logFetchTimes[controller].getTime() > logTimeout * 1000 )
						{	logFetchStates[controller] = LogFetchStatus.failed ;
							String timeoutMsg = "TimeOut on Log Fetch Controller: " + controller ;
						}
						else
						{   getlog = true ;   // check again later
    					    logFetchStates[controller] = LogFetchStatus.active ;
						}
						break;
						
					default:		break ;
					}
					if ( logFetchStates[controller] != LogFetchStatus.pending )  continue;
				}
				// Sleeps only when another pass is needed.
				if ( getlog )  Util.sleep( 10000 );
			}
	   		HitDFmon.INSTANCE.deregister( this );
			LogEntry.add( 48128 , "C2NAS Log Fetch Thread Ending !" );
		}
		catch ( MonitorThreadTerminateException e )
		{   LogEntry.add( 48629 , 
								"C2NAS LOG FETCH THREAD TERMINATION EXCEPTION" );
		}
		catch ( RuntimeException sysex )	// catch all, report and flag failure
		{   new RecordStackAndExit( sysex );
			logFetchStates[controller] = LogFetchStatus.failed ;
		}
	}

    //-----------------------------------------------------------------
	// Checks whether the log fetch thread has suddenly stopped running
	
	public boolean checkForRestart()
	{   return fetchThread != null  &&  !fetchThread.isAlive() ;
	}

    //-----------------------------------------------------------------
	// Starts a thread that collects log info from the controller
	
	public boolean start()
	{	synchronized ( threadNamePrefix )   // mutex on the name prefix
		{	threadName = threadNamePrefix + threadNameSuffix++ ;
			if ( threadNameSuffix > 'Z' )  threadNameSuffix = 'A' ;
		}
		try
		{   fetchThread = new Thread( this , threadName );
			// As a daemon thread it does not keep the JVM running.
			fetchThread.setDaemon( true );
            fetchThread.start();
			LogEntry.add( 48130 , 
							"Created C2NAS LogZip Fetch Thread [" + threadName + ']' );
		}
		catch ( IllegalThreadStateException e )
		{   LogEntry.add( 48631 , 
							"FAILED TO START C2NAS SERVICE THREAD " + e );
		    return false ;
		}
        return true ;
	}


    //-----------------------------------------------------------------
	// Starts the monitor which will contact the NAS platform to create logs, and download them.
	
	boolean startLogFetch( int controller )
	{   switch ( logFetchStates[controller] )
		{	// prohibited
			// One collection per controller at a time: pending or active refuses a new request,
			// while never, complete and failed accept one.
			case pending :	case active :
								LogEntry.add( 48632 , 
										"UNABLE TO START LOG COLLECTION ON CONTROLLER " + controller + "  : " + 
																	logFetchStates[controller] );
								return false ;
			// allowed states
			default : 
				logFetchStates[controller] = LogFetchStatus.pending ;
				logFetchTimes[controller] = new Date() ;
				// A new thread starts only when none is alive; a running thread picks up the
				// pending state on its next pass.
				if ( fetchThread == null  ||  !fetchThread.isAlive() )  start() ;
		}
		return true ;
	}

    //-----------------------------------------------------------------
	// Renames the directory where files will be placed if the serial number changes.
	
	private void renameDirectory()
	{   String original = getField( 2 );
		String choice = "" ;
		// serial numbers shorter than 8 characters are unusable
		int rule = 0 ;
		// Only serials longer than 7 characters count, so rule is 0 to 3 from two bits.
		if ( serialNumbers[0] != null && serialNumbers[0].length() > 7 )  rule |= 1;
		if ( serialNumbers[1] != null && serialNumbers[1].length() > 7 )  rule |= 2;
		switch ( rule )
		{   case 0 :   LogEntry.add( 48514 , "Both Serial Numbers unusable" );
						break ;
		   	case 1 :   choice = serialNumbers[0] ;
		   				break ;
		   	case 2 :   choice = serialNumbers[1] ;
		   				break ;
		   	default :
						// With both usable, serial 0 is kept if it equals serial 1 or the current
						// name, else serial 1. Current "ABC12345" with serials "XYZ99999" and
						// "ABC12345" picks "ABC12345", so nothing is renamed.
						if ( serialNumbers[0].equals( serialNumbers[1] ) || serialNumbers[0].equals( original ) )
							choice = serialNumbers[0] ;
		   				else choice = serialNumbers[1] ;
		}
		if ( !choice.equals( original ) )
		{   LogEntry.add( 48133 , "Rename directory from " + original + " to " + choice );
		   	// The source path is built from field 2 before setField changes it, and the
		   	// destination after.
		   	File source = new File( SoftPoll.fileStore + File.separatorChar + 
                        deviceDirName + File.separatorChar + getField( 2 ) );
		   	setField( 2 , choice );
		   	File destination = new File( SoftPoll.fileStore + File.separatorChar + 
                        deviceDirName + File.separatorChar + getField( 2 ) );
            // A failed rename is only logged; field 2 and the local paths still switch to the new
            // name.
            if ( !source.renameTo( destination ) )
				LogEntry.add( 48634 , "FAILED TO RENAME " 
							+ source + " to " + destination );
		   	// directory renamed, go adjust each of the daughter file names
		   	String prefix = SoftPoll.fileStore + File.separatorChar + 
                                    deviceDirName + File.separatorChar + 
                                    getField( 2 ) + File.separatorChar ;
		   	// Each path keeps its file name under the new directory, for example
		   	// ".../<old>/p0_event.xml" becomes ".../<new>/p0_event.xml".
		   	for ( int i=0 ; i<localPaths.length ; i++ )
		   	{	localPaths[i] = prefix + localPaths[i].substring( localPaths[i].lastIndexOf( File.separatorChar ) + 1 );
		   	}
		}
	}

    //-----------------------------------------------------------------
	// Rewrites the eventhistory file to disk.
	
	private void writeEventFile( Dsc2nasReturn dr )
	{	if ( dr.two.length < 1 )  return ;
		FileWriter fw = null ;
		try
		{   fw = new FileWriter( localPaths[ FILESELECT_EHIST ] ); 
	        fw.write( "<?xml version=\"1.0\" ?>\r\n" );
	        fw.write( "<Report>\r\n" );
	        for ( int e=0 ; e<dr.two.length ; e++ )
	        {   if ( dr.two[e] == null )  break;
	            fw.write( "<Event>\r\n" );
	            for ( int f=0 ; f<dr.two[e].length ; f++ )
	            {   fw.write( "<" + eventFieldNames[f] + '>' );
	                // Values are written as they are, with no escaping.
	                fw.write( dr.two[e][f] );
	                fw.write( "</" + eventFieldNames[f] + '>' );
	                fw.write( "\r\n" );
	            }
	            fw.write( "</Event>\r\n" );
	        }
	        fw.write( "</Report>\r\n" );
	        fw.close();
		}
		catch ( IOException e )
		{   LogEntry.add( 48635 , 
							"FAILED TO RE-WRITE EVENT FILE: " + e );
		}
	}
	
}  // end DeviceSW_HiC2nas class
