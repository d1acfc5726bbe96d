package hds.hitrack.dfmon;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

// --------------------------------------------------------------------
// Class to control the creation and transmission of 'Call Home' Entries
// --------------------------------------------------------------------
final class CallHomeControl
	{
	private Date	timestamp;			// Timestamp of this request
	private boolean	urgent;				// Call Home Request Priority
	
	// LogEntry eventID
	private static final int eventId	= 90000;
	
	
	// Private Variables
	private static int maxPerDay = -1;		// Max Events per day
	
	// --------------------------------------------------------------------
	// Constructor for this class, requires the urgency of this Call Home Request
	// --------------------------------------------------------------------
	CallHomeControl (boolean urgency)
		{
		timestamp = new Date();
		urgent	  = urgency;
		}
	
	// --------------------------------------------------------------------
	// Method to test if this Call Home request is allowed.
	// Remove all entries which are > 24 hr old
	// If Request is urgent, only urgent requests count against the limit
	// --------------------------------------------------------------------
	boolean isAllowed (List calls)
		{
		int urgentCalls = 0;			// Count of Urgent entries
		int	allCalls	= 0;			// Total Calls
		if (maxPerDay == -1) 
			{
			maxPerDay	= Config.getPint("MaxCallHome24H",5);
			}
		if (maxPerDay == 0) return(true);
			
		// Get the total and urgent counts
		maintain(calls);
		Iterator loop;
		CallHomeControl current;
		for (loop = calls.iterator(); loop.hasNext(); )
			{
			current = (CallHomeControl)loop.next();
			allCalls++;
			if (current.urgent)
				{
				urgentCalls++;
				}
			}
		
		// Return urgency test or total test as is relevant
		LogEntry.add(eventId+101, 
						"Totals " + allCalls + '/' + urgentCalls + ", Max: " + maxPerDay);
		if (urgent)
			{
			if (urgentCalls < maxPerDay) return(true);
			else return(false);
			}
		else
			{
			if (allCalls < maxPerDay) return(true);
			else return(false);
			}
		}

	// --------------------------------------------------------------------
	// Method to remove any entries > 24hr old
	// --------------------------------------------------------------------
	static void maintain (List calls)
		{
		Date				now;
		Iterator			loop;
		CallHomeControl		current;
		now					= new Date();
		loop				= calls.iterator();
		while (loop.hasNext())
			{
			current = (CallHomeControl)loop.next();
			if (now.getTime() 
					- current.timestamp.getTime() > 24*60*60*1000)
				{
				loop.remove();
				}
			else break;	// If not expired, stop
			}
		return;
		}
	
	}
