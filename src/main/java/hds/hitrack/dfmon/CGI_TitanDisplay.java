package hds.hitrack.dfmon;

/**
 * Fibre Channel Display for Titan.
 * Displays information about a Titan, a High Performance NAS Platform.
 */

final class CGI_TitanDisplay
extends CGI_FibreDisplay
{
	private static final int	errorCodeBase = 90000;
	private static String systemDriveSetting = null;
	
	/**
	 * CONSTRUCTOR
	 * @param srv		the HTTPService reading from the user.
	 */
	CGI_TitanDisplay( HTTPService srv )
	{
		super( srv, 128 );
		headerText = "Example Corp High Performance NAS Platform Display";
	} // constructor

	/**
	 * CONSTRUCTOR
	 * @param buffer	the StringBuffer where the output is built for display.
	 * @param device	the DeviceFibre containing the data for display.
	 */
	CGI_TitanDisplay( StringBuffer buffer, DeviceFibre device )
	{	super( buffer, device, 128 );
		headerText = "Example Corp High Performance NAS Platform Display";
	} // constructor


	/**
	 * Displays the tables of information associated with the device.
	 */
	protected void deviceSpecificTables()
	{	out( "<table><tr><td class=outTable>" );
		writePowerTable();
		out( "</td><td class=outTable>" );
		writeTemperatureTable();
		out( "</td><td class=outTable>" );
		writeFanTable();
		out( "</td></table></p>\n" );
		
		out( "<table><tr><td class=outTable>" );
		writeClusterPNodeTable();
		out( "</td><td class=outTable>" );
		writeClusterVNodeTable();
		out( "</td></table></p>\n" );

		if ( systemDriveSetting == null )
		{	systemDriveSetting = Config.getPString( "TitanSystemDrive", "no" );
		} //if
		if ( "yes".equalsIgnoreCase( systemDriveSetting ) )
		{	writeSystemDriveTable();
		} //if

		writeLicenseTable();
	} // deviceSpecificTables


	/**
	 * Write Fan Table.
	 * Writes details of the Fans attached to the Titan.
	 */
	private void writeFanTable()
	{	subObjectTable( "Fan Table",
			new int[] { -1, -2, 2, 3, 4 },
			2, true  );
	} // writeFanTable


	/**
	 * Write License Table.
	 * Writes details of the licensed options configured for use.
	 */
	private void writeLicenseTable()
	{	subObjectTable( "License Table",
			new int[] { 1, 3,
			4, 5,
			6, 7, 8 },
			6, true  );
	} // writeLicenseTable


	/**
	 * Write Power Table.
	 * Writes details of the Power supplies attached to the Titan.
	 */
	private void writePowerTable()
	{	subObjectTable( "Power Table",
			new int[] { -1, -2, 2 },
			0, true  );
	} // writePowerTable


	/**
	 * Write Cluster PNode Table.
	 * Writes details of the Cluster physical nodes.
	 */
	private void writeClusterPNodeTable()
	{	subObjectTable( "Cluster PNode Table",
			new int[] { 1, 2, 3, 4 },
			3, true  );
	} // writeClusterPNodeTable


	/**
	 * Write System Drive Table.
	 * Writes details of the System Drives.
	 */
	private void writeSystemDriveTable()
	{	subObjectTable( "System Drive Table",
			new int[] { 1, 2, 3, 4, 5, 6, 7 },
			5, true  );
	} // writeSystemDriveTable


	/**
	 * Write Temperature Table.
	 * Writes details of the Temperature Sensors of the Titan.
	 */
	private void writeTemperatureTable()
	{	subObjectTable( "Temperature Sensor Table",
			new int[] { -1, -2, 2, 3 },
			1, true  );
	} // writeTemperatureTable

	/**
	 * Write Cluster VNode Table.
	 * Writes details of the Cluster VNodes.
	 */
	private void writeClusterVNodeTable()
	{	subObjectTable( "Cluster VNode Table",
			new int[] { 1, 2, 3, 4, 5, 6 },
			4, true  );
	} // writeClusterVNodeTable







	
} // class CGI_TitanDisplay
