package hds.hitrack.dfmon;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

/** Base Poller control process. Creates and controls multiple threads to perform Poll
	control functions.
*/

final class
PollControl
	implements Restartable
{
	// -------- Constants

 	private static final int	DEFAULT_WAIT	= 10000;		// Default wait (mSec)

	static PollControl			DF_CONTROL;
	static PollControl			SNMP_CONTROL;
	static PollControl			SW_CONTROL;

	// -------- Dispatch Command Actions

	private static final int	ACTION_DEVICE	= 1;			// Device to be started.
	private static final int	ACTION_READY	= 2;			// Thread is ready.
	private static final int	ACTION_FREE		= 4;			// Thread can be released.

	private static		 String	cachedName		= null;

	// -------- Instance Variables

    private boolean			running;						// True while poll thread is active.	
	private boolean			dispatchReady;					// True if we can dispatch a new device.
    private long			lastScanTime;					// Time of last device scan request
    private long			lastBalanceTime;				// Time dispatch balance was last performed
	private long			lastConfigTime;					// Time of last configuration read

    private int				pollType;						// The status type of the devices to poll
	private int				debugMask;						// Mask to trigger debugging in this thread.
    private Thread  		pollThread;						// Poller controller thread.
	private String			threadName;						// The name of the poll thread
	private LinkedList		pendingDevices;					// List of devices to be polled
	private LinkedList		commandQueue;					// The queue of commands to be actioned.
	private PollCommand[] 	commandSlots;					// Array of commands and poller threads.

	// -------- Configurable Values

	private Date			configDate;						// Date of last configuration.
	private int				queryInterval;					// Device query interval in seconds.
	private int				maxThreads;						// The maximum number of threads allowed,
	private boolean			logBalance;						// TRUE if logging allocated threads.

	// -------- Tunable factors

	String					tuning;							// Unpacked tuning factors
	private String			tuningKey;						// Tuning key for tuning command

	// -------- Runtime factors

	static int				commsFailureDelay = 0;			// The time to wait after a comms failure.

/**
	Create a default instance.
    @param	name Poll control type (SCTL/WCTL/DCTL).
*/

private
PollControl(
	String name)					// ...default Poll type.
{	
	threadName	= name;

	// -------- Set basic settings based on poll type

	if( name.equals("SCTL") ) {
		// pollType is compared with (status & 0xf000), so each value must use only those bits and
		// match a case in createPoller.
		pollType	= 8192;
		debugMask	= 8;
		tuningKey	= "TuneSNMPcontrol";

	} else if( name.equals("WCTL") ) {
		pollType	= 12288;
		debugMask	= 4096;
		tuningKey	= "TuneSWcontrol";

	} else {
		pollType	= 4096;
		debugMask	= 64;
		tuningKey	= "TuneDFcontrol";
	}

	// -------- Initialise

	configDate	 = new Date(0);
	logBalance	 = false;
	queryInterval= 150;
	maxThreads	 = 10;

	tuning		 = "";
	// readConfig runs before commandSlots is sized, so a maxthreads tuning value sets the slot
	// count. Later rereads do not resize the array.
	readConfig();

	// checkForRestart only reports a dead thread while running is true.
	running			= true;
	dispatchReady	= true;

	lastScanTime	= 0;
	lastConfigTime	= 0;
	lastBalanceTime	= 0;
	commandQueue	= new LinkedList();
	pendingDevices	= new LinkedList();
	commandSlots	= new PollCommand[maxThreads];

	// -------- Create the Poll Commands.

	for( int k = 0; k < commandSlots.length; k++ ) {
		commandSlots[k] = new PollCommand();
	}	
	// The thread is started last, after every field it reads has been set.
	start();
}

/**
	Handle a PollCommand
    @param	command Poller command to be handled
*/

private void
handleCommand(
	PollCommand	command)
{
	int		slot;

	if( command == null ) return;

	// command.poller must be set here; its index picks the slot whose entry this command replaces.
	slot	=  command.poller.getIndex();
	LogEntry.add(10115, command.toString() );

	switch( command.actionCode ) {
		case ACTION_DEVICE:		// ...cycle is complete; release the thread.
			Device	device;

			// The poller has finished its device, so its slot is READY for reuse and dispatch can
			// resume.
			dispatchReady	= true;
			commandSlots[slot].actionCode	= ACTION_READY;
			device		= command.device;
			if( device != null ) {
				device.pollStatus &= ~6;		// ...clear polling and overrun flags
				if( (device.getStatus() & 0xf) == 3 ) {
					LogEntry.add(10101, "Device No Longer Monitored");
				    device.pollStatus	= 0;
				} else {
    				device.metrics.setStartTime(true, queryInterval);
					insertPendingDevice(device);
				}
			}
			break;

		case ACTION_READY:		// ...terminate the current poller and reset the command.
			// The slot's old poller is sent action 5 before its entry is replaced with the
			// incoming command.
			commandSlots[slot].poller.queueCommand(null, 5);
			commandSlots[slot]	= command;
			break;

		case ACTION_FREE:		// ...thread released; drop the poller and reset the command.
			command.poller		= null;
			commandSlots[slot]	= command;
			break;

		default:		// ...should never happen.
			LogEntry.add(10602, "INVALID COMMAND: " + command.actionCode);
			break;
	}	
}

/**
	Balance the devices when running new threads. Works by allocating devices to
	the least loaded thread. Devices are sorted by their average time, largest first.
	The idea is to minimize reading collisions at the start of a
	sampling cycle. This algorithm is rather inexact, but provides reasonable results.

	Note that because much of this is "off-line" during a scan period, each call
	must check dynamic metrics such as pending poll devices. This will result in
	times when the balancing allocates uneven thread loading at times.
*/

private void
balanceDevices()
{
	List	 	devices;		// List of devices sorted by average time.
	Device		device	= null;	// ...individual device.
	long		deviceTime;		// ...average time of a device.
	long		extra;			// ...extra delay assigned to each thread.
	int			offsets[];		// ...thread offsets.
	int			offset;			// ...used in scanning offsets.
	int			offIx;			// ...thread offset index.
	long		threadTime;		// ...time per thread in mSec.
	long		numThreads;		// ...number of threads we'll need to run in the query time
	long		averageTime;	// ...total of all device times.
	boolean		found;			// true if we found a new offset.
	ListIterator	iterator;	// ...used in building device list.

	lastBalanceTime	= new Date().getTime();
	devices			= new LinkedList();
	averageTime		= 0;

	for( device=Device.getFirst(); device != null; device=device.getNextAny() ) {

		// -------- Only want device pollables designated for us

		if( (device.getStatus() & 0xf000) != pollType ) continue;
		// Only devices marked started by scanForNewDevices are balanced.
		if( (device.pollStatus & 1) == 0	) continue;

		deviceTime	= device.metrics.getAverage();
		found		= false;
		averageTime	+= deviceTime;
	
		// -------- Add to the list, sorted by the ping average time, descending

		iterator = devices.listIterator();
		while( iterator.hasNext() ) {
			if( deviceTime >= ((Device)iterator.next()).metrics.getAverage() ) {
				found	= true;
				// previousIndex() is the position of the element just returned, so the device goes
				// in front of it. A device equal to an existing average goes before it. The break
				// right after the insert stops the now-stale iterator from being used again.
				devices.add( iterator.previousIndex(), device );
				break;
			}
		}
		if( !found ) {
			devices.add(device);
		}
	}
	// Balancing needs at least two devices; this also keeps devices.size() from being zero in the
	// division for extra.
	if( devices.size() < 2 ) return;

	threadTime		= queryInterval * 1000L;

	numThreads		= (averageTime / threadTime) + 1;
	// Example: queryInterval 150 gives threadTime 150000 ms; device averages summing to 320000
	// give numThreads 320000/150000 + 1 = 3, and with 10 devices extra = (450000 - 320000)/10 =
	// 13000 ms. The +1 means numThreads is never below 1, so offsets is never empty.
	extra			= (numThreads * threadTime - averageTime) / devices.size();

	offsets			= new int[(int)numThreads];

	for( offset=0; offset<offsets.length; offset++ ) {
		offsets[offset]	= 0;
	}

	// -------- Push the devices out to threads. In order of least loaded thread, pushing the
	//			the threads out to higher values..

	for( iterator=devices.listIterator(); iterator.hasNext(); ) {
		device	= (Device)iterator.next();

		// -------- Find the best slot

		offIx			= 0;
		// Twice a thread's time acts as a ceiling that any offset should beat. The strict test
		// gives ties to the lowest index, and if none beats it, thread 0 is used.
		offset			= 2 * (int)threadTime;
		for( int k = 0; k < offsets.length; k++ ) {
			if( offsets[k] < offset ) {
				offset	= offsets[k];
				offIx	= k;
			}
		}

		if( logBalance ) {
			LogEntry.add(10416, "Balance() Set offset " + offsets[offIx] + " [" + offIx + "]"
				+ " avg: " + device.metrics.getAverage()
				+ " for device " + device.toString() );
		}

		// -------- Update the poller with its original offset and thread. Then update the thread with
		//			our extra offset for the next device. 

		device.metrics.setOffset( offsets[offIx] );
		// The thread's next free offset moves past this device's average plus the shared slack, so
		// later devices stagger behind it.
		offsets[offIx]	= (int)(offsets[offIx] + device.metrics.getAverage());
		offsets[offIx]	= (int)(offsets[offIx] + extra);
	}

	if( logBalance ) {
		for( int k = 0; k < offsets.length; k++ ) {
			LogEntry.add(10417, "Thread [" + k + "]: " + offsets[k] + " mSec" );
		}
	}

	// -------- While we have the opportunity, recalculate the pending device start times.

	if( pendingDevices.size() > 0 ) {
		LinkedList	prevDevices = pendingDevices;			// Last list
		pendingDevices	= new LinkedList();				// New list

		for( iterator=prevDevices.listIterator(); iterator.hasNext(); ) {
			device	= (Device)iterator.next();
			// New offsets change start times, so each pending device is re-timed and re-inserted
			// into a fresh list to keep start-time order.
			device.metrics.setStartTime(false, queryInterval);
			insertPendingDevice(device);
		}
	}

	LogEntry.add(10103, "Performed balance: "
		+ (new Date().getTime() - lastBalanceTime) +  " mSec."
		+ " ft: " + extra + " nt: " + numThreads + " tt: " + averageTime);
}

/**
	Check the thread for restart. Returns true if the thread should be running and is not.
*/

public boolean
checkForRestart()
{
	if( !running ) {
		return false;
	}
	return !pollThread.isAlive();
}

/**
	Create a new poller based on the thread controller poll type. 
	@param	slot Slot to be associated with the thread.
*/

private DevicePoll
createPoller(
	int		slot)			// ...slot to be associated with this poller.
{
    int		pollCode;

	pollCode	= pollType & 0xf000;

	switch( pollCode ) {
	 case 4096:
		 return new DFpoll(slot);

	 case 8192:
		return new SnmpPoll(slot);

	 case 12288:
		return new SoftPoll(slot);

	 default:
		LogEntry.add(10618, "BAD GENERIC TYPE: " + pollCode);
	}
	// Unknown types are logged and still get an SNMP poller, so a slot never ends up without one.
	return new SnmpPoll(slot);
}

/**
	Run periodic processing tasks. 
	@return <code>true</code> If something needs work; <code>false</code> otherwise.
*/

private boolean
runPeriodicTasks()
{
	long	msec	= new Date().getTime();
	long	length;
	boolean	work;

	work	= false;

	if( msec - lastConfigTime > 300000 ) {		// ...5 minutes
		work	= true;
		readConfig();
	}

	if( msec - lastScanTime > 60000 ) {			// ...1 minute
		work	= true;
		scanForNewDevices();
	}

	// Example: queryInterval 150 gives 450000 ms (7.5 minutes). Any queryInterval above 300 is
	// capped at 900000 ms.
	length	= queryInterval * 3 * 1000L;		// ...trigger length

	if( length > 60000 * 15 ) {					// ...max 15 minutes
		length	= 60000 * 15;
	}
	if( msec - lastBalanceTime > length ) {
		work	 = true;
		balanceDevices();
	}
	return work;
}

/**
	Initialise the polling controller threads.
*/

static void
initialise()
{
	DF_CONTROL		 = new PollControl("DCTL");
	SNMP_CONTROL	 = new PollControl("SCTL");
	SW_CONTROL		 = new PollControl("WCTL");
}

/**
	Look for new devices to be scanned. Each device which has not been started, and is
	in the correct state for this controller, will be started.
*/

private void
scanForNewDevices()
{
	Device	 	device;				// ...individual device.
	int			status;				// ...device status

	lastScanTime	= new Date().getTime();

	for( device=Device.getFirst(); device != null; device=device.getNextAny() ) {

		// -------- Only want device pollables designated for us
	
		status	= device.getStatus();
		if(	(status & 0xf000) != pollType ) continue;

		if( (status & 0xf) == 3 ) {

			// -------- Set device as not valid. Should pick this up for later checks.

			device.pollStatus	= 0;
			continue;
		}

		if( (device.pollStatus & 1) == 0 ) {

			// -------- Mark the device as started and schedule it.

			device.pollStatus	= 1;
			device.metrics.setStartTime(false, queryInterval);
			insertPendingDevice(device);
			LogEntry.add(10104, "Starting Device: " + device.toString() + " at ("
				+ device.metrics.getOffset() + "): "
				+ Util.date2String( new Date(device.metrics.getStartTime()), Util.timeFormat) );
		}
	}
	if( Config.debug(debugMask) ) {
		LogEntry.add(10405, "Look For New Devices: " + (new Date().getTime() - lastScanTime) + " mSec.");
	}
}

/**
	Queue a new command to the polling thread. A new PollCommand object is built based on the
	caller's parameters, and this object is queued to the poller. If the poll blocks on a
	wait, and the queue contains just one entry after enqueue (queue was empty), then a
	notify is send, and the poller will resume. This is only needed when the queue
	empties. The poller will eventually do a wait.
*/

void
queueCommand(
	DevicePoll	requestor,			// ...requestor.
	Device		target,				// ...target device.
	int			action)				// ...action code.
{
	synchronized( commandQueue ) {
		commandQueue.addLast( new PollCommand(requestor, target, action) );
		// The poll loop only waits while the queue is empty, so a notify is only needed when this
		// add makes the size 1.
		if( commandQueue.size() < 2 ) {
			commandQueue.notify();
		}
	}
}

/**
	Insert a pending device into the pending list based on device start time.
	@param	device Device to insert
*/

private void
insertPendingDevice(
	Device		device)
{
	long	deviceTime;
	ListIterator iterator;

	deviceTime	= device.metrics.getStartTime();
	iterator	= pendingDevices.listIterator();
	while( iterator.hasNext() ) {
		if( deviceTime < ((Device)iterator.next()).metrics.getStartTime() )
		{
			// nextIndex()-1 is the element just passed, so the device lands before the first later
			// start time. Equal start times keep arrival order because the test is strict.
			// Returning at once keeps the stale iterator from being used.
			pendingDevices.add(iterator.nextIndex()-1, device);
			return;
		}
	}
	pendingDevices.add(device);
}

/**
	Read modifiable configuration information. The configuration is only reread
	if it has changed.
	@return The reading time.
*/

long
readConfig()
{
	long		readTime;				// ...time of config reading

	readTime = new Date().getTime();

	// -------- Read the inner-update date. If it hasn't changed, don't bother
	//			spending the time to reread.

	lastConfigTime	= readTime;
	if( !Config.changedSince(configDate) ) {
		return lastConfigTime;
	}

	// -------- Read basic settings

	queryInterval	= Config.getPint("QueryInterval", queryInterval);

	// Unlike QueryInterval, this falls back to 0 when absent, not to the previous value.
	commsFailureDelay	= Config.getPint("CommsFailureDelay", 0);

	logBalance		= Config.getPString("FeatureSet","").toLowerCase().indexOf("logbalance") >= 0;
	tuning			= Config.getPString(tuningKey, tuning);

	// -------- Handle the tuning factors by unpacking them.

	StringTokenizer	st = new StringTokenizer( tuning );

	while( st.hasMoreTokens() ) {
		int value;
		String key;				// ...param key

		// Tokens are "key" or "key:value", e.g. "scantime:120 maxthreads:6 logbalance". A bad or
		// missing number leaves value at -1, which is ignored. A leading colon is not treated as a
		// separator.
		key	= st.nextToken();
		value	= -1;
		int sep	= key.indexOf(':');

		if( sep > 0 ) {
			try{
				value	= Integer.parseInt( key.substring(sep+1) );
			} catch(NumberFormatException e) { }
			key		= key.substring(0, sep);
		}
		key	= key.toLowerCase();

		if( value >= 0 ) {
			if( key.equals("scantime") ) {
				queryInterval	= value;
			} else if( key.equals("maxthreads") ) {
				maxThreads		= value;
			}
		}
		// logbalance turns logging on whatever its value; removing it from the tuning string does
		// not turn it off here.
		if( key.equals("logbalance") ) {
			logBalance			= true;
		}
	}
	if( Config.debug(debugMask) ) {
		LogEntry.add(406, "Read Config. " +
			(new Date().getTime() - lastConfigTime) +  " mSec.");
	}
	return lastConfigTime;
}

/**
	Poll control thread entry point. Will continue polling until terminated by
	setting the poll flag off.
*/

public void
run()
{
	long	waitTime;
	long	deltaTime;
	long	nextRun		= 1000 * 15;	// ...how long to next run if nothing has been run.
	PollCommand command = null;			// ...command to be actioned

	Device		device = null;			// ...new device to start
	
	HitDFmon.INSTANCE.registerDaemonThread(this);

	LogEntry.add( 10107, "PollControl Thread Starting");

	runPeriodicTasks();

	try {
		for( ;running; ) {
			do {
				waitTime = 0;
	
				// -------- If we have nothing to do, then do nothing. Just wait for a request.
				
				if( pendingDevices.size() == 0 || !dispatchReady ) {	
					// If periodic work ran, waitTime is 0 so the loop re-checks right away instead
					// of sleeping.
					waitTime	= runPeriodicTasks() ? 0 : nextRun;
					break;		// ...nothing to dispatch; skip to processing
				}
	
				// -------- Start the first device if it's its time
	
				device		= (Device)pendingDevices.getFirst();
				waitTime	= device.metrics.getStartTime();
				waitTime	-= new Date().getTime();
				
				// The wait is capped at nextRun so periodic tasks still run while the next device
				// is far off.
				if( waitTime > nextRun ) {
					waitTime	= nextRun;
				}
	
				// Periodic tasks are skipped when a device is due within 300 ms, so they do not
				// delay its start.
				if( waitTime > 300 ) {
					runPeriodicTasks();
				}
				if( waitTime <= 0 ) {
					// false means no slot was free; the device stays at the head and dispatch
					// pauses until a poller reports back and handleCommand sets dispatchReady
					// again.
					if( startDevice(device) ) {
						pendingDevices.removeFirst();
					} else {
						dispatchReady	= false;
					}
				}
			} while(false);

			synchronized( commandQueue ) {
				command	= null;
				deltaTime	= waitTime;
				// wait(0) would block until notified, so a zero or negative wait skips the wait
				// and the loop goes round again at once.
				if( commandQueue.size() == 0 && deltaTime > 0) {
					commandQueue.wait(deltaTime);
				}
				if( commandQueue.size() > 0 ) {
					command = (PollCommand)commandQueue.removeFirst();
				}
			}
			handleCommand(command);
		}
		HitDFmon.INSTANCE.deregister(this);	
	} catch( Exception e) {
		LogEntry.add(10608, "PollControl THREAD FAILED: " + e);
	}
	LogEntry.add( 10109, "PollControl Thread Ending !");
}

/**
	Start the poller. Called as part of service object initialisation.
	@return TRUE if process was started, FALSE if it wasn't started.
*/

public boolean
start()
{
	try {
		pollThread	= new Thread(this, threadName);
		pollThread.setDaemon(true);
		pollThread.start();
		LogEntry.add(10110, "Created PollControl Thread [" + threadName + ']');
		return true;
	} catch (IllegalThreadStateException e) {
		LogEntry.add(10611, "FAILED TO START PollControl SERVICE THREAD " + e);
		return false;
	}
}

		// ======== Routines to interface to the Poller Threads.

private boolean
startDevice(
	Device		device)
{
	int		k;
	int		slot;
	int		typeCode;

	slot		= -1;
	typeCode	= device.getStatus() & 0xf;

	LogEntry.add(10100, "Starting Device: " + device.toString()
		+ "; pollStatus = 0x" + Util.fmtHexValue(device.pollStatus, 4));

	// Returning true lets run() drop the device from the pending list, so it is never retried.
	if( typeCode == 0 || typeCode == 3 ) {
		LogEntry.add(10113, "Device No Longer Monitored: " + device.toString());
		 device.pollStatus	= 0;
		return true;
	}

	// -------- Make sure we're not already running this device; if we are, skip the
	// 			request, and set overrun state to give this device a rest.

	if( (device.pollStatus & 2) != 0 ) {
		device.pollStatus |= 4;
		LogEntry.add(10112, "Poll Device Overrun: " + device.toString());
		return true;
	}

	// ======== See if we can find a suitable poller. If we find one, it must
	//			be free, otherwise we assume no threads can be allocated.

	if( commandSlots[0].actionCode == ACTION_FREE ) {
		commandSlots[0].poller		= createPoller(0);
		commandSlots[0].actionCode	= ACTION_READY;

		slot	= 0;
	} else {

		// -------- Use the first ready thread, or create a poller for the first free slot.

		for( k = 0; slot < 0 && k < commandSlots.length; k++ ) {
			switch( commandSlots[k].actionCode ) {
			 case ACTION_READY:
				slot	= k;
				break;

			 case ACTION_FREE:
				commandSlots[k].poller	= createPoller(k);
				commandSlots[k].actionCode	= ACTION_READY;
				slot	= k;
				break;

			 default:
				break;
			}
		}
	}

	// ======== If we have a suitable slot, start this device. Otherwise the device stays
	//			pending and is tried again later.

	if( slot >= 0 ) {
  		commandSlots[slot].poller.queueCommand(device, 3);
		// Action 3 marks the slot busy so startDevice skips it until handleCommand sets it back to
		// READY.
		commandSlots[slot].actionCode	= 3;
		// This bit stays set while the device is being polled; handleCommand clears it. A start
		// while it is still set counts as an overrun below.
		device.pollStatus |= 2;
		return true;
	}

	LogEntry.add(10114, "Device Not Started: " + device.toString()); 
	return false;
}
}
