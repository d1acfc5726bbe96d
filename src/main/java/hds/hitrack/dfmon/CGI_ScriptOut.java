package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Displays the output from a Script.
 */

final class CGI_ScriptOut
extends Cgi
{

	private static final int	errorCodeBase = 99000;

	private String		reference;
	private String		scriptDirectory;
	private ScriptIndex		currentIndex;

	/**
	 * Must stay the same length as columnFields; each name is shown with the field at the same
	 * position.
	 */
	private static String[] columnNames =
	{
		"Name",
		"Location",
		"Model",
		"Serial",
		"IP Address",
		"Timestamp",
		"Type",
		"Call Reason",
		"Result"
	};

	// ScriptIndex field numbers shown for each of the columnNames
	private static int[] columnFields =
	{
		0,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8
	};
	

////////////  INSTANCE METHODS  ////////////

	/**
	 * CONSTRUCTOR
	 */
	CGI_ScriptOut( HTTPService srv )
	{
		super( srv );

		reference = pget( "REF" );

		currentIndex = null;

	} // constructor


	/**
	 * Returns the name of this Cgi.
	 */
	protected String getCommand() {
		return( "Script Output" );
	} // getCommand
	
	
	
	
	

	/**
	 * Sets currentIndex to the ScriptIndex containing the reference
	 * to the script output we want to display. Reference is specified
	 * in REF parameter.
	 */
	private boolean findIndex()
	{
		Iterator scanner;

		LinkedList indexes = ScriptIndex.read();

		// loop through the tables searching for REF
		scanner = indexes.iterator();
		while ( scanner.hasNext() )
		{	currentIndex = (ScriptIndex) scanner.next();
			// The first entry whose fetch(-1) equals REF is taken; later duplicates are never
			// reached.
			if (reference.equals( currentIndex.fetch( -1 ) )) {
				return( true );
				}
		}
		
		// Reset so a failed search leaves no entry from the loop behind for writeDetails.
		currentIndex = null;
		return( false );
	
	} // findIndex


	/**
	 * Write out the details from the ScriptIndex extract.
	 */
	private void writeDetails()
	{
		if ( currentIndex == null )
		{	return;
		}

		out( "<p><table border>" );
		for ( int i = 0; i < columnNames.length; ++i )
		{	out( "<tr><th>" +columnNames[i] +"</th>"
				+"<td>" +currentIndex.fetch( columnFields[i] ) +"</td>"
				+"</tr>" );
		} //for
		out( "</table></p>\n" );
	} // writeDetails


	/**
	 * Escapes the HTML special characters of a text.
	 */
	private static String escapeHtml( String text )
	{
		if ( text == null )
		{	return( null );
		}
		// & must be replaced first; doing it later would turn the &lt; just produced into
		// &amp;lt;.
		return( text.replace( "&", "&amp;" ).replace( "<", "&lt;" )
			.replace( ">", "&gt;" ).replace( "\"", "&quot;" ) );
	} // escapeHtml

	
	void process()
	{
		BufferedReader	scriptOutput;
		String			line;
		
		parent.responseCode( 200 );
		out( "\r\n" );
		out( "\n<html><head>\n" );
		out( "<title>Hi-Track Monitor:" );
		// REF comes from the request, so it is escaped before going into the page.
		out( "Script Out(" +escapeHtml( reference ) +")" );
		out( "</title>\n" );
		out( "<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n" );
		out( "</head><body>\n" );
		out( "<h2>Script Out</h2>\n" );

		try
		{	scriptDirectory = Config.getPString( "scriptDirectory" );
		}
		catch ( DF_Exception exc )
		{	LogEntry.add( 99609, "FAILED TO CONFIGURE" );
			out( "<p>Cannot Accesss Script Directory</p>" );
			return ;
		} // catch


		// Without a matching index entry only the details table is skipped; the file is still
		// shown.
		if ( findIndex() )
		{	writeDetails();
		} //if

		// only a plain file name inside the script directory may be opened
		if ( !new File( reference ).getName().equals( reference ) )
		{	out( "<p>Cannot Open Script Output File</p>" );
			return ;
		} //if

		try
		{	scriptOutput = new BufferedReader( new FileReader( scriptDirectory
				+File.separatorChar +reference ) );
		}
		catch ( IOException exc )
		{	out( "<p>Cannot Open Script Output File</p>" );
			return ;
		} // catch


		out( "<p><pre><code>\n" );
		try
		{	while ( ( line = scriptOutput.readLine() ) != null )
			{	out( escapeHtml( line ) +"\n" );
			} // while
		} // try
		catch ( InterruptedIOException exc )
		{	throw new MonitorThreadTerminateException( true );
		} // catch
		catch ( IOException exc )
		{	out( "FAILED TO READ FILE !" );
		} // catch
		
		// Written even after a read failure, so the partial output is still closed off.
		out( "</code></pre><p>\n" );
		try
		{	scriptOutput.close();
		} // try
		catch ( InterruptedIOException exc )
		{	throw new MonitorThreadTerminateException( true );
		} // catch
		catch ( IOException exc )
		{	// do nothing
		} // catch
		
	} // process

} // class CGI_ScriptOut
