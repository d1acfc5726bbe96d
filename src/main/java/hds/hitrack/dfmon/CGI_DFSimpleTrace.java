package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Encapsulate an HTTP/CGI command to execute the 'Simple Trace'
 * process on the specified device.
 * @see Device
 */
final class CGI_DFSimpleTrace extends Cgi
  implements Runnable
{
// Constants & Static Data
  private static final int baseLogCode = 39000;

// Instance data members...
  private boolean started;
  private char    incident;
  private Date    lastUpdate, startTime;
  private DeviceDF device;
  private long    deviceReference;
  private String  baseUrl, status, nextUrl;
  private StringBuffer responseBuffer;
  private Thread worker;
  private int deviceType;

/**
 * Constructor writing to the given output buffer.
 */
CGI_DFSimpleTrace( StringBuffer outputBuffer, DeviceDF d ) {
	super( outputBuffer );
	device = d;
	deviceReference = d.getStartAddress();
  resetState();
}  // End of CGI_DFSimpleTrace() secondary constructor


/**
 * Constructor Used by HTTP Server in response to client-initiated command.
 */
CGI_DFSimpleTrace( HTTPService svr )
{
  super(svr);
  deviceReference = Long.parseLong( pget( "ref" ) );
  device = (DeviceDF) DataStore.getSpecific( deviceReference );
  resetState();
}

/** 
 * Utility for use by all constructors. 
 */
private void resetState() {
	incident = 'P';	// Preventive request unless informed otherwise.
  started = false;
  baseUrl = nextUrl = status = "";
  responseBuffer = new StringBuffer(); // Collect content of HTTP Response here
  // The epoch stands for "not yet started".
  lastUpdate = startTime = new Date( 0 );
}  // End of resetState()

	
/**
 * Inspect the content of a previously fetched page for progress
 * indicators.
 *
 * @return  always <b>true</b>
 */
private boolean checkProgress() {

  /*
   * If we opened the status page (<BaseURL>/normal/ssa/smpl_trc_dec.htm>)
   * we may have failed to start. :(
   */
  if(responseBuffer.indexOf("content=\"5;URL=/normal/cga/SmplTrcChg.cgi/RES\"") >= 0 )
  {
    // OK keeps the polling loop running, with the RES page as the next fetch.
    status = "OK";
		nextUrl = "normal/cga/SmplTrcChg.cgi/RES";
  }


  /*
   * Search the buffer for the download button...
   * if it exists, we're done!
   */
  if(responseBuffer.indexOf("input type=\"button\" name=\"btn\" "+
                            "value=\"Download\"") >= 0 )
  {
    // Checked before location.replace, so a page with the download button always ends with the
    // GetTrace URL.
    status = "END";
    nextUrl = "normal/cga/GetTrace.cgi/0/SMPL";
    return true;
  }


  /*
   * If this is the "Now Executing.." page which we are displayed
   * after we've pressed the start button,
   * then look for the self referencing "location.replace(x);" section
   * and request the next page specified.
   */
  String startText = "location.replace(";
  int indx = responseBuffer.indexOf(startText);
  int end = -1;
  if( indx >= 0 )
  {
    indx += startText.length();
    end = responseBuffer.indexOf( ")", indx );
  }

  // indx is past the marker here, so it is positive whenever the marker was found. end is positive
  // only when a ')' follows it.
  if( indx > 0 && end > 0 )
  {
    String url = responseBuffer.substring( indx, end );

      /* filter url=url from this.. protection from ourself! */
    if( !url.equals("url") )
    {
      status = "END";
      nextUrl = url;
      return true;
    }
  }
  else
    if( responseBuffer.indexOf( "Now Executing" ) < 1 )
    {
      status = "NG";
      LogEntry.add( baseLogCode+522, "Simple Trace Collection Now Complete ?" );
    }
  return true;
}  // end of checkProgress()


/**
 * Parse the status, message, size and next URL fields
 * returned as field/value pairs in a single HTML page.
 *
 * @return  always <b>true</b>
 */
private boolean parseStatusFields() {
  String message = extractField( "MESSAGE:" );
  // Unlike the other labels this one includes a trailing space. A size starting with "--" is not
  // logged.
  String size = extractField( "SIZE: " );

  status = extractField( "STATUS:" );
  nextUrl = extractField( "URL:" );

  if( message.length() > 0 )
    LogEntry.add( baseLogCode+114,"SimpleTrace Message: "+message );

  if( size.length() > 0 && !size.startsWith( "--") )
    LogEntry.add( baseLogCode+115,"SimpleTrace Size: "+ size );

  return true;
}

/**
 * Fetch an HTML page from the device into the response buffer.
 * <p>
 * This is used by this class to fetch intermediate HTML pages which allow
 * us to manipulate the simple trace.<p>
 *
 * @return <b>true</b> if the page was fetched, <b>false</b> otherwise
 * @see #checkProgress
 */
private boolean fetchPage( String partialUrl )
{
  String          errMsg = null;
  InputStream     input = null;
  URL             url = null;

  try {
    url = new URL( baseUrl + partialUrl );
    input = new BufferedInputStream( url.openStream());

     /* Collect the response document */
    responseBuffer.setLength(0);
    byte[] buffer = new byte[1024];
    int cc;
    while( (cc = input.read(buffer)) > 0 )
    {
      String sBuf = new String(buffer,0,cc);
      responseBuffer.append( sBuf );
    } // end of while()

		if ( Config.debug( 1032 ) )
			LogEntry.add( baseLogCode + 416, responseBuffer.toString() );

  } // end of try block

  catch( MalformedURLException e )
  {
    errMsg = "Malformed URL: (" + url + ")" + e.getMessage();
  }
  catch( IOException e )
  {
    errMsg = "URL Fetch (" + url + ") failed: "+ e;
  }

  try
  {
    // Closing in its own try keeps a close failure from changing the result of the fetch.
    if( input != null ) input.close();
  } catch( IOException x ) {  /* should be nothing... */  }

  if( errMsg == null ) return true;

  LogEntry.add( baseLogCode+601, errMsg);
  return false;
} // end of fetchPage()


/**
 * Fetch the binary trace information into a report file
 * at the request of a previous HTTP page fetch.
 *
 * @return always <b>true</b>
 * @see #checkProgress
 */
private boolean downloadTrace( String url ) {
  InputStream input = null;
  URL inputUrl = null;
  ReportFile reportFile = null;
  boolean success = false;

  /*
   * Remove extra characters from the URL, including quote symbols
   */
  String urlIn = url.trim();
  StringBuffer urlTrimmed = new StringBuffer( urlIn.length() );
	// A quote is kept only when it is neither the first nor the last character. A '/' is dropped
	// while nothing has been kept yet, because baseUrl already ends in '/'. Example:
	// "\"/normal/cga/GetTrace.cgi/0/SMPL\"" gives normal/cga/GetTrace.cgi/0/SMPL.
	for (int i = 0;  i < urlIn.length();  i++) {
		char urlChr = urlIn.charAt( i );
		switch ( urlChr ) {
		  case '"':
		  	if (i > 0  &&  i < (urlIn.length() - 1))
		  		urlTrimmed.append( urlChr );
		  	break;
		  case '/':
		  	if (urlTrimmed.length() > 0)
			  	urlTrimmed.append( urlChr );
		  	break;
		  default:
		  	urlTrimmed.append( urlChr );
		}  // End of switch	type of buffer char
	}  // End of for each input char
  url = urlTrimmed.toString();

  LogEntry.add( baseLogCode+102, "Simple Trace: Fetching " + url );
  
  try
  {
    String fileSuffix;  // Used to name the report file by device type

    fileSuffix = deviceType==0x90?
                     "dfst_df600":
                 deviceType==0xA0?
                     "dfst_df600h":
                 deviceType==0xB0?
                     "dfst_df700":
                     "dfst_unknown";

    reportFile = new ReportFile( device, fileSuffix, incident );
    LogEntry.add( baseLogCode+103,
  		"Creating SimpleTrace in " + reportFile.field( 9 ));
    inputUrl = new URL( baseUrl + url );
    input = new BufferedInputStream( inputUrl.openStream() );

    /* Now collect the "Simple Trace" Binary Data */
    byte[] buffer = new byte[1024];
    int cc;
    
    while( (cc = input.read(buffer)) > 0 )
    {
      reportFile.write( buffer, cc );
    }
    input.close();  
    success = true;
	} catch( IOException e ) {
    LogEntry.add( baseLogCode+604, "failed to create Simple.Trace: "+e );
  } // end of catch block


  // Runs on both paths. success is true only when the whole stream was read without an
  // IOException.
  reportFile.close( success );
  
  return true;
} // end of downloadTrace()

private String extractField( String text ) {
  int indx = responseBuffer.indexOf( text );
  if( indx < 0 ) return "";

  indx += text.length();
  // The value runs from just after the label to the first CR or LF, or to the end of the buffer.
  // Example: "STATUS:OK\r\n" gives "OK". A missing label gives "".
  int end = responseBuffer.indexOf( "\r", indx );
	if ( end < 0 ) end = responseBuffer.length();
	int end2 = responseBuffer.indexOf( "\n", indx );
	if ( end2 >= 0  &&  end2 < end ) end = end2;

	return responseBuffer.substring( indx, end );
}

protected String getCommand() { return "DF Simple Trace"; }

/**
 * Send a command to one of the device ports which will
 * start a Trace task.
 * <p>
 * Tries each IP port until it gets a good response from it.
 */
private boolean startCollection() {
  DevicePort port;
  String command = (deviceType==0xB0) ?
            "strc_start" :
            "normal/ssa/smpl_trc_dec.htm";

  for( int portNo=1; portNo <= 2; ++portNo ) {
    port = device.getPort( portNo );

    // Only ports 1 and 2 are tried, and only those with status bit 0x20 set. The first port whose
    // page is fetched fixes baseUrl on port 80.
    if( port != null && (port.getStatus() & 0x20) != 0 )  {
      IpAddressPort deviceIpPort = new IpAddressPort( port.getName(), 80 );
      baseUrl = "http://" + deviceIpPort.ipAddress + "/";
      startTime = new Date();
      if( fetchPage( command ) )
      {
				if ( deviceType == 0xB0 ) {
          parseStatusFields();		// Sets status, message fields
          // A fetched reply with a status other than OK returns false at once, without trying the
          // second port.
          if( !status.equalsIgnoreCase("OK") )
          	return false;  // Failure indicated
        }
        return true;
      }
    } // End of if ready port found
  }  // End of for each potential port...
  return false;
} // end of startCollection()

/**
 * Compose a remote file name from the given source name.
 *
 * @return filename string
 */
static String makeRemoteName( String src ) {

  StringBuffer reportFile = new StringBuffer();

  // src must contain a '_' at index 22 or later and a '.' after it, or substring throws. Example:
  // "rpt_ABCDEFGHIJKLMNOPQRST_7.bin" gives "ABCDEFGHIJKLMNOPQRST.dfst_7".
  int s = src.indexOf('_',22),  // first '_' from position 22
      e = src.indexOf('.');     // start of the suffix

  reportFile.append( src.substring(4,s) );
  reportFile.append( ".dfst" );
  reportFile.append( src.substring(s,e) );

  LogEntry.add( baseLogCode+105
		, "SimpleTrace fileName=" + reportFile.toString() + " from " + src );
  return reportFile.toString();
} // end of makeRemoteName()

void process() {
  header( "Fetching Simple Trace" );
  if( device == null ) {
  	LogEntry.add( baseLogCode+606
			, "Device Reference (" + deviceReference + ") not valid!" );
    out( "<p>Device reference was not valid!</p>\n" );
    return;
  }

  // Only bits 4-11 of the device status are kept. The values 0x90, 0xA0 and 0xB0 choose the start
  // page, the reply parser and the report file suffix.
  deviceType = device.getStatus() & 0x0ff0;

  Date today = new Date();
  Date prevRequest = device.getDate( -10 );
  // Refuse a new trace while the previous one is younger than 25 minutes (25*60*1000 = 1,500,000
  // ms). This matches the polling limit in run(), so a stale marker stops blocking once that time
  // has passed.
  if( prevRequest != null && (today.getTime() - prevRequest.getTime()) < (25*60*1000) ) {
    String message = "Previous Simple Trace request not completed"
      + " (Started at "
      + Util.date2String( prevRequest, Util.displayTimestamp ) ;
    LogEntry.add( baseLogCode+607, message );
    out( "<p>" + message + "</p>\n" );
    return;
  }

  // Default the date associated with this trace to zero to
  // signify that no more trace collection is allow until
  // completion/timeout/cancel of it.
  device.setDate( -10 );

  started = startCollection();

  if( !started )
  {
    out( "<p>Failed to initiate Simple Trace collection</p>\n" );
    // Reset the marker to the epoch so a failed start does not block further requests for 25
    // minutes.
    device.setDate( -10, new Date( 0L ) );
    return;
  }

  // As a daemon thread it does not keep the JVM alive, and process() returns to the client right
  // away.
  worker = new Thread( this );
  worker.setDaemon( true );
  worker.start();
  LogEntry.add( baseLogCode+108, "Monitoring Simple Trace Collection for "
    + device.getField( -2 )
    + ", using thread ["+worker.getName()+']');

  out( "<p> Simple Trace collection will continue as a background activity</p>\n" );
} // end of process()


/**
 * This class also implements Runnable so that it can run as a background
 * job while the servlet continues...
 *
 * @see  #process
 */
public void run() {
  boolean cancelled = false;
  String xcman = "normal/ssa/smpl_trc_exe.htm";


  // 0xB0 devices already got their first poll URL from parseStatusFields() in startCollection().
  // The other types poll the execution page first.
  if ( deviceType != 0xB0 )
    nextUrl = xcman;

  /* Loop until success/failure or user cancellation */
  while( !cancelled  &&  (new Date().getTime() - startTime.getTime()) <= (25*60*1000) ) {
    try {
			// After an interrupt this pass still fetches and checks once before the loop ends.
			worker.sleep( 5000 );  // Give the device some time to work!
		} catch( InterruptedException e ) {
      LogEntry.add( baseLogCode+509, "Cancelled!" );
      cancelled = true;
    } // end of catch block

    // Fetch next 'status' url reply until some problem or reports a 'get data'
    // request.
    if( !fetchPage( nextUrl ) ) {
      LogEntry.add( baseLogCode+511, "Failed to fetch document: "+nextUrl );
      cancelled = true;
    }

    /* Examine the returned HTML data for any status information
     * and for the download URL.
     */
    if ( deviceType == 0xB0 )
      parseStatusFields();
    else
      checkProgress();

    Date today = new Date();
    LogEntry.add( baseLogCode+110
      ,"Simple Trace Progress after "
      + ((today.getTime() - startTime.getTime())/1000) +" secs.  Status "
      + status + ", next URL: " + nextUrl );

    // Any status other than OK ends polling, including NG and an empty one. Only END leads to a
    // download.
    if( !status.equalsIgnoreCase("OK") ) {
      cancelled = true;
      if( status.equalsIgnoreCase("END") )
        // Fetch the data URL from the last reply
        // which has a status == 'END'
        downloadTrace( nextUrl );
    } // End of if end of SimpleTrace operation status seen
  } // end of while process still running...

  // cancelled stays false only when the loop ran out of time.
  if( !cancelled ) {
  	LogEntry.add( baseLogCode+612, "FAILED TO FETCH SIMPLE TRACE IN TIME ALLOWED !" );
  }


  // Reached on every exit from the polling loop, so the device always becomes available for a new
  // trace when this thread ends.
  device.setDate( -10, new Date( 0L ) );
  LogEntry.add( baseLogCode+113, "This Thread Ending" );
} // end of run()


	void setIncident( boolean incidentIndication ) {
		if (incidentIndication)
			incident = 'I';
		else
			incident = 'P';
	}

} // end of class CGI_DFSimpleTrace
