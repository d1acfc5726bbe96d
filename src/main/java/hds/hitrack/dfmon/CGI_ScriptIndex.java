package hds.hitrack.dfmon;

import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Indexes script output files.
 */

final class CGI_ScriptIndex
extends Cgi
{

	private static final int	errorCodeBase = 99000;

	private static final int	pageSlots = 12;

	private static final String	columnNames[] =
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

	private static final boolean	sortableColumns[] =
	{
		true,
		true,
		true,
		true,
		false,
		false,
		false,
		true,
		false
	};

	/**
	 * Default report value in lieu of actual value.
	 */
	private static String	defaultValue = "unknown";

	/**
	 * Maximum Number of script files to show per page.
	 */
	private static int			maxEntriesPerPage = 30;
	
	/**
	 * Has Configuration been loaded ?
	 */
	private static boolean		configLoaded = false;

////////////  INSTANCE VARIABLES  ////////////

	private LinkedList		scriptIndexes;

	// page control data
	/** Has page index been initialised ? */
	private boolean				ready;
	private boolean				hasIndex;
	private boolean				flag;
	private boolean				enabled = true;
	private int					pageNumbers[];
	private int					pageStartIndexes[];
	private int					pageCursor;
	private int					currentPage;
	private int					lastPage;
	private int					pageTotal;
	private int					entriesOnPage;
	private int					pageCounter;
	private int					entryCounter;

	private String				label;
	private String				sortKey;


////////////  INSTANCE METHODS  ////////////

	/**
	 * CONSTRUCTOR
	 */
	CGI_ScriptIndex( HTTPService srv )
	{
		super( srv );

		if ( !configLoaded )
		{	try
			{	maxEntriesPerPage = Config.getPint( "ScriptOutMaxEntry" );
				configLoaded = true;
			}
			catch ( DF_Exception exc )
			{	LogEntry.add( 99601, "CONFIGURATION FAILURE: " +exc.getMessage() );
				if ( maxEntriesPerPage < 0 )
				{	maxEntriesPerPage = 30;
				}
			} // catch
		} //if 
		
		scriptIndexes = new LinkedList();
		pageNumbers = new int[ pageSlots ];
		pageStartIndexes = new int[ pageSlots ];
		pageCursor = 0;
		hasIndex = true;
		
		ready = true;

		sortKey = "sortCode";

	} // CONSTRUCTOR


	
	/**
	 * Loads the required data indexes into memory.
	 */
	private void loadIndexes()
	{
		scriptIndexes = ScriptIndex.read();
	} // loadIndexes

	
	/**
	 * Returns the Name of this Cgi as it appears to the user.
	 * Over ride this method to return the Command name.
	 * @return the Name of this Cgi.
	 */
	protected String getCommand()
	{
		return( "Script Summary" );
	} // getCommand
	
	
	/**
	 * Reset Paging Control, ready for next report.
	 */
	private void resetPaging()
	{
		currentPage = 1;
		ready = true;
	} // resetPaging


	/**
	 * Write a HTML input element which allows the user to modify the
	 * maximum number of entries per page setting.
	 */
	private void writeMaxPageInput()
	{
		Date now = new Date();
		out( "<br><input type=\"text\" name=\"maxpage\" value=\"" +maxEntriesPerPage
			+ "\" maxlength=3 size=3></input>" +"Maximum Number of Script Files per Page</p>" );
	} // writeMaxPageInput


	/**
	 * Writes a single index entry.
	 * @param index; the ScriptIndex to be inserted into the table.
	 * @return true; always, is assumed at the moment.
	 */
	private boolean writeRow( ScriptIndex index )
	{
		String data;
		
		out( "<tr>" );
		
		// item number links to the script output display
		out( "<td>" );
		out( "<a href=\"CGI-SCRIPTOUT?REF="	 +index.fetch( -1 )
			 +"\">" +index.fetch( -2 ) +"</a></td>" );

		for ( int i = 0; i < columnNames.length; ++i )
		{	data = index.fetch( i );
			out( "<td>" );
			if ( data.trim().length() < 1 )
			{	
				out( "<br>" );
			}
			else
			{	out( data );
			}
			out( "</td>" );
		} //for
		
		out( "</tr>\n" );
		return( true );
	} // writeRow


	/**
	 * Writes the heading of the index table.
	 */
	private void	writeHeader()
	{
		int		sortCode = SummaryEntry.getSortCode();
		String sortName = SummaryEntry.getSortName();;

		out( "<p><table border cols=9 width=\"100%\" >\n" );
		out( "<caption><strong>Script Output Files</strong></caption>\n" );
		out( "<thead><tr>" );

		out( "<th>Item</th>" );

		for ( int i = 0; i < columnNames.length; ++i )
		{	out( "<th>" );

			if ( sortableColumns[ i ] )
			{	out( "<input type=\"image\" name=\"up" +columnNames[i] );
				if ( sortName.equalsIgnoreCase( columnNames[i]) && sortCode >= 0 )
				{	out( "\" src=\"ascendCurrent.gif\" height=8 width=6>" );
				}
				else
				{	out( "\" src=\"ascendSort.gif\" height=8 width=6>" );
				} //else
				out( columnNames[i] );
				out( "<input type=\"image\" name=\"down" +columnNames[i] );
				if ( sortName.equalsIgnoreCase( columnNames[i] ) && sortCode < 0 )
				{	out( "\" src=\"descCurrent.gif\" height=8 width=6>" );
				}
				else
				{	out( "\" src=\"descSort.gif\" height=8 width=6>" );
				} //else
			}
			else
			{	out( columnNames[i] );
			}
			out( "</th>" );
		} //for
		out( "</tr></thead>\n" );

	} // writeHeader


	/**
	 * Page Assignment.
	 * Traverses index list, assigning entries to pages.
	 * Entries are kept in the sort order of the linked list.
	 * The cursor (pageCursor) is the slot holding the page number and the
	 * list position of the first entry of the latest page. It increases as
	 * pages are started and wraps around after pageSlots slots.
	 * @return true if successful and false if the current page is higher than we are prepared to admit.
	 */
	private boolean assignPages()
	{
		int			pageEntryCount = 0;
		ScriptIndex	index;
		int			iterIndex;

		// loop through table, collecting entries
		ListIterator scan = scriptIndexes.listIterator();
		while ( scan.hasNext() )
		{	iterIndex = scan.nextIndex();
			index = (ScriptIndex)scan.next();
			index.setNumber( entryCounter++ );
			entriesOnPage++;

			if ( entriesOnPage > maxEntriesPerPage
			  || entriesOnPage == 1 )
			{	entriesOnPage = 1;
				pageCounter++;

					if ( pageCounter > currentPage + ( pageSlots / 2 ) )
				{	// we've reached the boundary
					return( false );
				} // if
				pageCursor++;
				if ( pageCursor >= pageSlots )
				{	pageCursor = 0;
				}
				lastPage = pageCounter;
				pageNumbers[ pageCursor ] = pageCounter;
				pageStartIndexes[ pageCursor ] = iterIndex;
			} // if
		}  // while
		return( true );
	} // assignPages
	
	


	/**
	 * Write Navigation Line.
	 * This is a line containing the navigation controls (submit buttons!).
	 */
	private void writeNavigation()
	{
		out( "<p>\n" );
		out( "<input type=\"submit\" name=\"submit\" value=\"Repeat\"></input>\n" );
		if ( currentPage == 1 && lastPage == 1 )
		{	out( "</p>\n" );
			return;
		}

		if ( currentPage > 1 )
		{ out( "<input type=\"submit\" name=\"submit\" value=\"Previous\"></input>\n" ); }
		else
		{ out( "[Previous]" ); }
		if ( currentPage < lastPage )
		{ out( "<input type=\"submit\" name=\"submit\" value=\"Next\"></input>\n" );     }
		else
		{ out( "[Next]" ); }
		out( "</p>\n" );
	}

	void process()
	{
		parent.responseCode( 200 );
		out( "\r\n" );

		resetPaging();

		//
		// Read the page and entries per page that the form submitted
		//
		if ( parent.getHttpCmd().equals( "POST" ) )
		{	currentPage = Integer.parseInt( pget( "current" ) );
			if ( "Previous".equals( pget( "submit" ) ) && currentPage > 1 )
			{	--currentPage;
			}
			else if ( "Next".equals( pget( "submit" ) ) )
			{	++currentPage;
			}
			try
			{	ConfigValue item = (ConfigValue)Config.getItem( "ScriptOutMaxEntry" );
				maxEntriesPerPage = Math.min( Math.max( Integer.parseInt( pget( "maxpage" ) ), item.getMin() ), item.getMax() );
			}
			catch ( DF_Exception exc )
			{	LogEntry.add( 99601, "CONFIGURATION FAILURE: " +exc.getMessage() );
			} // catch
		} //if

		//
		// Load Data
		//
		loadIndexes();
		
		//
		// Assign Pages
		//
		entriesOnPage = 0;
		pageCursor = -1;
		entryCounter = 1;
		lastPage = 1;
		pageCounter = 0;
		assignPages();

		//
		// make sure that we don't request invalid page
		//
		if ( currentPage > lastPage )
		{	currentPage = lastPage;
		}

		//
		// Write Stylish Header
		//

		out( "\n<html><head>\n" );
		out( "<title>Hi-Track Monitor:" );
		out( "Script Out Index" );
		out( "</title>\n" );
		out( "<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n" );
		out( "</head><body>\n" );

		out( "<h2>Script Out Index</h2>\n" );

		out( "<p>This display shows the Script Output Files currently available.\n" );
		out( "<br>Scripts are used to retrieve information from devices using the Telnet protocol." );
		out( "  The data retrieved from the device is held in a Script Output file.\n" );
		out( "<br>Click the Item Number for an entry to see the output for that Script.</p>\n" );
		writeForm();

		out( "</body></html>\n" );
	} // process

	
	/**
	 * Write Index Table.
	 * Writes the table body followed by tail and confirms sort order.
	 */
	private void writeIndexTable()
	{
		//
		// Locate the current page in the cyclic list
		//
		boolean	notFound = true;
		boolean hasPages = false;

		pageCursor = 0;
		while ( pageCursor < pageSlots )
		{
			if ( pageNumbers[ pageCursor ] != 0 )
			{
				hasPages = true;
			}
			if ( pageNumbers[ pageCursor ] == currentPage )
			{	notFound = false;
				break;
			}
			++pageCursor;
		} //while

		if ( pageCursor >= pageSlots )
		{	pageCursor = 0;
		}

		if ( ( notFound & hasPages ) )
		{	out( "<h2> * LOGIC ERROR ! * </h2>\n" );
			out( "Unable to locate current page in cyclic list.\n" );
			out( "Current Page = " +currentPage +", lastPage = " +lastPage );
			LogEntry.add( 99606, "UNABLE TO LOCATE PAGE: " +currentPage );
			return ;
		} 

		int entryCount = 0;
		// initial position on current page
		if ( hasPages )
		{	ListIterator iterator;
			iterator = scriptIndexes.listIterator( pageStartIndexes[pageCursor] );
			writeHeader();
			while ( iterator.hasNext()
			  && entryCount < maxEntriesPerPage )
			{	++entryCount;
				writeRow( (ScriptIndex)iterator.next() );
			} 
			out( "</table>\n" );
		} //if

		out( "<p>" );
		
		if ( hasPages )
		{	out( "<br>The current sort order is shown with " );
			out( "<img src=\"ascendCurrent.gif\" height=8 width=6 border=0> or " );
			out( "<img src=\"descCurrent.gif\" height=8 width=6 border=0>.\n" );
		} //if
		
		out( "</p>\n" );

	} // writeIndexTable

	private void writeForm()
	{	out( "<form method=\"POST\" action=\"/CGI-SCRIPTINDEX\">\n" );
		
		writeNavigation();
		writeIndexTable();
		writeMaxPageInput();
		writeNavigation();
		
		writeHiddenField( "current", currentPage );
		writeHiddenField( "sortcode", SummaryEntry.getSortName() );
		writeHiddenField( "sortdirection", ( ( SummaryEntry.getSortCode() ) >= 0 ? "ascending" : "descending" ) );

		out( "</form>" );

	} // writeForm
	

	// write Hidden Field
	private void writeHiddenField( String field, long value )
	{
		writeHiddenField( field, String.valueOf( value ) );
	} // writeHiddenField


	// write Hidden Field
	private void writeHiddenField( String field, String value )
	{
		out( "<input type=\"hidden\" name=\"" );
		out( field );
		out( "\" value=\"" );
		out( value );
		out( "\"></input>\n" );
	} // writeHiddenField


} // class CGI_ScriptIndex
