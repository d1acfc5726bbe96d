package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Xmlp;
import teltetix.XmlpCharactersEvent;
import teltetix.XmlpCommentEvent;
import teltetix.XmlpEndElementEvent;
import teltetix.XmlpEndPrefixMappingEvent;
import teltetix.XmlpErrorEvent;
import teltetix.XmlpEvalEntityEvent;
import teltetix.XmlpEventListener;
import teltetix.XmlpIgnorableWhitespaceEvent;
import teltetix.XmlpMetaEvent;
import teltetix.XmlpPIEvent;
import teltetix.XmlpSpecialSectionEvent;
import teltetix.XmlpStartElementEvent;
import teltetix.XmlpStartPrefixMappingEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * 
 * Script objects represent the interactive command scripts.  Each script can be 
 * configured to be run under different conditions and controls a set of device 
 * configuration and diagnostic commands.
 * 
 * 
 */
final class Script
implements XmlpEventListener, Restartable {

	private static final int bufferSize = 32000;

	public static final int RUNWHEN_ERROR = 1;
	public static final int RUNWHEN_REPORT = 2;
	public static final int RUNWHEN_DEMAND = 4;
	
	public static final int DEVTYPE_MCDATA = 1;
	public static final int DEVTYPE_FC = 2;
	public static final int DEVTYPE_DF600 = 4;
	public static final int DEVTYPE_DF500 = 8;
	public static final int DEVTYPE_NETAPP = 32;
	public static final int DEVTYPE_BROCADE = 64;
	
	public static final int FIELD_OUTFILENAME = 1;
	public static final int FIELD_SCRIPTNAME = 2;
	public static final int FIELD_RUNREASON = 3;
	public static final int FIELD_RESULT = 4;
	
	// Class Static Members
	//    scriptEntries is the currently defined set of scripts.  Each entry can
	//    load the actual script file in order to get more detailed info.
	private static Vector scriptEntries;
	
	// Configuration Items
	private static String scriptDirectory = "script";
	private static String scriptExtension = ".script";
	private static String scriptOutExtension = ".scout";
	private static String scriptIndexName = "scriptOut.index";
	private static long scriptTimeLimit = 60000;
	private static boolean configured = false;
	private static File indexFile = null;
	
	// Instance Members
	private Xmlp xmlParser;
	private String scriptName;
	private String state;
	private String startState;
	private String responseText;
	private String outFileName;
	private String scriptFilePath;
	private String runReason;
	private String result;
	private String responseHost;
	
	private Vector prompts;
	private Hashtable statePrompts;
	private Prompt currentPrompt;
	private StringBuffer[] textBuffers;
	private int depth;
	private int attrCount;
	private int deviceTypeFlags;
	private int runWhenFlags;
	private int maxPromptTries;
	private long sentinelValue;
	private boolean restartPending;
	
	/**
	 * This will setup the initial structure of the Script object.  It 
	 * is called with the file name of the script within the script directory.
	 * 
	 * @param scriptName - name of the script file
	 */
	Script(String scriptName) {
		loadConfig();
		textBuffers = new StringBuffer[20];
		depth = 0;
		restartPending = false;
		// "*" is the interceptor state. It is also the default for a state element without a name
		// and for a script without a startState.
		state = "*";
		runReason = "(not known)";
		result = "(not complete)";
		sentinelValue = -1530167296L;
		deviceTypeFlags = 0;
		runWhenFlags = 0;
		maxPromptTries = 5;
		scriptFilePath = scriptDirectory + File.separatorChar + scriptName;
		statePrompts = new Hashtable();
		prompts = new Vector(10, 10);

		xmlParser = new Xmlp();
		try {
			xmlParser.addXmlpEventListener(this);
		}
		catch (TooManyListenersException ex) {
			// If registration fails, parsing delivers no callbacks here, and the script keeps its
			// default name, state and flags.
			LogEntry.add(32701, "TOO MANY LISTENERS");
		}
	}

	public boolean checkForRestart() {
		return false;
	}
	
	/**
	 * This will check whether there is a script that matches the device's
	 * status and the given trigger.  If a valid script is found for the given
	 * combination, then it will be started.
	 * @param device - the device object to check for
	 * @param scriptTrigger - the integer flag according to
	 * 			RUNWHEN_DEMAND, RUNWHEN_ERROR, or RUNWHEN_REPORT
	 * 
	 */
	static void checkForScripts(Device device, int scriptTrigger) {		
		// findScripts must have run first, since scriptEntries is null until then. Each match runs
		// on its own thread.
		for (ScriptEntry se : (Vector<ScriptEntry>) scriptEntries) {
			if (se.matches(device.getStatus(), scriptTrigger)) {
				startScript(se.fileName, device);
			}
		}
		
	}

	/**
	 * This will load the configuration items for the class.
	 */
	private static void loadConfig() {
		// configured is set only on full success, so a failed load is retried with each new
		// Script. Any values read before the failure stay in place.
		if (configured) return;
		
		try {
			scriptDirectory = Config.getPString("scriptDirectory");
			scriptExtension = Config.getPString("scriptExt");
			scriptOutExtension = Config.getPString("scriptOutExt");
			scriptIndexName = Config.getPString("scriptIndex");
		    indexFile = new File(scriptDirectory + File.separatorChar + scriptIndexName);
			configured = true;
		} 
		catch (DF_Exception dfe) {
			LogEntry.add(32702, "FAILED TO CONFIGURE");
			return;
		}
	}

	/**
	 * This will perform all of the daily processing for daily-enabled scripts.
	 * It walks through all devices and runs every script that is enabled for
	 * daily runs and matches the device.
	 * 
	 */
	static void daily() {
		LogEntry.add(32103, "Daily Script Runs");
		// One try block wraps the whole loop, so an exception ends the runs for all remaining
		// devices. Scripts run one after another on the calling thread.
		try {
			Device device = Device.getFirst();
			Script s;
			Vector<ScriptEntry> scptArray = scriptEntries;
			while (device != null) {
				// Devices of this type are not enabled for scripts
				if ((device.getStatus() & 0xf) == 3) {
					LogEntry.add(32119, 
							"Device: " + device.getField(-2) + 
							" Not Enabled for Scripts");
				}
				else {
					for (ScriptEntry se : scptArray) {
						if (se.matches(device.getStatus(), Script.RUNWHEN_REPORT)) {
							LogEntry.add(32120, 
									"Run Script: " + se.getName() + " For Device " + 
									device.getField(-2));
							s = new Script(se.fileName);
							s.setReason("Report");
							s.run(device);
						}
					}
				}
				
				device = device.getNextAny();
			}
		}
		catch(Exception ex) {
			// Filter fatal exceptions
			String msg = ex.getClass().getName();
			// Class names are compared exactly, so subclasses of these two are logged instead of
			// ending the thread.
			if ("java.io.InterruptedIOException".equals(msg) || 
				"java.lang.InterruptedException".equals(msg)) {
			    throw new MonitorThreadTerminateException(true);
			}
			LogEntry.add(32121, "Error Processing Daily Scripts: " + ex);
		}
		LogEntry.add(32105, "Completed Daily Script Runs");
	}

	/**
	 * This will search the script directory for any files with the script
	 * extension.  Those files are then run through the parser in order to 
	 * retrieve the name, device types and run conditions of each script.
	 * Each script found is used to create a ScriptEntry object.
	 * They are added to the scriptEntries vector for future use.
	 * 
	 */
	static void findScripts() {
		loadConfig();
		scriptEntries = new Vector(10, 10);
		Script script;
		
		LogEntry.add(32106, "Searching for Scripts");
		String[] fileList = getIndex();

		for (int i=0; i<fileList.length; i++) {
			// Store the information about this script in the scriptEntries vector
        	if (fileList[i].endsWith(scriptExtension)) {
        		script = new Script(fileList[i]);
        		// readScript logs its errors and returns, so an unreadable script still gets an
        		// entry, with whatever name and flags were parsed.
        		script.readScript();
        		scriptEntries.add(new ScriptEntry(script.scriptName, fileList[i], script.deviceTypeFlags, script.runWhenFlags));
        	}
		}
		
		LogEntry.add(32107, "Processed " + scriptEntries.size() + " script(s)");

	}

	/**
	 * This will retrieve a Script object having the name specified in scriptName
	 * and having the appropriate device type flag set.
	 * 
	 * @param scriptName - the name of the script as defined in its script element
	 * @param deviceType - the device type flag for the type of requesting device
	 * 
	 * @return the script if found, null otherwise
	 */
	static Script getByName(String scriptName, int deviceType) {
		// The first entry in scriptEntries order wins. The returned Script has not been read yet;
		// run(Device) reads it.
		for (ScriptEntry se : (Vector<ScriptEntry>) scriptEntries) {
			if ((se.deviceTypes & deviceType) != 0) {
				if (scriptName.equals(se.getName())) {
					return new Script(se.fileName);
				}
			}						
		}
		return null;
	}
	
	/**
	 * This will return the value of a particular field for this script.
	 * 
	 * @param fieldID - the flag for the field to return
	 * @return the requested script field
	 */
	String getField(int fieldID) {
		switch (fieldID) {
			case FIELD_OUTFILENAME: return outFileName;
			case FIELD_SCRIPTNAME: return scriptName;
			case FIELD_RUNREASON: return runReason;
			case FIELD_RESULT: return result;
			// An unknown id gives a message string, never null.
			default: return "BAD INDEX (" + fieldID + ')';
		}
	}

	/**
	 * This will return a String array that represents the total index of files in
	 * the directory defined by scriptDirectory.
	 */
	static String[] getIndex() {
		String[] rv;
		File src = new File(scriptDirectory);
		if (!src.isDirectory()) {
			LogEntry.add(32608, scriptDirectory + " IS NOT A DIRECTORY");
			rv = new String[] {};
		}
		else {
			// Returns bare names, not paths. The constructor joins them with scriptDirectory.
			rv = src.list();
		}
		return rv;
	}
	
	/**
	 * This will retrieve a String[] array containing the names of all on-demand
	 * scripts that support the device type passed in.
	 * 
	 * @param deviceType - the flag representing the device's type
	 * 
	 * @return String[] of the names of the matching scripts
	 */
	static String[] getNames(int deviceType) {
		String[] rv = null;
		
		if (scriptEntries == null) return null;
		
		// Count up the number of on-demand scripts for the device type
		int count = 0;
		// Two passes are made: the first sizes the array and the second fills it, so both must use
		// the same test.
		Iterator se = scriptEntries.iterator();
		while (se.hasNext()) {
			ScriptEntry sen = (ScriptEntry)se.next();
			// Every bit of deviceType must be present here. getByName accepts any overlap instead.
			// A deviceType of 0 matches every on-demand script.
			if ((sen.runWhen & RUNWHEN_DEMAND) != 0 && (sen.deviceTypes & deviceType) == deviceType) {
				count++;
			}
		}
		// Returns null rather than an empty array when nothing matches, and also before
		// findScripts has run.
		if (count < 1) {
			rv = null;
		}
		else {
			rv = new String[count];
			int index = 0;
			se = scriptEntries.iterator();
			while (se.hasNext()) {
				ScriptEntry sen = (ScriptEntry)se.next();
				if ((sen.runWhen & RUNWHEN_DEMAND) != 0 && (sen.deviceTypes & deviceType) == deviceType) {
					rv[index++] = sen.getName();
				}
			}
		}
				
		return rv;
	}
	
	/**
	 * This will read in the file and call xmlParser.input for each
	 * line of the file.  The parsing events will call
	 * the parser's event callback methods for each section.  This
	 * is the command that actually will call input for the parser. 
	 * 
	 */
	private void readScript() {
		LogEntry.add(32109, "Reading Script " + scriptFilePath);
		try {
			BufferedReader in = new BufferedReader(new FileReader(scriptFilePath));
			String line;
			// readLine strips line terminators, so text that spans several lines in the file
			// reaches the parser joined with no line breaks.
			while ((line = in.readLine()) != null) {
				xmlParser.input(line);
			}
			// Flushes whatever the parser still holds after the last line, so the final end events
			// are delivered.
			xmlParser.flush();
		}
		catch (FileNotFoundException fnfe) {
			LogEntry.add(32610, "FILE [" + scriptFilePath + "] NOT FOUND");
		}
		catch (TelteTixException ipwe) {
			LogEntry.add(32611, "TelteTix Exception: " + ipwe);
		}
		catch (InterruptedIOException iioe) {
			throw new MonitorThreadTerminateException(true);
		}
		catch (IOException ioe) {
			LogEntry.add(32612, "IO Exception: " + ioe);
		}
		LogEntry.add(32113, "Script " + scriptFilePath + " fully read");
	}
	
	/**
	 * This is the method that will run the script against the given device.
	 */
	public void run(Device device) {
		DevicePort port = device.getPort(1);
		// The file is re-read on every run, so edits take effect without calling findScripts
		// again. Port 1's name is used as the Telnet host.
		readScript();
		result = runTelnetScript(port.getName());
		ScriptIndex.addIndex(device, this);
	}
	
	/**
	 * Does nothing; scripts are run through run(Device).
	 */
	public void run() {}
	
	/**
	 * This is the method that will kick off an asynchronous thread for a 
	 * script.  It will run it when it is passed the name of a script.
	 */
	static void startScript(String name, Device device) {
		Script s = new Script(name);
	    LogEntry.add(32114, "Starting Asynchronous Script " + name);
		Thread sp = new Thread(() -> s.run(device));
		// Daemon threads do not keep the JVM alive when it shuts down.
		sp.setDaemon(true);
		sp.start();
	}
	
	/**
	 * This will run the script against a Telnet host as defined by the host
	 * parameter.
	 * 
	 * It will use a set of Prompt and Response tags in order to drive the 
	 * interaction.  These tags will allow the scripter to specify Prompt patterns
	 * to look for and responses that should be sent when the prompts are received.
	 * 
	 * @param host - the host to connect to; it is also passed to each prompt
	 * 		when building the response to send.
	 * @return a status message describing the outcome of the run.
	 */
	private String runTelnetScript(String host) {
		PrintWriter outFile = null;
		TelnetClient term = new TelnetClient();
	    String responseText = "";
		String statusCode;
		statusCode = "Successful";
		int promptIndex;
		// A single deadline covers the whole run, including every wait below. With the 60000 ms
		// limit, a run stops about 60 s after this point whatever state it is in.
		long startTime = (new Date()).getTime();
		
		// Get a output file name and open it
		try {
			// createTempFile gives each run a unique file in the script directory. Only the bare
			// name is kept, for the index.
			File temp = File.createTempFile("SOUT", scriptOutExtension, new File(scriptDirectory));
			outFile = new PrintWriter(new FileWriter(temp));
			outFileName = temp.getName();
		}
		catch (InterruptedIOException iioe) {
			throw new MonitorThreadTerminateException(true);
		}
		catch (IOException ioe) {
			statusCode = "FAILED TO CREATE LOG FILE";
			LogEntry.add(32615, statusCode + ioe);
			return statusCode;
		}

		// Connect to target host
		if (!term.connect(host)) {
			statusCode = "Failed to connect to " + host;
			outFile.println("ERROR: " + statusCode);
	        outFile.close();
			return statusCode;
		}
		else {
			if (Config.debug(512)) LogEntry.add(32418, "Connected to " + host);
		}
		
		// Run the script
		state = startState;
		while (true) {
			// Check to see if we have run past the time limit for scripts
			long curTime = (new Date()).getTime();
			
			if (curTime - startTime > scriptTimeLimit) {
				statusCode = "Script Time limit exceeded";
				outFile.println("\nERROR: " + statusCode);
				break;
			}
			
	        if (Config.debug(512)) LogEntry.add(32416, "State: " + state);
	        
			// Check for the Terminate STATE
			if (state.equalsIgnoreCase("terminate")) {
				statusCode = "Success";
				outFile.println("\n---------------------------------\n" +
					      		  "      COMPLETED SUCCESSFULLY     " +
					      		  "\n---------------------------------\n");
				break;
			}
			
			// Retrieve the prompts for the current state
			prompts = (Vector) statePrompts.get(state);
			
	        if (prompts == null) {
	        	statusCode = "NO PROMPTS IN STATE " + state;
	        	outFile.println(statusCode);
	        	LogEntry.add(32617, statusCode);
				break;
	        }
	        
	        Iterator promptList = prompts.iterator();
	        if (!promptList.hasNext()) {
	        	statusCode = "NO VALID PROMPTS IN STATE " + state;
	        	outFile.println(statusCode);
	        	LogEntry.add(32617, statusCode);
				break;
	        }
			
	        // There is at least one prompt for this state, loop through trying
	        // to detect/transmit.
	        Prompt p;
	        boolean foundPrompt = false;
	        String screenPrompt = term.getPrompt();
	        promptIndex = 0;
	        // Only the first maxPromptTries prompts of a state (5 by default) are tried, in
	        // document order, against one snapshot of the screen prompt. The first match wins.
	        while (promptIndex < maxPromptTries && promptList.hasNext() && !foundPrompt) {
	        	//	Get the prompt
	            p = (Prompt)promptList.next();
	            
	            //	See if the prompt matches what is displayed
	            if (p.matches(screenPrompt)) {
	                //  Empty the terminal buffer
	                term.discardAll();

	                //  Send the stored response
	                term.send(p.getResponse(host));
	                
	                //  Consume response (if any)
	                while (!term.dataAvailable() && new Date().getTime() - startTime <= scriptTimeLimit) {
	                	try { Thread.sleep(60); }
	                	catch(InterruptedException ex) { }
	                } 
	                // The first line of the reply is consumed here and is never written to the
	                // output file.
	                term.consumeLine();
	                
	                //  Write responses to file (if asked for)
	                if (p.isFileTo() && outFile != null) {
	                	// Captures output until the same prompt shows again or the deadline
	                	// passes, then drains anything still buffered.
	                	while (p.matches(term.getPrompt()) == false && new Date().getTime() - startTime <= scriptTimeLimit) {
	                		if (term.dataAvailable()) {
	                	      outFile.println(term.consumeLine());
	                		}
	                    }
					while (term.dataAvailable()) outFile.println(term.consumeLine());
	                }

	                //  Set next state
	                state = p.getNextState();
	                foundPrompt = true;

	                //  Discard any newly received data
	                term.discardAll();
	            }
	            promptIndex++;
	        }	// Prompts
	        // With no match, control falls back to the "*" state. If "*" itself has no match, the
	        // run stops, so it cannot loop between the two forever.
	        if (foundPrompt == false) {
	        	if (state.equals("*")) { statusCode = "NO MATCHING PROMPT IN STATE " + state; outFile.println(statusCode); break; }
	        	state = "*";   // Return to the interceptor state in order to recover if possible
	        }
		}  // Terminate (true or false)

		outFile.close();
		term.close();
	    return statusCode;
	}
	
	void setReason(String reason) {
		runReason = reason;	
	}
	
	public boolean start() {
		return false;
	}

	/**
	 * The following are helpers for the XML parser callbacks.
	 * 
	 */
	
	private boolean getBooleanAttr(String attrName, boolean defaultValue) {
		// Accepts yes, no, true or false in any case. Any other value, and a missing attribute,
		// gives defaultValue.
		String s = getAttr(attrName, defaultValue ? "yes" : "no").toLowerCase();
		if (s.equals("yes")) return true;
		if (s.equals("no")) return false;
		if (s.equals("true")) return true;
		if (s.equals("false")) return false;
		return defaultValue;
	}

	/** 
	 * This will retrieve the value for the named attribute
	 * 
	 * @param name
	 */
	private String getAttr(String name, String defVal) {
		String found = defVal;
		try {
		    // Attribute indices run from 1 to attrCount inclusive. Names match without regard to
		    // case, and the first match is used.
		    for (int i=1; i <= attrCount; i++) {
		        if (name.equalsIgnoreCase(xmlParser.getAttrName(i))) {
		            found = xmlParser.getAttrValue(i);
		            break;
		        }
		    }
		}
		catch (TelteTixException teltetixException) {
			found = "IP Works Exception";
		}
		return found;
	}
	
	private void endControl() {}
	
	private void parseDeviceTypes() {
		String s = textBuffers[depth].toString().trim().toLowerCase();
		// Keywords are found by substring anywhere in the text, so several flags can be set from
		// one element.
		if (s.indexOf("mcdata") >= 0) deviceTypeFlags |= DEVTYPE_MCDATA;
		if (s.indexOf("fc") >= 0) deviceTypeFlags |= DEVTYPE_FC;
		if (s.indexOf("df600") >= 0) deviceTypeFlags |= DEVTYPE_DF600;
		if (s.indexOf("df500") >= 0) deviceTypeFlags |= DEVTYPE_DF500;
		if (s.indexOf("netapp") >= 0) deviceTypeFlags |= DEVTYPE_NETAPP;
	}

	private void addPrompt() {
		currentPrompt.setExpected(textBuffers[depth].toString().trim());
		prompts.add(currentPrompt);
	}
	
	private void setPromptResponse() {
		currentPrompt.setResponse(textBuffers[depth].toString().trim(), responseHost);
	}
	
	private void parseRunWhen() {
		String s = textBuffers[depth].toString().trim().toLowerCase();
		if (s.indexOf("error") >= 0) runWhenFlags |= RUNWHEN_ERROR;
		if (s.indexOf("ondemand") >= 0) runWhenFlags |= RUNWHEN_DEMAND;
		// "daily" maps to RUNWHEN_REPORT, the trigger daily() checks.
		if (s.indexOf("daily") >= 0) runWhenFlags |= RUNWHEN_REPORT;
	}
	
	private void endScript() {}

	/**
	 * Add the completed prompt list to the statePrompts table for that state
	 */
	private void storeStatePrompts() {
		// A repeated state name replaces the earlier list.
		statePrompts.put(state, prompts);
	}
	
	/**
	 * Control elements currently have no effect on the script.
	 */
	private void startControl() {
		String[] controlType = {"terminate", "continue"};
	}
	
	private void startDeviceType() {}
	
	private void startRunWhen() {}
	
	private void startPrompt() {
		boolean promptCase = getBooleanAttr("case", false); 
		String nextState = getAttr("nextState", "");
		currentPrompt = new Prompt(promptCase, nextState);
	}

	/**
	 * Attributes can only be read during the start event, since attrCount is set in startElement.
	 * The ip value is therefore saved here and applied when the response ends, once its text is
	 * complete.
	 */
	private void startResponse() {
		boolean responseFileTo = getBooleanAttr("file", false);
		responseHost = getAttr("ip", null);
		currentPrompt.setFileTo(responseFileTo);
		responseText = textBuffers[depth].toString();
	}
	
	private void startStateElement() {
		// A new list per state keeps each state's prompts separate.
		prompts = new Vector(10, 10);
		state = getAttr("name", "*");
	}
	
	private void startScriptElement() {
		startState = getAttr("startState", "*");	
		scriptName = getAttr("name", "no name");
		// We need to reset the scriptTag types each time the element is encountered.
		deviceTypeFlags = 0;
		runWhenFlags = 0;
	}

	//	The following methods implement the XmlpEventListener callbacks
	//		of the TelteTix XML parser.

	public void characters(XmlpCharactersEvent charactersEvent) {
		textBuffers[depth].append(new String(charactersEvent.text));
	}
	  
	public void comment(XmlpCommentEvent commentEvent) {}
	  
	public void endElement(XmlpEndElementEvent endElementEvent) {
	    if (endElementEvent.element.equals("script")) endScript();
	    else if (endElementEvent.element.equals("control")) endControl();
	    else if (endElementEvent.element.equals("deviceType")) parseDeviceTypes();
	    else if (endElementEvent.element.equals("prompt")) addPrompt();
	    else if (endElementEvent.element.equals("response")) setPromptResponse();
	    else if (endElementEvent.element.equals("runWhen")) parseRunWhen();
	    else if (endElementEvent.element.equals("state")) storeStatePrompts();
	    else LogEntry.add(32500, "Unknown END element: " + endElementEvent.element);
	    // The end handler runs before the decrement, so it reads the buffer of the element that is
	    // closing. The clamp stops stray end events from driving the index below zero.
	    if (--depth < 0) depth = 0;
	}

	public void endPrefixMapping(XmlpEndPrefixMappingEvent entityRef) {}

	public void error(XmlpErrorEvent errorEvent) {}

	public void evalEntity(XmlpEvalEntityEvent errorEvent) {}

	public void ignorableWhitespace(XmlpIgnorableWhitespaceEvent whiteSpaceEvent) {}

	public void meta(XmlpMetaEvent metaEvent) {}

	public void PI(XmlpPIEvent piEvent) {}

	/**
	 * Each element gets a fresh buffer at its own depth, so a child's text never mixes into its
	 * parent's. Slot 0 is never filled, so the 20-slot array allows at most 19 levels of nesting.
	 */
	public void startElement(XmlpStartElementEvent startElementEvent) {
		// xmlParser.getAttrCount() returns the number of attributes
		attrCount = xmlParser.getAttrCount();
	    
		// Re-initialize the depth text buffer
		textBuffers[++depth] = new StringBuffer(80);
	    
		if (startElementEvent.element.equals("script")) startScriptElement();
	    else if (startElementEvent.element.equals("control")) startControl();
	    else if (startElementEvent.element.equals("deviceType")) startDeviceType();
	    else if (startElementEvent.element.equals("prompt")) startPrompt();
	    else if (startElementEvent.element.equals("response")) startResponse();
	    else if (startElementEvent.element.equals("runWhen")) startRunWhen();
	    else if (startElementEvent.element.equals("state")) startStateElement();
	    else LogEntry.add(32500, "Unknown START element: " + startElementEvent.element);
	}
	  
	public void specialSection(XmlpSpecialSectionEvent cdataEvent) {}	  

	public void startPrefixMapping(XmlpStartPrefixMappingEvent newNamespace) {}
}
