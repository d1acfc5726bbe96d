package hds.hitrack.dfmon;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

final class Util
{
    /**
     * Log codes of this class are offsets from this base, e.g. 26611.
     */
    private static final int logBase = 26000;

   // Constructor shall never be called; this is just a bag of static utilities.
    private Util() {}

    // Convert an array index to an array index with often used
    //  trap for index out of range error logging.
    static int arrayIndex(int index, int[] refs) {
	// refs must not be empty. An out-of-range index is logged and mapped to element 0 instead of
	// throwing.
	if (index < 0 || index >= refs.length) {
	    LogEntry.add(logBase + 611,
		"Reset Array Index From " +
		index + ", Length " + refs.length);
	    return refs[0];
	}
	return refs[index];
    }

    // Same as above, for a short array.
    static int arrayIndex(int index, short[] refs) {
	if (index < 0 || index >= refs.length) {
	    LogEntry.add(logBase + 611,
		"Reset Array Index From " +
		index + ", Length " + refs.length);
	    return refs[0];
	}
	return refs[index];
    }

    // Convert a 16 bit integer into byte array LSB first.
    static byte[] asByteArray(short value) {
	byte[] re = new byte[2];
	int count;
	int workVal;

	for (count = 0; count < 2; count++) {
	    workVal = value & 0xFF;
	    if (workVal > 127) workVal -= 256;
	    re[count] = (byte) workVal;
	    value >>= 8;
	}
	return re;
    }

    // Convert a 32 bit integer into byte array LSB first.
    static byte[] asByteArray(int value) {
	byte[] re = new byte[4];
	int count;
	int workVal;

	for (count = 0; count < 4; count++) {
	    workVal = value & 0xFF;
	    if (workVal > 127) workVal -= 256;
	    re[count] = (byte) workVal;
	    value >>= 8;
	}
	return re;
    }

    // Convert a 64 bit integer into byte array LSB first.
    static byte[] asByteArray(long value) {
	byte[] re = new byte[8];
	int count;
	long workVal;

	for (count = 0; count < 8; count++) {
	    workVal = value & 0xFF;
	    // This keeps each stored value within -128..127 before the cast. 0x1234 stores as {0x34,
	    // 0x12}.
	    if (workVal > 127) workVal -= 256;
	    re[count] = (byte) workVal;
	    value >>= 8;
	}
	return re;
    }

    // Extract a long integer from a byte array.
    static long byteArrayToNumber(
	byte[] bytes, int offset, int length)
    {
	// Bytes are read most significant first, the reverse of asByteArray. Only the first byte stays
	// signed, so the result is sign-extended from it: {0xFF, 0x01} gives -255, and {0x01, 0x02}
	// gives 258.
	long result = 0;
	int bite = 0;

	for (int power = 0; power < length; power++) {
	    bite = bytes[offset+power];
	    if (power > 0 & bite < 0) {
		bite += 256;
	    }
    	    result *= 256;
    	    result += bite;
	}
	return result;
    }

    // Safe wrapper around SimpleDateFormat.format().
    // A null format rebuilds the shared formats and falls back
    //   to a default format.
    static String date2String(Date value, SimpleDateFormat fmt) {
	// Time 0 (the epoch) marks a date that never happened.
	if (value.getTime() == 0L) {
	    return "*never*";
	}
	// fmt is a local parameter, so the rebuild only refreshes the shared fields. This call still
	// falls through to the default pattern.
	if (fmt == null) {
	    rebuildDateFormats();
	    if (fmt == null) {
		LogEntry.add(logBase + 612, "DATE FORMAT NULL!"
		    + " USING DEFAULT");
		fmt = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
	    }
	}
	// The formats are shared statics and SimpleDateFormat keeps state while formatting, so each
	// call locks the instance it uses.
	synchronized (fmt) {
	    return fmt.format(value);
	}
    }

    // Decode an index value with error protection.
    static String decode(int index, String[] names) {
	// The marker text is returned in place of a name, so displays show the bad index rather than
	// failing.
	if (index < 0 || index >= names.length) {
	    String why = "*BAD INDEX[" + String.valueOf(index) + "]*";
	    LogEntry.add(logBase + 601, why);
	    return why;
	}
	return names[index];
    }

