package hds.hitrack.dfmon;

class ScriptEntry {
	String scriptName;
	String fileName;
	int deviceTypes;
	int runWhen;
	
	ScriptEntry(String scriptName, String fileName, int deviceTypes, int runWhen) {
		this.scriptName = scriptName;
		this.fileName = fileName;
		this.deviceTypes = deviceTypes;
		this.runWhen = runWhen;
	}
	
	String getName() {
		return scriptName;	
	}
	
	/**
	 * This will return true if the trigger is one this script runs on and the
	 * device type is supported by the script.  It will return false in all
	 * other situations.
	 */
	boolean matches(int deviceType, int scriptTrigger) {
		// Check for null trigger type
		if ((scriptTrigger & this.runWhen) == 0) return false;
					// Check for proper device type
		switch (deviceType & 0xff0) {
			case 64:
				return (deviceTypes & Script.DEVTYPE_MCDATA) != 0;
			case 48:
				return (deviceTypes & Script.DEVTYPE_FC) != 0;
			default:
				return false;
		}
	}
	
}
