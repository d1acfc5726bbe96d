package hds.hitrack.dfmon;

/**
 * Tests the EMail Interface.<br>
 * The ref parameter selects what is emailed.
 * If the ref is between 1 and 19 an EMail test will be performed, otherwise if the
 * ref is a Device reference an EMail is sent for that device; any other ref is
 * logged as not valid.
 */

final class CGI_TestEmail
extends Cgi
{

////////////  CONSTANTS  ////////////

	private static final int	errorCodeBase = 90000;

////////////  INSTANCE VARIABLES  ////////////

	private		long			deviceRef;
	private		Device			device;


////////////  INSTANCE METHODS  ////////////


	/**
	 * CONSTRUCTOR
	 */
	CGI_TestEmail( HTTPService srv )
	{	super( srv );
		deviceRef = Long.parseLong( pget( "ref" ) );
		device = null;

		if ( deviceRef > 20 )
		{	device = (Device) DataStore.getSpecific( deviceRef );
		} //if
	} // constructor


	
	/**
	 * Returns the name of this Cgi, as used in messages sent to the user.
	 * @return the name of this Cgi.
	 */
	protected String getCommand() {
		return( "Email Test" );
	} // getCommand
	
	
	void process()
	{	parent.responseCode( 200 );
		out( "\r\n" );

		out( "\n<html><head>\n" );
		out( "<title>Hi-Track Monitor:" );
		out( "Test Email" );

		out( "</title>\n" );
		out( "<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n" );
		out( "</head><body>\n" );

		out( "<h2>Testing EMail Interface</h2>\n" );

		if ( device == null )
		{	if ( ( deviceRef > 0 )
			  && ( deviceRef < 20 ) )
			{	EmailUser	emailer = new EmailUser( (int)deviceRef );
				emailer.report();
				out( "<p>" +emailer.getResult() +"</p>\n" );
			} // if

			else
			{	LogEntry.add( 90601, "Cgi_TestEmail: Device Reference (" +deviceRef +") not valid!" );
				out( "<p>Device reference was not valid!</p>\n" );
			} // else

			return ;
		} // if

		// If we reach here, device isn't null and thus assumed to be actually a device
		// field 5 holds the call reason, temporarily replaced for the test
		String call = device.getField( 5 );
		device.setField( 5, "User Request" );
		EmailUser	emailer = new EmailUser( device );
		emailer.report();
		device.setField( 5, call );
		out( "<p>" +emailer.getResult() +"</p>\n" );

	} // process

} //class CGI_TestEmail