    // Hexadecimal digit characters.
    static final char hexChar[] = {
	'0', '1', '2', '3', '4', '5', '6', '7', '8',
	'9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    // Display a long value in hexadecimal.
    static String fmtHexValue(long value, int columns) {
	StringBuffer re = new StringBuffer(16);
	if (columns < 2) columns = 2;
	if (columns > 16) columns = 16;
	re.setLength(columns);
	// Only the low 4*columns bits are shown, so 0x1234 with 2 columns gives "34". The unsigned
	// shift makes -1 with 4 columns give "FFFF".
	for (int inx = columns-1; inx >= 0; inx-- ) {
	    re.setCharAt(inx, hexChar[(int) value & 0xF] );
	    // Avoid sign extension!
	    value >>>= 4; 
	}
	return re.toString();
    }

    // Return component index from a dotted notation string.
    static int getIndex(String refer, int relement) {
	int end = refer.length();		// work var

	int strix = 0;
	int re = 0;

	if (relement >= 0) {
	    strix = 0;
	    while (strix < end && relement > 0) {
		strix = refer.indexOf('.', strix+1);
		relement--;
	    }
	}
	else {
	    strix = 0;
	    while (end >= 0 && relement < 0) {
		strix = refer.lastIndexOf('.', end-1);
		end = strix;
		relement++;
	    }
	}
	// Element counting works on dots, so in "1.22.333" relement 2 or -1 reads 333 and relement -2
	// reads 22. relement 0 starts reading at index 1, not 0.
	strix++;

	// Digits are read until the first non-digit or the end of the string. A leading non-digit
	// yields 0.
	while (true) {
	    char digit = refer.charAt(strix++);
	
	    if (digit < '0' || digit > '9') break;
	    re = re * 10 + digit - '0';
	    if (strix == refer.length()) break;
	}
	return re; 
    }

    // Get the first IP address for a specified interface name.
    static String getLocalIPaddress(String interfaze) {
	InetAddress addr = getNicIPAddr(interfaze);
	if (addr == null) {
	    return "*NotFound*";
	}
	else {
	    return addr.getHostAddress();
	}
    }

    // Get names of local network interfaces.
    static String[] getLocalNames(boolean all) {
	NetworkInterface nif = null;
	Enumeration findNifs = null;
	Enumeration findAddrs = null;
	Vector re = new Vector();

    	try {
	    findNifs = NetworkInterface.getNetworkInterfaces();
	    while (findNifs.hasMoreElements()) {
		nif = (NetworkInterface) findNifs.nextElement();
		findAddrs = nif.getInetAddresses();
		// Only the first address of each interface decides the loopback test. Interfaces without
		// addresses are never listed. On a socket error, the names gathered so far are returned.
		if (findAddrs.hasMoreElements()) {
		    InetAddress addr = (InetAddress) findAddrs.nextElement();
		    if (!addr.isLoopbackAddress() || all) {
			re.add(nif.getName());
		    }
		}
	    }
	}
        catch (SocketException oops) {
            LogEntry.add(logBase + 613,
		"getLocalAddress() SOCKET ERROR: " + oops);
        }

	return (String[]) re.toArray(new String[re.size()]);
    }

    // Get the first IP address for a specified interface name.
    static InetAddress getNicIPAddr(String interfaze) {

	NetworkInterface nif = null;

	try {
	    nif = NetworkInterface.getByName(interfaze);
	    if (nif == null) {
		LogEntry.add(logBase + 614,
		    "DID NOT FIND NIC: " + interfaze);
		return null;
	    }

	    Enumeration sw = nif.getInetAddresses();
	    if (!sw.hasMoreElements()) {
		return null;
	    }
	    // This is the first address in enumeration order, which may be IPv4 or IPv6.
	    return (InetAddress) sw.nextElement();
	}
        catch (SocketException oops) {
            LogEntry.add(logBase + 602,
		"getNicIPAddr() SOCKET ERROR: " + oops);
	    return null;
        }
    }

    // Convert a Java byte value (signed) to an unsigned integer.
    static int unsignedByte(byte value) {
	int re = value;
	// -1 becomes 255.
	if (re < 0) {
	    re += 256;
	}
	return re;
    }

    // Remove spaces from a string.
    static String noSpaces(String pool) {
	if (pool == null) return "";
	if (pool.indexOf(' ') < 0) return pool;

	StringBuffer re = new StringBuffer();
	char nid;

	for (int power=0; power<pool.length(); power++) {
	    nid = pool.charAt(power);
	    if (nid != ' ') re.append(nid);
	}
	return re.toString();
    }


    static SimpleDateFormat dateFormatReport;
    static SimpleDateFormat fullTimestamp;
    static SimpleDateFormat displayTimestamp;
    static SimpleDateFormat dateFormat;
    static SimpleDateFormat timeFormat;
    static SimpleDateFormat logFileDateName;
    static SimpleDateFormat logFileTime;
    static SimpleDateFormat fileTimeName;
    static SimpleDateFormat simpleTraceName;
    static SimpleDateFormat dayTime;
    static SimpleDateFormat netAppTimestamp;
    static SimpleDateFormat dateTimeZone;
    static SimpleDateFormat dateTimedfst;
    static SimpleDateFormat mailRecvStamp;

    // Rebuild the date stamp formatters.
    static void rebuildDateFormats() {
	// Each formatter takes the default locale and time zone when it is built, so a rebuild picks
	// up changed defaults.
	dateFormatReport = new SimpleDateFormat(
	    "yyMMddHHmmss");
	fullTimestamp = new SimpleDateFormat(
	    "yyyyMMddHHmmss");
	displayTimestamp = new SimpleDateFormat(
	    "yyyy/MM/dd HH:mm:ss");
	dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	timeFormat = new SimpleDateFormat("HH:mm:ss");
	logFileTime = new SimpleDateFormat("HH:mm:ss.SSS");
	logFileDateName = new SimpleDateFormat("yyyyMMdd");
	fileTimeName = new SimpleDateFormat("HHmmss");
	simpleTraceName = new SimpleDateFormat("yyyyMMdd_HHmmss");
	dayTime = new SimpleDateFormat("(dd) HH:mm:ss");
	netAppTimestamp = new SimpleDateFormat("yyyyMMdd HHmmss");
	dateTimeZone = new SimpleDateFormat("EEE, yyyy/MM/dd zzzz");
	dateTimedfst = new SimpleDateFormat("yyyyMMdd_HHmmss");
	mailRecvStamp = new SimpleDateFormat("EE, d MMM yyyy HH:mm:ss Z");
    }

    // Sleep that turns an interrupt into a thread termination.
    static void sleep(int duration) {
	try {
	    Thread.sleep(duration);
	    }
	catch (InterruptedException oops) {
	    // The interrupt becomes an unchecked exception, so callers need no InterruptedException
	    // handling and the thread winds down.
	    throw new MonitorThreadTerminateException(true);
	}
    }

    // Parse a number from bytes; 0 when malformed.
    static byte storeByte(byte[] ranger) {
	// This uses the platform default charset. Padding spaces are not trimmed, so "12 " fails to
	// parse and yields 0.
	String conv = new String(ranger);
	try {
	    return Byte.parseByte(conv);
	}
	catch (NumberFormatException oops) {
	    return 0;
	}
    }

    static short storeShort(byte[] ranger) {
	String conv = new String(ranger);
	try {
	    return Short.parseShort(conv);
	}
	catch (NumberFormatException oops) {
	    return 0;
	}
    }

    static int storeInt(byte[] ranger) {
	String conv = new String(ranger);
	try {
	    return Integer.parseInt(conv);
	}
	catch (NumberFormatException oops) {
	    return 0;
	}
    }

    static long storeLong(byte[] ranger) {
	String conv = new String(ranger);
	try {
	    return Long.parseLong(conv);
	}
	catch (NumberFormatException oops) {
	    return 0;
	}
    }

    // Store a fixed width byte array from variable content.
    // Filler is all zero bytes, unlike the String version.
    static int storeBytes(byte[] ranger, byte[] target,
	int offset, int length)
    {
	int index2 = offset;

	int index1 = 0;
	// Exactly length bytes are written: longer input is cut off, shorter input is padded. The
	// return value is the next free offset, so calls can be chained: offset 10 and length 4
	// returns 14.
	while (index1 < length) {
	    if (index1 >= ranger.length) {
		target[index2] = 0;
	    }
	    else {
		target[index2] = ranger[index1];
	    }
	    index1++;
	    index2++;
	}
	return offset+length;
    }

    // Store a fixed width byte array from variable content.
    // Filler is spaces.
    static int storeBytes(String ranger, byte[] target,
	int offset, int length)
    {
	int index2 = offset;

	int index1 = 0;
	while (index1 < length) {
	    if (index1 >= ranger.length()) {
		target[index2] = ' ';
	    }
	    else {
		// Only the low 8 bits of each char are kept.
		target[index2] = (byte) ranger.charAt(index1);
	    }
	    index1++;
	    index2++;
	}
	return offset+length;
    }

    // Convert a decimal string to long; 0 when null or malformed.
    static long xlateLong(String refer) {
	if (refer == null) return 0;
	try {
	    return Long.parseLong(refer);
	}
	catch (NumberFormatException oops) {
	    return 0;
	}
    }


    // Generate tagged field.
    static String xmlField(String tag, String text) {
	StringBuffer re= new StringBuffer();
	re.append('<').append(tag).append('>');
	re.append(xmlText(text)).append("</").append(tag).append(">\r\n");
	return re.toString();
    }

    static String xmlField(FieldType value){
	// Titles lose their spaces because XML element names cannot contain them.
	return xmlField(noSpaces(value.title()), value.toString());
    }

    // Insert XML field text escapes where needed:
    //   > --> &gt;
    //   < --> &lt;
    //   & --> &amp;
    static String xmlText(String plain) {
	char[] xt = { '>', '<', '&' };
	String[] sub = { "&gt;", "&lt;", "&amp;" };	 


	boolean process= false;		// work var
	char c;				// work var

	// null is returned as null. Text with nothing to escape comes back as the same instance.
	if (plain == null) return plain;

	for (int x= 0; !process && x < xt.length; x++) {
	    if (plain.indexOf(xt[x]) >= 0) process= true;
	}
	if (!process) return plain;

	StringBuffer re= new StringBuffer(plain.length() * 2);
	for (int index= 0; index<plain.length(); index++) {
	    c= plain.charAt(index);
	    boolean used= false; 
	    for (int x= 0; !used && x < xt.length; x++) {
		if (c == xt[x]) {
		    used= true;
		    re.append(sub[x]);
		}
	    }
	    if (!used) re.append(c);
	}
	return re.toString();	   		    
    }

}
