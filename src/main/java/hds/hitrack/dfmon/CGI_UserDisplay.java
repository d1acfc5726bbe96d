package hds.hitrack.dfmon;

/**
 * Displays the names of users who have current sessions.
 */

final class CGI_UserDisplay
extends Cgi
{
	private String[]	userNames;
	private String[]	sessionStarts;
	private String[]	currentRequests;
	private String[]	userIpAddresses;
	private int		count = 0;

	CGI_UserDisplay( HTTPService srv )
	{
		super( srv );
	} // constructor

	/**
	 * Load Session Data.
	 * Scans through the list of currently active sessions (ie
	 * non-expired sessions) and temporarily stores useful
	 * information in the instance arrays.
	 */
	private void loadSessions()
	{	SecurityLogonUser user;
		
		SessionId.deleteExpiredEntries();
		String[] dataset = SessionId.getList();

		userNames = new String[dataset.length];
		sessionStarts = new String[dataset.length];
		currentRequests = new String[dataset.length];
		userIpAddresses = new String[dataset.length];
		
		for ( int i = 0; i < dataset.length; ++i )
		{	SessionId	session;
			session = SessionId.getByCookie( dataset[i] );
			if ( session != null )
			{	user = session.getUser();
				userNames[count] = user.field(1);
				sessionStarts[count] = session.field(2);
				currentRequests[count] = session.field(0);
				userIpAddresses[count] = session.field(1);
				++count;
			}
		} //for
	} // loadSessions


	/**
	 * Get Command name.
	 */
	protected String getCommand()
	{
		return( "User Display" );
	} // getCommand


	void process()
	{	
		header( "Current User Sessions" );

		loadSessions();
		
		out( "<p><table border>" );
		out( "<tr><th>User Name</th><th>Session Started</th><th>Current Request</th><th>User IP Address</th></tr>\n" );
		
		for ( int i = 0; i < count; ++i )
		{	out( "<tr><td>" +userNames[i] +"</td>"
			  +"<td>" +sessionStarts[i] +"</td>"
			  +"<td>" +currentRequests[i] +"</td>"
			  +"<td>" +userIpAddresses[i] +"</td>"
			  +"</tr>" );
		} // for
		out( "</table></p>\n\n" );

		
	} // process


} // Class CGI_UserDisplay
