package hds.hitrack.dfmon;

class ConfigBase
{
// Flags
static final int cId = 11000;
static final int defaultValue = 1;
static final int fromFile = 2;
static final int fileInvalid = 4;
static final int typeString = 8;	// If reset then VALUE
static final int typeInt = 16;		// If reset and not STRING then BOOLEAN
 static final int limitsValid = 32;
 static final int mustDefine = 64;	// must be reset by file
 static final int startupOnly = 128;
// if reset and not STRING and not VALUE>
static final int typeCallHome = 256;
static final int typeFileOnly = 512;	// If reset file change goes live
static final int fileValueDefaults = 1024;
static final int modifiedFile = 2048;
static final int modifiedLive = 4096;
static final int upperCase = 8192;

static final int allFlags = 65535;	// will mask off bits undefined

// declare
String name;
String fileValue;
int flags;

// constructor
ConfigBase (String name, int flags)
	{
	this.name = name;
	this.flags = 1 + 1024 + flags;		// there will always be a new value & set to defaults
	fileValue = null;
	}

// get methods

String getDefaultBool ()
	{
	if ((flags & fileValueDefaults) != 0)
		return new String ("checked");				// use defaults
	return new String ("");
	}

	String getDefaultValue ()
	{
	if ((flags & typeInt) != 0)
		return Integer.toString (((ConfigValue) this).initValue);

	return ((ConfigString) this).initValue;
	}

String getFileValue ()
	{
	if (fileValue == null)
		return new String ("");
	return fileValue;
	}

int getFlags ()
	{
	return flags;
	}

String getLiveValue ()
	{
	if ((flags & typeInt) != 0)
		return Integer.toString (((ConfigValue) this).value);

	return ((ConfigString) this).value;
	}

String getName ()
	{
	return name;
	}

String getNowValue ()
	{
	if ((flags & typeInt) != 0)
		return Integer.toString(((ConfigValue) this).getValue ());
	return ((ConfigString) this).getValue();
	}

String getStrMax()
	{
	if ((flags  & (typeInt | limitsValid)) == 0)
		return new String ("");		// nothing for any other type of limits or not defined
	return Integer.toString(((ConfigValue) this).getMax());
	}

String getStrMin()
	{
	if ((flags  & (typeInt | limitsValid)) == 0)
		return new String ("");		// nothing for any other type of limits or not defined
	return Integer.toString(((ConfigValue) this).getMin());
	}

// set methods

void setDefault ()
	{
	fileValue = "";
	flags |= fileValueDefaults;
	flags |= modifiedLive;
	LogEntry.add (11401 , "Set Default: "+ name);
	}

void setFileData (String newData)
	{

	if (((flags & typeInt) != 0) && (newData.length() > 0))
		{
		try
			{
			int iii = newData.indexOf(':');
			if (iii >= 0)
				{
				iii = Integer.parseInt(newData.substring(0, iii)) * 60 + Integer.parseInt(newData.substring(iii + 1));
				newData = String.valueOf(iii);
				}

			else
				iii = Integer.parseInt(newData);			// may throw NumberFormtException

			if ((flags & limitsValid) != 0)
				{
				ConfigValue cV = (ConfigValue) this;
				if ((iii < cV.getMin ()) || (iii > cV.getMax ()))
					{
					LogEntry.add (11502, "Value outside limits: " +cV.getMin()+" < "+iii+" > "+cV.getMax ());
					return;
					}
				}
			}

		catch (NumberFormatException e)
			{
			LogEntry.add (11603 , "Number Format Error - "+ newData);
			return;
			}
		}

	fileValue = newData;
	flags &= (allFlags ^ fileValueDefaults);
	flags |= modifiedFile;

	LogEntry.add (11104 , "Set Name: "+ name +"  to Value: "+newData);
	}

void setFlags (int setFlags, int resetFlags)
	{
	flags |= setFlags;
	flags &= (allFlags ^ resetFlags);
	}

void setNowData (String newData)
	{
	if ((flags & typeString) != 0)
		((ConfigString) this).setValue (newData);
	else
		{
		ConfigValue cV = (ConfigValue) this;
		try
			{
			int iii = newData.indexOf(':');
			if (iii >= 0)
				iii = Integer.parseInt(newData.substring (0,iii)) * 60 +Integer.parseInt(newData.substring (iii+1));
			else
				iii = Integer.parseInt(newData);									// may throw NumberFormtException
			cV.setValue (iii);
			}
		catch (Exception e)
			{
			return;
			}
		}

	flags &= (allFlags ^ fileValueDefaults);
	flags |= modifiedLive;
	}

}
