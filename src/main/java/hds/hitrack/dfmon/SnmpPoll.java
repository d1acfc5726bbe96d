package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Snmpmgr;
import teltetix.SnmpmgrBadPacketEvent;
import teltetix.SnmpmgrDiscoveryRequestEvent;
import teltetix.SnmpmgrDiscoveryResponseEvent;
import teltetix.SnmpmgrErrorEvent;
import teltetix.SnmpmgrEventListener;
import teltetix.SnmpmgrInformRequestEvent;
import teltetix.SnmpmgrPacketTraceEvent;
import teltetix.SnmpmgrReportEvent;
import teltetix.SnmpmgrResponseEvent;
import teltetix.SnmpmgrTrapEvent;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.TooManyListenersException;

/***************************************************************************************
* Class to perform an SNMP poll of a Fibre-channel device.
* The process operates as follows:
* <CL>
* <LI>Check that the device can be polled. Complete entry in status field
*  if not.
* <LI>Obtain the data acquisition class to use for the device.
* <LI>Locate a working path to the device by fetching the first OID from each interface
*  of the appropriate port in turn.
* <LI>Once working path established, start a loop to fetch each object. The loop
*  terminates when one of the following conditions is satisfied:
* <CL>
*   <LI>Max poll time exceeded.
*   <LI>Max poll operations executed.
*   <LI>Max retry attempts exceeded with timeout.
*   <LI>catastrophic error during poll operation.
* </CL>
* <LI>When no more objects are to be fetched, a call to additionalPoll() is made
*  to allow post-poll behaviour to be included by the data acquisition class.
* <LI>After the additional poll stage, poll status and polled fields are updated in
*  the device object file.
* </CL>
*/
final class SnmpPoll extends DevicePoll
implements SnmpmgrEventListener
{
//	Private constants

	private static final int
		defaultTimeoutMs = 30000;

	/**
	 * The index matches the SNMP error-status value, so "No Such Name" is status 2.
	 */
	private static final String[]
		errorStatusNames = {
								"Okay",
								"Too Big",
								"No Such Name",
								"Bad Value",
								"Read Only",
								"General Error",
								"No Access",
								"Wrong Object Type",
								"Wrong Length",
								"Wrong Encoding",
								"Wrong Value",
								"No Creation",
								"Inconsistent Value",
								"Resource Unavailable",
								"Commit Failed",
								"Undo Failed",
								"Authorization Error",
								"Not Writable",
								"Inconsistent Name"
							};

	private static final DecimalFormat
		threadNameFormat = new DecimalFormat("SP00");

//	Private Static fields

	private static int
		timeoutMs = 9;
	private static int
		maxIterations = 5;
	private static int
		maxPeriodSeconds = 600;	// 10 minutes
	private static int
		scanTime = 150;
	private static int
		pollPortBase = 6161;
	private static int
		opLimit = 999;
	private static Date
		configTimestamp = new Date(0);
	private static String
		notifyCommError = "no";
	private static String
		unknownMarker = "*unknown";

//	Private fields

	private boolean mibWalkMode;

	private String securityName;
	private String savedField;

	private String currentOid;

	private SecurityInterface securityInterface;

	private FibreSystemData dataRecord;

	private Snmpmgr snmpManager;

	private DeviceFibre device;

	private DevicePort port;

	private boolean
		polling,
		gotResponse,
		storeComplete;

	private int attempt;

	private Date pollDeadline;

	private long
		pollCount,
		totalFetchTime,
		shortestFetch,
		longestFetch;

	private String
		lastValue,
		recordType;

	private byte[]
		lastValueBytes;

/**************************************************************************************
*	Construct a SnmpPoll object for the thread starting with the given ID.
*	@param id The ID of the thread using this object. This determines the
* port to be used for polling.
*/
	SnmpPoll(int id)
	{
		super(id);
		readConfig();
		// The "SP00" pattern pads to two digits, so id 3 gives "SP03".
		threadName = threadNameFormat.format(id);
		controller = PollControl.SNMP_CONTROL;
		// The timestamp was just advanced by readConfig. Resetting it to the epoch makes the first
		// resetPollState read the config again.
		configTimestamp = new Date(0);  // force update of config
		try
		{
			snmpManager = new Snmpmgr();
			snmpManager.addSnmpmgrEventListener(this);
			// Each thread binds its own local port. With the default base, thread 3 uses 6164.
			snmpManager.setLocalPort(pollPortBase + id);
			start();  // start thread
		}
		catch (TelteTixException ex)
		{
			LogEntry.add(30601, "UNABLE TO START SNMP SERVICE: " + ex);

		}
		catch (TooManyListenersException ex)
		{
			LogEntry.add(30602, "TOO MANY LISTENERS !");
		}
	}

/******************************************************************************
*	Check whether the poll should continue. Perform any special processing
* associated with special terminating conditions.
* @return true if the poll should continue.
*/
	boolean continuePoll()
	{
		if (!polling)
		{
			return false;
		}

		// A maxPeriodSeconds of zero or less disables the deadline, just as opLimit of zero or
		// less disables the operation limit.
		if (maxPeriodSeconds > 0) //  check for max poll time exceeded
		{
			if (new Date().after(pollDeadline))
			{
				polling = false;
				storeComplete = false;
				reportStatus(2, "Poll Time Exceeded", "Poll Time Exceeded");
				device.setStatus(15, 0x03);
				LogEntry.add(30640, "Device: "
					+ device.toString() + " - max Poll Time Exceeded");

				return false;
			}
		}

		// The attempt check is skipped once the deadline fires, and the operation limit is checked
		// only while attempts remain. Once attempt exceeds maxIterations (6 with the default 5),
		// the poll ends without reaching the operation limit.
		if (attempt > maxIterations)
		{
			polling = false;
			storeComplete = false;
			LogEntry.add(30508, "Poll ended after execessive timeouts");
			// unknownMarker means field 4 was never saved, so it must not be written back.
			if (!savedField.equals(unknownMarker))
			{
				device.setField(4, savedField);
			}
			if (gotResponse)
			{
				reportStatus(2, "Timed Out", "Timeout Count Exhausted");
			}
			else
			{
				reportStatus(2, "No Response", "Timed Out With No Response");
			}
			return false;
		}
		else if (opLimit > 0)
		{
			if (pollCount > opLimit)
			{
				failPoll("Max Poll Count Exceeded");
				return false;
			}
		}

		return true;
	}

/********************************************************************************
* Method to handle Snmp errors that may occur during the polling process.
* @param code The Snmp error string - these strings are produced by the TelteTix
* Snmp component for certain errors.
* @param retries The number of retries so far executed.
*/
	private boolean handleSnmpError(String code, int retries)
	{
		// Only timeouts and bad packets count as retryable. Any other message returns false and
		// the caller treats it as fatal.
		if (code.equals("Timeout.") || code.indexOf("Bad packet") >= 0)
		{
			String objId = "*unknown*";
			try
			{
				objId = snmpManager.getObjId(1);
			}
			catch (TelteTixException ex){}

			LogEntry.add(30113, code + " #" + retries
				+ ", " + device.toString() + " ObjId: " + objId);
			// Field 4 is saved only on the first retry, so restoreField can later put back the
			// text from before the transient errors. Later retries overwrite it with, for example,
			// "Timeout. #3".
			if (retries == 1)
			{
				savedField = device.getField(4);
			}
			device.setField(4, code + " #" + retries);
			return true;
		}
		else
		{
			return false;
		}
	}

/*****************************************************************************
* Fetch the Oid indicated by currentOid. On error do retries or, quit if fatal.
*/
	private void pollOid()
	{
		boolean responseReceived = false;

		if (Config.debug(64+1024))
		{
			LogEntry.add(30409, "Fetching OID: " + currentOid);
		}
		String previousOid = currentOid;

		try
		{
			snmpManager.setObjCount(1);
			snmpManager.setObjId(1, currentOid);
			snmpManager.sendGetNextRequest();
			if (snmpManager.getObjCount() < 1)
			{
				LogEntry.add(30210, "Received No Objects");
				return;
			}
			currentOid = snmpManager.getObjId(1);
			lastValueBytes = snmpManager.getObjValue(1);
			responseReceived = true;
		}
		catch (TelteTixException ex)
		{
			if (!handleSnmpError(ex.getMessage(), attempt))
			{
				LogEntry.add(30614, "IP WORKS FAILURE: " + ex);
				reportStatus(2, "SNMP Command Failed", "SNMP Command Failed");
				failPoll("SNMP Command Failed");
				return;
			}
			return;
		}

		restoreField();

		if (lastValueBytes == null || responseReceived == false)
		{
			// A one-byte array keeps the String construction below from failing when no value came
			// back.
			lastValueBytes = new byte[1];
		}

		lastValue = new String(lastValueBytes);
		// A GetNext that returns the OID it was given means the walk cannot advance, so the poll
		// stops rather than repeat forever.
		if (responseReceived && currentOid.equals(previousOid))
		{
			polling = false;
			failPoll("SNMP Loop Detected");
		}

		pollCount++;
		gotResponse = true;
		if (mibWalkMode)
		{
			device.setField(1, currentOid);
			LogEntry.add(30111, "MW: " + currentOid + " = " + lastValue);
		}
		else
		{
			device.determineType(lastValue);
			dataRecord = device.getDataRecord();
			// Once determineType yields a record, the next pass of the pollOverview loop switches
			// from pollOid to performPoll.
			if (dataRecord == null)
			{
				failPoll("Failed to Determine Type");
				return;
			}
			// The version is adjusted only for v1/v2 sessions. A v3 session keeps the version set
			// by configureSession.
			if (snmpManager.getSNMPVersion() < 3
					&& snmpManager.getSNMPVersion() != dataRecord.getSnmpV1V2())
			{
				LogEntry.add(30142, "SNMP Version was: "
					+ snmpManager.getSNMPVersion() + ",  will be: "
					+ dataRecord.getSnmpV1V2());
				try
				{
					snmpManager.setSNMPVersion(dataRecord.getSnmpV1V2());
				}
				catch (TelteTixException ex)
				{
					LogEntry.add(30643, "Failed to set SNMP "
						 + dataRecord.getSnmpV1V2() + " - " + ex);
				}
			}
			dataRecord.startPoll();
		}
	}

/***************************************************************************
* Perform the data acquisition. Pass each returned OID to the record object so
* that it can be stored. On Error, do retries or quit if fatal.
*/
	private void performPoll()
	{
		int
			blockSize = 128;	// A little contingency for additional OIDs and headers

		long timer = new Date().getTime();	// the start-time mSec
		// Date 7 marks the start of a fetch. Date 8 is set only after a successful one, and
		// reportStatus reads it as the last-success time.
		device.setDate(7);

		try
		{
			dataRecord.performPoll(snmpManager);
			gotResponse = true;
			timer = new Date().getTime() - timer;	// the operation time mSec

			// The first timed fetch seeds shortestFetch, which would otherwise stay at zero.
			if (pollCount == 0)
			{
				shortestFetch = timer;
			}

			pollCount++;
			totalFetchTime += timer;

			if (timer> longestFetch)
			{
				longestFetch = timer;
			}
			else if (timer < shortestFetch)
			{
				shortestFetch = timer;
			}

			restoreField();
			device.setDate(8);
			for (int obj = 1; obj <= snmpManager.getObjCount(); obj++)
			{
				currentOid = snmpManager.getObjId(obj);
				lastValueBytes = snmpManager.getObjValue(obj);
				// Block size starts at 128 and adds each OID's length, its value's length and 3.
				// Two objects with 20-character OIDs and 10-byte values give 128 + 2 * 33 = 194.
				blockSize += (currentOid.length() + lastValueBytes.length + 3);

				if (Config.debug(64))
				{
					LogEntry.add(30412, "[" + pollCount + "] Storing OID: "
											+ currentOid + " = " + new String(lastValueBytes));
				}
				switch (dataRecord.store(currentOid, lastValueBytes).name())
				{
					case "carryOn":
						break;
					case "allDone":
						storeComplete = true;
						polling = false;
						break;
					// "error" falls through to default, so both it and any unrecognised result
					// stop polling.
					case "error":
						reportStatus(2, "Poll Failed", "SNMP Poll Failure");
						storeComplete = false;
					default:
						polling = false;
						break;
				}
				gotResponse = true;
			}
		}
		catch (TelteTixException ex)
		{
			if (!handleSnmpError(ex.getMessage(), attempt))
			{
				LogEntry.add(30614, "IP WORKS FAILURE: " + ex);
				reportStatus(2, "SNMP Command Failed", "SNMP Command Failed");
				failPoll("SNMP Command Failed");
			}
			return;
		}

		// Not reached after an SNMP exception, so failed fetches never adjust the block size.
		dataRecord.adjustBlockSize(snmpManager.getObjCount(), blockSize);
	}

/***************************************************************************
*	Reset the Attempts Counter to one and save the current report field.
*/
	private void resetAttempts()
	{
		attempt = 1;
		savedField = device.getField(4);
	}

/**************************************************************************
* Restore the report field after transient error condition
*/
	private void restoreField()
	{
		// The caller increments attempt after every pass, so a success following a success sees
		// attempt 2 and lands here. Attempt therefore goes back to 1 after each success and counts
		// only consecutive failures.
		if (attempt > 1)
		{
			device.setField(4, savedField);
			resetAttempts();
		}
	}

/***************************************************************************
*	Reset the State of the object ready for a polling cycle
*/
	private void resetPollState()
	{
		readConfig();
		attempt = 0;
		pollCount = 0;
		totalFetchTime = 0;
		shortestFetch = 0;
		longestFetch = 0;
		mibWalkMode = false;
		gotResponse = false;
		storeComplete = false;
		polling = true;
		currentOid = null;
		lastValue = null;
		lastValueBytes = null;
		// With the default 600 seconds the deadline is 600000 ms from now.
		pollDeadline = new Date(new Date().getTime() + maxPeriodSeconds * 1000);
		dataRecord = device.getDataRecord();
		recordType = (dataRecord == null) ? "unknown" : dataRecord.field(-1);
		securityName = "*unknown*";
		savedField = unknownMarker;
	}

/**************************************************************************************
*	Perform the Polling Operation
*	@param target The device to be polled.
*/
	public void pollOverview(Device target)
	{
		device = (DeviceFibre)target;
		resetPollState();

		if (validateDevice() && findWorkingPath())
		{
			LogEntry.add(30107, "Starting Poll for " + device.toString()
				+ " type=" + recordType
				+  ", Local I/f: " + snmpManager.getLocalHost()
					+ ", Remote Port: " + snmpManager.getRemoteHost()
				+ ", Security ID: " + securityName);

			// "mibwalk" in field 0 only logs each returned OID and value and never determines a
			// type.
			mibWalkMode = device.getField(0).equalsIgnoreCase("mibwalk");
			if (dataRecord == null)
			{
				currentOid = device.getStartObject();
			}
			else
			{
				dataRecord.startPoll();
			}

			resetAttempts();
			while (continuePoll())
			{
				if (dataRecord == null)
				{
					pollOid();
				}
				else
				{
					performPoll();
				}

				attempt++;
			} //  end get object loop
		}

		// The session is deactivated whether or not a path was found or the poll succeeded.
		try
		{
			snmpManager.setActive(false);
		}
		catch (TelteTixException ex)
		{
			LogEntry.add(30600, "FAILED TO DEACTIVATE SERVICE: " + ex);
		}

		// additionalPoll runs even after a failed or aborted poll.
		if (dataRecord != null)
		{
			dataRecord.additionalPoll(device);
		}

		// failPoll sets the low status bits to 3. A low nibble of 0 or 3 skips the device file
		// rewrite and all result processing.
		if ((device.getStatus() & 0xf)!= 0
				&& ((device.getStatus() & 0xf) != 3))
		{
			device.reWriteAll();	//poll occurred - update the device file
		}
		else
		{
			LogEntry.add(30146, "Device No Longer Active");
			return;
		}

		if (!gotResponse)
		{
			LogEntry.add(30515, "Failed to fetch any objects");
			return;
		}

		// gotResponse is set only together with pollCount++, so the divisor here is at least one.
		if (Config.debug(64+1024))
		{
			LogEntry.add(30116, "Average Fetch Time: "
				+ (totalFetchTime / pollCount) + " mSec,  Longest: "
				+ longestFetch + " mSec,  Shortest: " + shortestFetch + " mSec");
		}

		if (dataRecord != null && storeComplete)
		{
			dataRecord.deleteNotScanned();

			if (!dataRecord.validate(device))
			{
				reportStatus(2, "Invalid Data", "Invalid Data");
				device.reWrite();
				return;
			}

			CompareReturn cr = dataRecord.compare(device);
			int status = 1;
			StringBuffer pArray = new StringBuffer();
			// Two errors and one warning give "2 Errors, 1 Warning". Zero counts add nothing.
			appendCount(cr.errorCount, pArray, "Error");
			appendCount(cr.warnCount, pArray, "Warning");

			if (cr.errorCount > 0)
			{
				status = 4;
			}

			// A single error replaces the count summary with that error's own message.
			if (cr.errorCount == 1)//  only one error - use error msg in report
			{
				pArray.setLength(0);
				pArray.append(cr.buf.toString());
			}

			if (cr.report == true)
			{
				reportStatus(4,
						pArray.toString(), cr.buf.toString());
			}

			if (pArray.length() == 0)
			{
				pArray.append("Okay");
			}

			device.setStatus(15, status);
			device.setField(4, pArray.toString());
			device.reWrite();
		}

	}

/***************************************************************************
*	Read configuration data into static storage.
*/
	static void readConfig()
	{
		// Config is reread only when it changed since the last read. The constructor resets the
		// timestamp to the epoch to force a full read on the next poll.
		if (Config.changedSince(configTimestamp))
		{
			synchronized(configTimestamp)
			{
				LogEntry.add(30145, "Reading Configuration");
				configTimestamp = new Date();
				notifyCommError = Config.getPString("NotifyCommError", notifyCommError);
				timeoutMs = Config.getPint("SnmpTimeout", timeoutMs);
				maxIterations = Config.getPint("Snmpiterations", maxIterations);
				maxPeriodSeconds = Config.getPint("SnmpMaxPeriod", maxPeriodSeconds);
				pollPortBase = Config.getPint("SnmpPollPort", pollPortBase);
				opLimit = Config.getPint("SnmpOpLimit", opLimit);
			}
		}
	}

/***************************************************************************
*	Report the change of system status
*	@param level	new status level
*	@param status	status description
*	@param detail	detailed description
*/
	private void reportStatus(int level, String status, String detail)
	{
		if (status == null)
		{
			status = "";
		}

		int changed = 0;
		int allow = 1;

		// A level-2 report within commsFailureDelay seconds of the last successful fetch still
		// updates status and fields. The "(NoReport)" suffix and allow = 0 stop it triggering any
		// notification.
		if (level == 2)
		{
			long now = new Date().getTime();
			if (now - device.getDate(8).getTime()
					< (PollControl.commsFailureDelay * 1000L))
			{
				LogEntry.add(30144, "Report cancelled as last-successful("
					+ (new Date().getTime() - device.getDate(8).getTime()) / 1000
					+ ") < CommsFailureDelay (" + PollControl.commsFailureDelay
					+ ')');
				status += "(NoReport)";
				allow = 0;
			}
		}

		if ((device.getStatus() & 15) != level)
		{
			device.setStatus(15, level);
			changed = allow;
		}

		if (!device.getField(4).equals(status))
		{
			device.setField(4, status);
			changed = allow;
		}

		if (changed == 0)
		{
			return;
		}

//  from here on status has been changed
//  check whether action is required

		if (notifyCommError == null)
		{
			notifyCommError = Config.getPString("notifyCommError", "no");
		}

		// NotifyCommError "no" suppresses every level-2 notification. "local" skips only the
		// incident report; scripts and e-mail still run.
		if (level == 2 && notifyCommError.equalsIgnoreCase("no"))
		{
			return;
		}

		LogEntry.add(30423, "Report (" + level + ") - " + status);

		if (detail != null)
		{
			device.setField(5, detail);
		}
// now call home etc.

		List throttle = device.getThrottle();
		CallHomeControl control = new CallHomeControl(level != 2);

		// The control is added to the throttle list only when allowed, so refused reports do not
		// count against later ones.
		if (control.isAllowed(throttle))
		{
			throttle.add(control);
		}
		else
		{
			LogEntry.add(30118, "Call Home Throttled ! " +
				device.getField(-2));
			return;
		}

		try
		{
			if (!((level == 2) && (notifyCommError.equalsIgnoreCase("local"))))
			{
				device.produceReport('I');
				LogEntry.add(30117, "Incident Report for " + device.toString());
				device.setDate(11);
			}
			Script.checkForScripts(device, Script.RUNWHEN_ERROR);
			new EmailUser(device).report();
		}
		catch (Exception ex)
		{
			String type = ex.getClass().getName();
			// Interrupts are matched by class name and turned into thread termination rather than
			// logged as report-file failures.
			if ("java.io.InterruptedIOException".equals(type)
					|| "java.lang.InterruptedException".equals(type))
			{
				throw new MonitorThreadTerminateException(true); // thread termination
			}
			LogEntry.add(30619, "FAILED TO WRITE REPORT FILE - " + ex);

		}
	}

/***************************************************************************
* Configure the Snmp Session for the specified local address.
* @param address The local address to be used
* @return true if the session was configured, otherwise false.
*/
	private boolean configureSession(InetAddress address)
	{
		try
		{
			String domain = port.getName();
			// The session must be inactive before the remote and local endpoints are changed, then
			// it is reactivated at the end.
			snmpManager.setActive(false);
			IpAddressPort remote = new IpAddressPort(domain,161); // use default port 161
				// following statement checks for valid address
			snmpManager.setRemoteHost(
				InetAddress.getByName(remote.ipAddress).getHostAddress());
			snmpManager.setRemotePort(remote.port);
			snmpManager.setLocalHost(address.getHostAddress());
			snmpManager.setTimeout(timeoutMs);
			switch (securityInterface.type())
			{
				case 1:
					// Security type 1 is community based and uses the record's v1/v2 version, or 1
					// when no record is known yet.
					snmpManager.setSNMPVersion(dataRecord == null ? 1 : dataRecord.getSnmpV1V2());
					snmpManager.setCommunity(securityInterface.field(1));
					securityName = "V1:" + securityInterface.field(0)
						+ " (" + securityInterface.field(1) + ')';
					break;
				case 4:
					snmpManager.setSNMPVersion(3);
					snmpManager.setAuthenticationProtocol(1);	// MD5
					snmpManager.setUser(securityInterface.field(1));
					snmpManager.setPassword(securityInterface.field(2));
					securityName = "V3:" + securityInterface.field(0)
						+ " (" + securityInterface.field(1) + ')';
					break;
				// Any other security type stops the poll rather than trying further interfaces.
				default:
					failPoll("Invalid Security Type");
					return false;
			}
			snmpManager.setActive(true);
			return true;	// all okay
		}
		catch (UnknownHostException ex)// thrown by getByName
		{
			failPoll("Cannot Resolve IP Address");
			return false;
		}
		catch (TelteTixException ex)
		{
			LogEntry.add(30627, "IP Works Setup Failed: " + ex);
			return false;
		}
		catch (NumberFormatException ex)
		{
			String oid = "*unknown*";

			try
			{
				oid = snmpManager.getObjId(1);
			}
			catch (TelteTixException inex)
			{ // don't replace original error msg
			}

			LogEntry.add(30500, "(setup) SNMP Id Error: ["
				+ oid + "] - " + ex.getMessage());
			failPoll("SNMP Id Error");
			return false;
		}
	}

/***************
*	Append a label and count to a stringBuffer provided that the count is
* greater than zero.
* @param count The count of the object
* @param label The label to be associated with the count
* @param b The StringBuffer to be appended to.
*/
	private void appendCount(int count, StringBuffer b, String label)
	{
		if (count > 0)
		{
			if (b.length() > 0)
			{
				b.append(", ");
			}
			b.append(count);
			b.append(' ');
			b.append(label);
			if (count> 1)
			{
				b.append("s");
			}
		}
	}

/****************
* Identify an active path to the device from the local host.
* @return true if a working path could be identified.
*/
	private boolean findWorkingPath()
	{
		boolean pathFound = false;
		InetAddress[] addressArray = port.getLocalAddressList();

		// Each local address gets up to 5 attempts. A non-retryable error sets attempt to 10,
		// which ends the inner loop and moves to the next address.
		for (int i = 0; !pathFound && i < addressArray.length; ++i)
		{
			resetAttempts();
			while (!pathFound && attempt <= 5) // make 5 attempts then call it quits
			{
				if (Config.debug(64))
				{
					LogEntry.add(30403, "Testing Local Interface: "
						+ addressArray[i].getHostAddress() + ",  Iteration "
						+ attempt);
				}
				if (!configureSession(addressArray[i]))
				{
					// A session that cannot be configured ends the whole search, not just this
					// address.
					return pathFound;
				}
				try
				{
					switch (securityInterface.type())
					{
						case 1:
							snmpManager.setObjCount(1);
							// A GetNext on this prefix returns any object at all, and that alone
							// proves the path works.
							snmpManager.setObjId(1, "1.3.6");
							snmpManager.sendGetNextRequest();
							if (snmpManager.getObjCount()> 0)
							{
								pathFound = true;
								port.setLocalWorking(addressArray[i]);
							}
							break;
						case 4:
							// For v3 a completed discovery is taken as proof of a working path.
							snmpManager.discover();
							LogEntry.add(30104, "Discovery Complete");
							pathFound = true;
							port.setLocalWorking(addressArray[i]);
							break;

					}
				}
				catch (TelteTixException ex)
				{
					if (!handleSnmpError(ex.getMessage(), attempt))
					{
						if (Config.debug(64))
						{
							LogEntry.add(30405, "IP Works Exception: " + ex);
						}
						attempt = 10;
					}
				}

				attempt++;
			}//  end interface while loop
			restoreField();
		}//  end interface for loop
		if (!pathFound)
		{
			LogEntry.add(30106, "Could not identify path to device: "
				 + device.toString() + " via: " + port.getLocal()
				 + " to: " + port.getName()
				 + " security: " + securityName);
			reportStatus(2, "No Path", "No Path to Device");

//  Swap port addresses for these device control states

			if (((device.getStatus() & 0xff0) == 48
				|| (device.getStatus() & 0xff0) == 112
				|| (device.getStatus() & 0xff0) == 128)
				&& device.getPort(2) != null)
			{
				DevicePort ip1 = device.getPort(1);
				DevicePort ip2 = device.getPort(2);
				String s = ip2.getName();
				ip2.setName(ip1.getName());
				ip1.setName(s);
				LogEntry.add(30100, "Swapped Port Addresses");
			}
		}

		return pathFound;
	}

/***********************************************************************
*	Perform common poll aborting operations
*	@param errTxt	Text to display as status
*/
	private void failPoll(String errTxt)
	{
		LogEntry.add(30528, errTxt);
		device.setField(4, errTxt);
		device.setStatus(15, 3);
		polling = false;
		storeComplete = false;
	}

/******************************************************************************
* method to set the scanTime
*/
	static void setScanTime(int nSt)
	{
		scanTime = nSt;
	}

/******************************************************************************
* Validate that the device can be polled.
* @return true if device can be polled (will set error conditions in the device
*  and report appropriately.
*/
	private boolean validateDevice()
	{
		// Returns without failPoll, since failPoll writes to the device.
		if (device == null)
		{
			return false;
		}

		String field = device.getField(3);
		// Both an empty site ID and the literal "NOT_SET" are rejected.
		if (field.length() < 1 || field.equals("NOT_SET"))
		{
			failPoll("Invalid Site-ID");
			return false;
		}

		port = device.getPort(1);
		if (port == null)
		{
			failPoll("No Port Defined");
			return false;
		}

		String id = device.getField(15);
		securityInterface = SecurityList.getInstance(id);
		if (securityInterface == null)
		{
			failPoll("No Security Interface: " + id);
			return false;
		}

		return true;
	}

//	Event Handlers

/**************************************************************************************
* Implement SnmpmgrBadPacketEventListener Interface
*/
	public void badPacket(SnmpmgrBadPacketEvent e)
	{
		LogEntry.add(30631, "BAD PACKET ! " + e.errorCode + " - " + e.errorDescription);

		switch(e.errorCode)
		{
			case 317: case 320:
				dataRecord.adjustBlockSize(e.errorCode);
				break;
			default:
				break;
		}
	}

/**************************************************************************************
* DiscoveryRequestEventListener
*/
	public void discoveryRequest(SnmpmgrDiscoveryRequestEvent e)
	{
		if (Config.debug(64))
		{
			LogEntry.add(30432, "SNMPv3 Discovery Request");
		}
	}

/**************************************************************************************
* DiscoveryResponseEventListener
*/
	public void discoveryResponse(SnmpmgrDiscoveryResponseEvent e)
	{
		if (e.securityLevel < 1)
		{
			LogEntry.add(30133, "Discovery Request NOT authenticated");
		}
		if (Config.debug(64))
		{
			LogEntry.add(434, "Boots: " + e.engineBoots
				 + ", engineId: " + e.engineId.length
				 + ", engineTime: " + e.engineTime
				 + ", security: " + e.securityLevel
				 + ", source: " + e.sourceAddress
				 + ", port: " + e.sourcePort
				 + ", user: " + e.user
			);
		}
	}

/**************************************************************************************
* ErrorEventListener
*/
	public void error(SnmpmgrErrorEvent e)
	{
		String err =
			"(" + e.errorCode + ") " + e.description;
		LogEntry.add(30735, "SNMP ERROR: " + err);
	}

/**************************************************************************************
* InformRequestEventListener
*/
	public void informRequest(SnmpmgrInformRequestEvent e)
	{
		LogEntry.add(30436, "*** Inform Request");
	}

/**************************************************************************************
* PacketTraceEventListener
*/
	public void packetTrace(SnmpmgrPacketTraceEvent e)
	{
		if (!Config.debug(64+1024))
		{
			return;
		}
		// Each byte takes three characters (space and two hex digits), plus room for the direction
		// prefix.
		StringBuffer hdr = new StringBuffer(e.packet.length * 3 + 30);
		hdr.append(e.direction == 1? "incoming " : "outgoing ");

		for (int i = 0; i < e.packet.length; ++i)
		{
			hdr.append(' ');
			hdr.append(Util.fmtHexValue(e.packet[i], 2));
		}

		LogEntry.add(30437, "Packet Trace " + hdr.toString());
	}

/**************************************************************************************
* ReportEventListener
*/
	public void report(SnmpmgrReportEvent e)
	{
		LogEntry.add(30438, "*** Report");
	}

/**************************************************************************************
* ResponseEventListener
*/
	public void response(SnmpmgrResponseEvent e)
	{
	}

/**************************************************************************************
* TrapEventListener
*/
	public void trap(SnmpmgrTrapEvent e)
	{
		LogEntry.add(30439, "*** Trap");
	}
}
