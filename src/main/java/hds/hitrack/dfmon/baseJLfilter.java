package hds.hitrack.dfmon;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

class baseJLfilter
{
	private static final int logCodeBase = 90000;

	// Define states for state variable
	static final int tagStateNull = 0;
	static final int tagStateComment = 1;
	static final int tagStateComment1 = 2;
	static final int tagStateComment2 = 3;
	static final int tagStateStoreTag = 4;
	static final int tagStateDecodeTag = 5;
	static final int tagStateIgnoreTag = 6;
	static final int tagStateEOF = 7;

	// Define tag codes for tagCode variable
	static final int tagNull = 0;
	static final int tagSelect = 1;
	static final int tagIf = 2;
	static final int tagElse = 3;
	static final int tagEnd = 4;
	static final int tagTimeZone = 5;

	// Configuration, whether to include tcp loopback iface in
	//  interface list presented to user.
	// Generally should be no.  However can be yes
	private static boolean loopbackLoaded = false;
	private static boolean includeLoopback = false;

	private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");

	// Parser state
	protected int state = tagStateNull;
	protected int tagCode = tagNull;
	boolean elseTagValid = false;
	protected boolean outEnabled = true; // allow output
	private boolean restoreOutput; // restore after current tag proc
	boolean disableNewFilter = false; // disable "new" JLxxx filters
	baseJLfilter parent = null;
	baseJLfilter child = null;
	String myEndTag = null;
	private StringBuffer tagBuffer = new StringBuffer(20);
	private StringBuffer paramBuffer = new StringBuffer(100);

	// Things we want from higher-level object
	Device device = null;
	String params[];
	Hashtable cgiParams;
	protected CallHomeAgent agent;
	protected int index;
	private LinkedList tagList;

	// Default constructor
	baseJLfilter()
	{
		if(Config.debug(256))
		{ LogEntry.add(logCodeBase+401,"baseJLfilter created"); }
	}

	/**
	 * Load loopback interface setting at first need
	 */
	private static void loadLoopbackSetting()
	{
		if (loopbackLoaded) return;
		includeLoopback = Config.getPString(
				"IncludeLoopback","no").equalsIgnoreCase("yes");
		loopbackLoaded = true;
	}
	
	/**
	 * Create a NIC Table
	 * 
	 * @return String containing a HTML table of the network interfaces
	 * and their addresses on current host
	 */
	String createNicList()
	{
		StringBuffer buf = new StringBuffer();
		String line;
		String defIFace = Config.getPString("defaultIFace","");
		loadLoopbackSetting();

		try
		{
			Enumeration nicEnum = NetworkInterface.getNetworkInterfaces();
			NetworkInterface nic;
			InetAddress ip;
			Enumeration ipList;
			Vector<String> ipAddrs;
			buf.append("<p><table border> <tr> <th>Interface Name</th> <th>Display Name</th> ");
			buf.append("<th>IP Address</th> <th>Default</th> </tr>");
			// Build first "any row:
			buf.append("<tr> <td>-any-</td> <td>Use Any Interface</td> <td>(any)</td> <td>");
			buf.append("<input type=\"radio\" name=\"cfg_defaultiface\" value=\"-any-");
			if ("-any-".equals(defIFace))
				buf.append("\" checked>");
			else buf.append("\">");
			buf.append("</td></tr>\n");
			ipAddrs = new Vector<String>(5);
			while (nicEnum.hasMoreElements())
			{
				ip = null;
				nic = (NetworkInterface) nicEnum.nextElement();
				String iname = nic.getName();
				ipList = nic.getInetAddresses();
				ipAddrs.clear();
				while(ipList.hasMoreElements())
				{
					ip = (InetAddress) ipList.nextElement();
					// Build the table
					if (!includeLoopback&&ip.isLoopbackAddress())
						continue;
					ipAddrs.add(ip.getHostAddress());
				}
				// Handle empty addr list: "(none defined)"
				if (ipAddrs.size() < 1) ipAddrs.add("(none defined)");
				// Print first row
				line = ipAddrs.size() < 1 ? "<td>":
					("<td rowspan=" + (ipAddrs.size()+1) + '>');
				for (int i = -1; i < ipAddrs.size(); i++)
				{
					buf.append("<tr> ");
					if (i<0)
					{
						buf.append(line);
						buf.append(iname);
						buf.append("</td> ");
						buf.append(line);
						buf.append(nic.getDisplayName());
						buf.append("</td> ");
					}
					buf.append("<td>");
					if (i < 0)
						buf.append("(any)");
					else
					{
						buf.append(ipAddrs.elementAt(i));
						iname = nic.getName() + ':' + ipAddrs.elementAt(i);
					}
					// Select a default row
					buf.append("</td><td>");
					buf.append("<input type=\"radio\" name=\"cfg_defaultiface\" value=\"");
					buf.append(iname);
					if (iname.equals(defIFace))
						buf.append("\" checked>");
					else buf.append("\">");
					buf.append("</td></tr>\n");
				}
			}
		}
		catch(SocketException e)
		{
			buf.append("Error In creating table!");
		}
		buf.append("</table></p>\n");
		return buf.toString();
	}

