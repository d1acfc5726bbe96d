/*
 * Builds an HTML page of record-layout tables, chosen by request parameters. The "datastore"
 * parameter picks one layout mode: DataStore records or report-file records. Each device-family
 * parameter that is "on" then appends the layout tables of that family's record classes in that
 * mode. Families are tested in a fixed order, so the page order does not depend on the order of
 * the query parameters.
 */
package hds.hitrack.dfmon;

/**
 * Shows formats for various store tables.
 */

class CGI_ShowLayouts
extends Cgi
{

	CGI_ShowLayouts( HTTPService srv )
	{
		super( srv );
	} // constructor

	/**
	 * Returns true if a parameter exists and has 'on' as its value.
	 * @param name		the name of the parameter to be detected.
	 */
	private boolean isParamOn( String name )
	{
		String    value;

		// pget yields null for an absent parameter, and that case is reported as off.
		value = pget( name );
		if ( value == null )
		{ return false; }
		// The test ignores case, so "ON" counts as on. Any other value, such as "1" or "true",
		// counts as off, as does "on" with extra characters.
		if ( value.equalsIgnoreCase( "on" ) )
		{ return true; }
		else
		{ return false; }
	} // isParamOn


	
	/**
	 * Return the name of this facility.
	 */
	protected String getCommand() {
		return( "Show Layouts" );
	} // getCommand
	
	
	void process()
	{	parent.responseCode( 200 );
		out( "\r\n" );

		out( "\n<html><head>\n" );
		out( "<title>Hi-Track Monitor:" );
		out( "Record Formats" );
		out( "</title>\n" );
		out( "<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n" );
		out( "</head><body>\n" );

		// 0 shows DataStore layouts, 1 shows report file layouts
		int		layout;
		
		// Any value other than "on" selects report-file layouts, and so does leaving the parameter
		// out. For example, datastore=on&titan=on gives mode 0 followed by the eight Titan tables.
		if ( isParamOn( "datastore" ) )
		{	out( "<h2>DataStore Record Formats</h2>\n" );
			out( "<p>The following tables show record formats in the DataStore" );
			// The filename shown is read from the Config entry DFFileStore, with DFFILE.STORE as
			// its second argument.
			out( " (filename: "
				+Config.getPString( "DFFileStore", "DFFILE.STORE" )
				+")</p>\n" );
			layout = 0;

		} //if

		else
		{	out( "<h2>Report File Record Formats</h2>\n" );
			out( "<p>The following tables show record formats for files sent to the Hi-Track Server.</p>\n" );
			layout = 1;
		} //else
		
		//
		// show layouts required
		//

		if ( isParamOn( "adic" ) )
		{	out( AdicSys.showLayout( layout ) );
			out( AdicDrive.showLayout( layout ) );
			out( AdicPartition.showLayout( layout ) );
		} //if


		if ( isParamOn( "archivas" ) )
		{	out( ArchivasSys.showLayout( layout ) );
			out( ArchivasNode.showLayout( layout ) );
			out( ArchivasStorage.showLayout( layout ) );
		} //if


		if ( isParamOn( "brocade" ) )
		{	out( BrocadeSys.showLayout( layout ) );
			out( BrocadeSensor.showLayout( layout ) );
			out( BrocadePort.showLayout( layout ) );
		} //if


		if ( isParamOn( "cisco" ) )
		{	out( CiscoSys.showLayout( layout ) );
			out( CiscoMdsFru.showLayout( layout ) );
			out( CiscoMdsSensor.showLayout( layout ) );
			out( CiscoMdsPort.showLayout( layout ) );
		} //if


		// The "inrange" switch emits the FcConn record classes.
		if ( isParamOn( "inrange" ) )
		{	out( FcConnUnit.showLayout( layout ) );
			out( FcConnSensor.showLayout( layout ) );
			out( FcConnRevision.showLayout( layout ) );
		} //if


		if ( isParamOn( "mcdata" ) )
		{	out( Ef6000Sys.showLayout( layout ) );
			out( Ef6000Fru.showLayout( layout ) );
			out( Ef6000Port.showLayout( layout ) );
			out( Es1000Port.showLayout( layout ) );
		} //if

		
		if ( isParamOn( "mcd10k" ) )
		{	out( McdEosSys.showLayout( layout ) );
			out( McdEosBoardTemp.showLayout( layout ) );
			out( McdEosFru.showLayout( layout ) );
			out( McdEosBoard.showLayout( layout ) );
			out( McdEosPort.showLayout( layout ) );
		} //if


		if ( isParamOn( "mcdips" ) )
		{	out( McdNishanSys.showLayout( layout ) );
			out( McdNishanCard.showLayout( layout ) );
			out( McdNishanFan.showLayout( layout ) );
			out( McdNishanPs.showLayout( layout ) );
			out( McdNishanVoltage.showLayout( layout ) );
			out( McdNishanPort.showLayout( layout ) );
		} //if


		if ( isParamOn( "netapp" ) )
		{	out( NetApp.showLayout( layout ) );
		} // if

		
		if ( isParamOn( "titan" ) )
		{	out( TitanSys.showLayout( layout ) );
			out( TitanPower.showLayout( layout ) );
			out( TitanTemp.showLayout( layout ) );
			out( TitanFan.showLayout( layout ) );
			out( TitanClusterPNode.showLayout( layout ) );
			out( TitanClusterVNode.showLayout( layout ) );
			out( TitanSystemDrive.showLayout( layout ) );
			out( TitanLicense.showLayout( layout ) );
		} //if
		
		// The footer is written whatever the parameters are.
		out( "<p>Copyright Example Corp, 2001-2007</p>" );

	} // process


} // Class CGI_ShowLayouts
