package hds.hitrack.dfmon;

/**
 * Provides support for setting the Timezone for HiTrack Monitor.
 */
class CGI_TimeZone
extends Cgi
{
	
	private static final int	errorCodeBase = 90000;
	
	/**
	 * CONSTRUCTOR
	 */
	public CGI_TimeZone( HTTPService srv )
	{
		super( srv );
	} // CONSTRUCTOR

	public void process()
	{	String	tzDefault = pget( "Cfg_tzDefault" );
		String	tzName = pget( "Cfg_TimeZoneName" );
		String	currentSetting = null;
		String	fileSetting = null;
		ConfigBase item;
		try
		{	item = Config.getItem( "TimeZoneName" );
			currentSetting = Config.getPString( "TimeZoneName" );
		} //try
		
		catch ( DF_Exception exc )
		{	LogEntry.add( 90601, "CGI_TimeZone: Failed to fetch Configuration Value" );
			parent.responseForm( "timezone" );
			return;
		} // catch

		if ( "yes".equalsIgnoreCase( tzDefault ) )
		{	if ( currentSetting.length() > 0 )
			{	// need to clear configuration
				item.setFileData( "" );
				item.setNowData( "" );
				Config.writeFile();
			} //if
		} //if

		else
		{	// tzName had better be non-null, non zero length and different to curent setting
			if ( !currentSetting.equals( tzName ) )
			{	// need to set value and write file
				item.setFileData( tzName );
				item.setNowData( tzName );
				Config.writeFile();
				HitDFmon.INSTANCE.setTimeZone( tzName );
			} //if
		} //else

		parent.responseForm( "timezone" );
	} // process

	protected String getCommand(){
		return( "Timezone" );
	} //getCommand
} // class CGI_TimeZone