	/**
	 * Create a select block for the current NIC
	 * 
	 * @param driveNum Drive to get default for
	 *    0 = use global default
	 *   -1 = use mail defaults
	 *    others are used as drive index
	 *    
	 * @return String containing a HTML select block to show
	 * a NIC selection list
	 */
	String createNicSelect(int driveNum)
	{
		String defVal = Config.getPString("DefaultIFace","");
		DevicePort dport = null;
		loadLoopbackSetting();
		
		if (driveNum > 0 && device != null)
		{
			dport = device.getPort(driveNum);
			if (dport != null) defVal = dport.getLocal();
		}
		else if (driveNum == -1)
		{
			defVal = Config.getPString("MailUser_LocalIface","NOT_SET");
			if (defVal.equalsIgnoreCase("NOT_SET"))
				defVal = Config.getPString("DefaultIFace","");
		}
		return HtmlData.buildNicList(defVal);
	} // end createNicSelect


	/**
	 * Generate a string with SNMP option structures for security authorize
	 * @param listType Security list to use
	 */
	private String buildSnmpOptions(int listType)
	{
		String line = null;
		StringBuffer buf = new StringBuffer();
		String current = null;
		switch(listType)
		{
		case 1:
			String list[] = SecurityList.getList(SecurityList.SNMP_TYPES);
			// Get "current" security level to highlight
			if (device != null) current = device.getField(15);
			buf.append("<option value=\"none\">-select-</option>\n");
			for (int i = 0; i < list.length; i++)
			{
				buf.append("<option value=\"");
				buf.append(list[i]);
				// If this entry is selected, mark it
				if (list[i].equals(current))
					buf.append("\" selected >");
				else buf.append("\">");
				line = list[i] + "</option>\n";
				buf.append(line);
			}
			return buf.toString();
		default:
			LogEntry.add(logCodeBase+607,"baseJLfilter: FAILED TO GET SECURITY LIST #"+listType);
			return "";
		}
	} // end buildSnmpOptions

	/* fetchfield = "FETCH FIELD" command handler
	 * Format of name:
	 *  cfg.[name] = Config entry [name] (current)
	 *  cfgnow.[name] = Current runtime value of config variable [name]
	 *  cfgdef.[name] = Default value of config variable [name]
	 *  cfgdefbool.[name] = Default boolean of config variable [name]
	 *  cfgmin.[name] = Min Value of Config Item [name]
	 *  cfgmax.[name] = Max Value of Config Item [name]
	 *  nic.list = NIC list (Test)
	 *  nic.email = NIC to use for Email in cfg data
	 *  nic.def = Default NIC
	 *  nic.dev1 = NIC 1 for current device
	 *  nic.dev2 = NIC 2 for current device
	 *  param.[name] = parameter is number (may be array)
	 *  cha.[name] = CallHome Agent - dest=destination, type=type, enabled,etc...
	 *  security.snmp = SNMP security option list
	 *  Anything else is looked up as a field of the current device.
	 */
	String decodeDeviceField(String fieldIn)
	{
		int i = 0;
		String hour, min;
		String cfgType;
		ConfigBase cfgObj;
		String field = fieldIn.toLowerCase();
		if(Config.debug(256))
		{ LogEntry.add(logCodeBase+402,"Fetch Field "+field); }
		// Handle "param.*" command:
		if (field.startsWith("param."))
		{
			if (params == null)
			{
				return new String ("No Parameters defined!");
			}
			i = Integer.parseInt(field.substring(6));
			if (i < 1 || i >= params.length)
			{
				return new String ("Parameter Index "+i+" is Invalid");
			}
			if (params[i] == null)
			{
				return new String ("Requested parameter is Null");
			}
			return HTTPService.encode(params[i]);
		}
		if (field.startsWith("cfg"))
		{
			i = field.indexOf('.');
			cfgType = field.substring(0,i).toLowerCase();
			field = field.substring(i+1);
			// Handle special names here (undesirable dependency)
			if (field.equalsIgnoreCase("CheckValue"))
				return Config.getCheckId();
			String value = "";
			try { cfgObj = Config.getItem(field); }
			catch(Exception e) { return new String(field+" bad - "+e); }
			if (cfgType.equals("cfg")) value = cfgObj.getFileValue();
			else if (cfgType.equals("cfgnow")) value = cfgObj.getNowValue();
			else if (cfgType.equals("cfgdef")) value = cfgObj.getDefaultValue();
			else if (cfgType.equals("cfgdefbool")) value = cfgObj.getDefaultBool();
			else if (cfgType.equals("cfgmin")) value = cfgObj.getStrMin();
			else if (cfgType.equals("cfgmax")) value = cfgObj.getStrMax();
			if (field.equalsIgnoreCase("DailyCall"))
			{
				// Convert minutes into hh:mm
				try
				{
					i = Integer.parseInt(value);
					hour = twoDigitFormat.format(i/60);
					min = twoDigitFormat.format(i%60);
					LogEntry.writeOut();
					value = new String(hour+':'+min);
				}
				catch(NumberFormatException e)
				{ value = ""; }
			}
			return HTTPService.encode(value);
		} else if (field.startsWith("cha."))
		{ // handle "CHA" commands
			String dest;
			int _i;
			String _f;
			if (agent == null) return new String("(No Current Agent)");
			i = field.indexOf('.');
			field = field.substring(i+1).toLowerCase();
			if (field.equals(("select")))
			{
				try
				{
					_f = " ";
					if (params == null)
					{ // If not in cha-details, assume first one
						if (index == 1)
							_f = " checked ";
					}
					else
					{ // Use first parameter to decode
						_i = CallHomeAgent.getDetailIndex(params[1]);
						if (_i==index) _f=" checked ";
					}
					dest = String.valueOf(index)
							+"<input type=\"radio\" name=\"chaindex\" value=\"";
					dest += index;
					dest += '"'+_f+'>';
					return dest;
				}
				catch (Exception e)
				{ return new String ("Exception "+e); }
			}
			else if (field.equals("index"))
				return String.valueOf(index);
			else if (field.equals("enabled"))
				return agent.getEnabled();
			else if (field.equals("type"))
				return agent.getType();
			else if (field.equals("dest"))
				return agent.getDestination();
			else return new String ("Name "+field+" not known");
		} else if (field.startsWith("nic."))
		{ // handle "NIC" commands
			if (field.equals("nic.list"))
				return createNicList();
			else if (field.equals("nic.email"))
				return createNicSelect(-1);
			else if (field.equals("nic.def"))
				return createNicSelect(0);
			else if (field.equals("nic.dev1"))
				return createNicSelect(1);
			else if (field.equals("nic.dev2"))
				return createNicSelect(2);
		}
		else if (field.startsWith("security.")) 
		{ // handle 'security' commands
			if (field.equals("security.snmp"))
				return buildSnmpOptions(1);
		}
		// Default here: try to go to device field
		if (device == null) return new String ("(No Current Device)");
		return device.getByName(field);
	} // end decodeDeviceField

	// decodeParam - "DECODE PARAMETER" method
	// Parameter = parameter string of the current tag
	// Depending on the tag code, may cause a sub-object
	// to be created
	void decodeParam(String val)
	{
		if(Config.debug(256))
		{ LogEntry.add(logCodeBase+403,"Decode TagType "+tagCode); }
		switch (tagCode)
		{
		case tagSelect: // jlselect
			child = new selectJLfilter(this,val);
			break;
		case tagIf: // jlif
			child = new ifJLfilter(this,device,val);
			break;
		case tagElse:
			doElse();
			break;
		case tagEnd:
			processEndTag();
			break;
		case tagTimeZone: // jltimezone
			child = new jlTimeZone(this,device,val);
			break;
		}
	} // end decodeParam

	// matchTag - try to identify the current tag string
	private boolean matchTag(String input)
	{
		String str = input.toLowerCase();
		boolean valid = !disableNewFilter;
		// Check in case new filter is disabled
		if (!disableNewFilter)
		{
			if (str.equals("<jlselect"))
				tagCode = tagSelect;
			else if (str.equals("<jlif"))
				tagCode = tagIf;
			else if (str.equals("<jltimezone"))
				tagCode = tagTimeZone;
			else valid = false;
		}
		// Not a new filter tag: check for else and end tags
		if (valid==false)
		{
			if (elseTagValid&&str.equals("<jlelse"))
			{
				tagCode = tagElse;
			}
			else if (myEndTag==null||!str.equals(myEndTag))
			{
				if (Config.debug(256))
				{
					LogEntry.add(logCodeBase+404,
							"Tag "+str+"; EndTag = "+myEndTag);
				}
				return false;
			}
			else
				tagCode = tagEnd;
		}
		if (Config.debug(256))
		{
			LogEntry.add(logCodeBase+405,
					"Found Tag: "+str+"("+tagCode+")");
		}
		return true;
	} // end matchTag

	// deleteChild - delete child object
	protected void deleteChild()
	{ child = null; }

	// doElse - Handle an 'ELSE' tag
	void doElse()
	{ }

	// findTop - find the top-level jlxxx object
	baseJLfilter findTop()
	{
		if (parent != null) return parent.findTop();
		return this;
	}

	
	/**
	 * HandleChar - accept a character from child
	 * handleChar - method to send a character out.  If there
	 *  is a child in a tag block, send to him.  Otherwise
	 *  it is for our output stream.
	 *  
	 * @param ch Input character
	 */
	void handleChar(char ch)
	{
		if (child != null)
			child.in(ch);
		else if (parent != null)
			parent.out(ch);
		else out(ch);
	} // end handleChar(char)
	
	/**
	 * handleChar - handle a string of characters
	 * 
	 * @param str Input string
	 */
	void handleChar(String str)
	{
		for (int i = 0; i < str.length(); i++)
		{
			handleChar(str.charAt(i));
		} // end for
	} // end handleChar(String)

	/**
	 * HandleChar - handle a char sequence (stringbuffer)
	 * @param buf Characters to handle
	 */
	void handleChar(StringBuffer buf)
	{
		for (int i = 0; i < buf.length(); i++)
		{ handleChar(buf.charAt(i)); }
	} // end of handleChar(StringBuffer)

	// htmlParse - accept and parse a character
	void htmlParse(char ch)
	{
		switch (state)
		{
		case tagStateNull: // Looking for '<'
			if (ch == '<')
			{
				state = tagStateStoreTag;
				outEnabled = false; // Hold output
				tagCode = tagNull;
				tagBuffer.setLength(0);
				paramBuffer.setLength(0);
				tagBuffer.append(ch);
			}
			break;
			// Started in a comment: wait for -- EOC
		case tagStateComment:
			if (ch == '-')
			{
				state = tagStateComment1;
			}
			break;
			// looking for the second '-'
		case tagStateComment1:
			if (ch == '-')
				state = tagStateComment2;
			else
				state = tagStateComment;
			break;
			// looking for the first '>' after -- in a comment
		case tagStateComment2:
			if (ch == '>')
				state = tagStateNull;
			else
				state = tagStateComment;
			break;
			// Save tag string, wait for '>' or parameters
		case tagStateStoreTag:
			if (Character.isWhitespace(ch) || ch == '>')
			{
				// See if we are starting or ending comments
				String str = tagBuffer.toString();
				if (str.equals("<!--"))
				{
					state = tagStateComment;
					outEnabled = true;
					handleChar(tagBuffer);
				}
				else
				{ // See if we might be a valid local tag
					if (matchTag(tagBuffer.toString()))
					{
						state = tagStateDecodeTag;
					}
					else
					{ // Invalid for us: put on output!
						state = tagStateIgnoreTag;
						handleChar(tagBuffer);
						outEnabled = true; // allow to pass through
					}
				}
				if (ch == '>')
				{ // Handle tag with no parameters
					decodeParam("");
					state = tagStateNull;
					restoreOutput = true;
				}
			}
			else
			{
				tagBuffer.append(ch);
			} // end whitespace/other
			break; // done with matching tag/whitespace
			// looking for '>', not in comment or normal output
		case tagStateIgnoreTag:
			if (ch == '>')
			{
				state = tagStateNull;
			}
			break;
			// In decode parameter state, keep storing till ">"
		case tagStateDecodeTag:
			if (ch == '>')
			{
				decodeParam(paramBuffer.toString());
				state = tagStateNull;
				restoreOutput = true;
			}
			else
			{
				paramBuffer.append(ch);
			}
			break;
		}
		// If output is enabled, send out the char
		if (outEnabled)
		{
			handleChar(ch);
		} // end if output enabled
		if (restoreOutput)
		{
			outEnabled = true;
			restoreOutput = false;
		}
	} // end htmlParse

	/**
	 * In method - handle a single input character
	 */
	void in(char ch) //Incoming input
	{
		htmlParse(ch);
	} // end in

	// Out method - send output character
	void out(char ch)
	{
		if (parent != null)
			parent.out(ch);
		// else; do nothing
	} //

	// processEndTag - "PROCESS END TAG" method
	void processEndTag()
	{
		parent.deleteChild();
		return;
	}
}
