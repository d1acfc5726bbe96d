package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

/**************************************************************************************
 * DFfileFetch()  - Manage the fetching of DF file contents (Logs)               
 * 
 * This class is responsible for fetching the simple trace and NNC Log files from a HiTrack DF7x0/DF8x0
 * 
 **/
class DFfileFetch implements Restartable {


	private final static int logCodeBase = 51000;
	private static final String threadNamePrefix = "DFF"; 
	
	
static final String simpleTrace = "SIMPLETRACE";
private static final String detailNncPrefix = "DETAILNNC";
private static final String normalNncPrefix = "NORMALNNC";

private static char threadNameSuffix = 'A';
private boolean running;
private Thread thread;
private String threadName;
private DeviceDF device;
private Hashtable<String, DFfile> files;
private StringBuilder responseBuffer;

@SuppressWarnings("unused")
private DFfileFetch() {
	}

/**
 * DFfileFetch() - INITIAL CONSTRUCTOR
 */
DFfileFetch(DeviceDF device) {
	this.device = device;
	files = new Hashtable<String, DFfile>() ;
	files.put(simpleTrace,  new DFfile(DFfile.Type.simpleTrace,simpleTrace,0));
	responseBuffer = new StringBuilder(1024);
	}

/**
 *  Check to see if the fetch service thread has suddenly stopped running
 **/
public boolean checkForRestart() {
	if (thread == null)
		return false;
	return !thread.isAlive();
	}

/**
 * getDocumentText() - Return the trimmed text following the tag up to the end of its line
 */
String getDocumentText(String tag) {
	int first = responseBuffer.indexOf(tag);			/* Find the prefix */
	if (first < 0) {
		LogEntry.add(51101,"Can't find start: "+tag);
		return null;
		}
	int nextIndex = first + tag.length();
	int last = responseBuffer.indexOf("\r",nextIndex);			/* Find the carriage return ending */
	if (last < 0)
		last = responseBuffer.length();
	first = responseBuffer.indexOf("\n",nextIndex);			/* Prefer line feed ending */
	if (first >= 0 && first < last)
		last = first;
	if (last < 0) {
		LogEntry.add(51102,"Can't find end: "+tag);
		return null;
		}
	return responseBuffer.substring(nextIndex, last).trim();
}

/*****************************************************************
 * htmlTable() - Generate the HTML form listing the log files available for transfer
 * 
 **/
String htmlTable() {
	StringBuilder sb = new StringBuilder(1000);
	if ((device.getStatus() & 0xff0) == 192) 
		sb.append("<form method=post action=\"CGI-DF800DISPLAY\">\n");
	else 
		sb.append("<form method=post action=\"CGI-DEVDETAIL\">\n");
	sb.append("<input type=\"hidden\" name=\"ref\" value=\""+device.getStartAddress()+"\">\n");
	sb.append("<p><table border><caption><strong>Transfer Log Files</strong></caption>");
	sb.append("<tr> <th colSpan=4> Log / Trace files available from this Device </th><tr>\n");
	DFfile dff;
	synchronized (files) {
	/* Do the simple trace */
	dff = files.get(simpleTrace);
	if (dff != null) {
		sb.append("<tr>"); 
		sb.append(dff.htmlEntry(3));
		sb.append("</tr>\n");
		}
	/* Do each of the NNC entries, only for a DF700 */
	if ((device.getStatus() & 0xff0) == 176) {
	sb.append("<tr> <th colSpan=2> Normal NAS Log </th> <th colSpan=2>Detail NAS Log </th></tr>\n");
	DFfile[] nncDff = new DFfile[2];
	for (int row=0; row<4; row++) {
		/* Get the pair of NNC log files for this row */
		nncDff[0] = files.get(normalNncPrefix+row);
		nncDff[1] = files.get(detailNncPrefix+row);
		/* If there is no normal entry, we can skip this row */
		if (nncDff[0] == null && (row&1) == 1) 
			continue;
		sb.append("<tr>");
		/* Add the (possibly empty) normal and detail entries */
		if (nncDff[0] != null && nncDff[1] != null) {
			for (int col=0; col<2; col++) 
				sb.append(nncDff[col].htmlEntry(1));
			}
		else {
			int ctl = (row&2) == 0 ? '0'  : '1';
			sb.append("<td><br></td><td colSpan=3>");
			sb.append("NNC "+row+" Not Available - Ctl_"+((char)ctl)+" Not Accessible</td>");
			}
		sb.append("</tr></p>\n");
		}
	}
	sb.append("</table></p>\n");
	}
	sb.append("<p>Mark the files to be transferred by placing a mark in the box to the left of the filename. Then click the 'Transfer' button.\n");
	sb.append("<br>Multiple logs may be fetched concurrently, as long as the selections are from different rows in the table.</p>\n");
	sb.append("<p><input type=\"submit\" name=\"cmd\" value=\"Transfer\"></p>\n");
	sb.append("</form>\n");
	return sb.toString();
}

/**
 * fetchFile()
 * @param dff
 */
private void fetchFile(DFfile dff) {
	InputStream is = null;
	ReportFile repf = null;
	boolean ok = false;
	try {
		String fileType = null;
		switch (dff.type.name()) {
		case "simpleTrace":
			if ((device.getStatus() & 0xff0) == 192)
				fileType = "dfst_df800";
			else
				fileType = "dfst_df700";
			break;
		case "normalNNC":
			fileType = "dfn"+dff.key.toLowerCase()+"_df700";
			break;
		case "detailNNC":
			fileType = "dfd"+dff.key.toLowerCase()+"_df700";
			break;
		default:
			fileType = "dfst_unknown";
		}
		repf = new ReportFile(device,fileType,'P');
		 LogEntry.add(51103,"Creating "+dff.name+" in "+repf.field(9));
		String reqUrl;
		if (dff.nextUrl.startsWith("http"))
			reqUrl = dff.nextUrl;
		else
			reqUrl = dff.urlPrefix+dff.nextUrl;
		URL url = new URL(reqUrl);
		URLConnection con = url.openConnection();
		if (con.getClass().getName().contains("HttpsURLConnection"))
			((HttpsURLConnection)con).setHostnameVerifier(new VerifyAnyHost());
		con.connect();
		is = new BufferedInputStream(con.getInputStream());
		int ch;
		byte[] buf = new byte[1024];
		while ((ch=is.read(buf)) > 0)
			repf.write(buf,ch);
		is.close();
		ok = true;
		dff.available = new Date();
		dff.status = DFfile.Status.complete;
		}
	catch(IOException ioe) {
		 LogEntry.add(51604,"FAILED TO CREATE :"+dff.type+" - "+ioe);
		 dff.available = new Date();
		 dff.status = DFfile.Status.error;
		 dff.statusText = "Fetch Failed";
		}
	repf.close(ok);
}

/**
 * requestStart()
 * @param dff
 */
private void requestStart(DFfile dff) {
	StringBuilder sb = new StringBuilder(100);
	sb.append("http://");
	/* Work out the port to use within the controller - taking this from DF config entry */
	char[] ports = device.determineControllerPortMap();
	DevicePort dp = null;
	char port = '*';
	switch (dff.controller.name()) {
	default:
		break;
	case "ctl_0":
		port = ports[0];
		break;
	case "ctl_1":
		port = ports[1];
		break;
	
	}
	switch (port) {	
	default:
			/* See if we can use port A */
			dp = device.getPort(1);
			if (dp == null || (dp.getStatus() & 0x20) == 0) {
				if (dp != null)
					LogEntry.add(51103,"Port A rejected : 0x"+Util.fmtHexValue(dp.getStatus(), 8));
				dp = device.getPort(2);
				if (dp == null || (dp.getStatus() & 0x20) == 0) {
					if (dp != null)
						LogEntry.add(51104,"Port B rejected : 0x"+Util.fmtHexValue(dp.getStatus(), 8));
					dp = null;
					}
				}
			break;
	case ' ':
		break;
	case 'A':
		dp = device.getPort(1);
		break;
	case 'B':
		dp = device.getPort(2);
		break;
		}
	/* Add in the IP address to the start of the URL */
	
	if (dp == null) {
		dff.status = DFfile.Status.error;
		dff.statusText = "Controller Not Found";
		LogEntry.add(51600,"Port '"+port+"' ("+dff.controller+") Not Available");
		return;
	}
	sb.append((new IpAddressPort(dp.getName(),80)).ipAddress);
	sb.append('/');
	dff.urlPrefix = sb.toString();
	sb.append(dff.startUrl);
	RequestStatus rc = fetchUrl(sb.toString());
	if (rc != RequestStatus.OK) {
		dff.status = DFfile.Status.error;
		dff.statusText = getDocumentText("MESSAGE:");
		dff.available = new Date();
		}
	else {
		dff.status = DFfile.Status.waiting;
		dff.started = new Date();
		dff.nextUrl = getDocumentText("URL:");
		}
	
}

/**
 * pollFile()
 * @param dff
 */
private void pollFile(DFfile dff) {
	RequestStatus rc = fetchUrl(dff.urlPrefix+dff.nextUrl);
	switch (rc) {
	default:
	case OK:
		break;
	case End:
		dff.nextUrl = getDocumentText("URL:");
		dff.available = new Date();
		fetchFile(dff);
		break;
	case Fail:
		dff.status = DFfile.Status.error;
		dff.statusText = getDocumentText("MESSAGE:");
		dff.available = new Date();
		break;
		}
}

/**
 * fetchUrl() - Fetch the URL into the response buffer and return the STATUS it reports.
 * If the URL fetch fails, generate a response similar to what the DF device would generate.
 * @param url
 */
private RequestStatus fetchUrl(String url) {
	String failedMsg = null;
	InputStream is = null;
	URL sourceUrl = null;
	/* Fetch all of the data from the provided URL by creating an InputStream */
	try {
		sourceUrl = new URL(url);
		is = new BufferedInputStream(sourceUrl.openStream());
		responseBuffer.setLength(0);
		int ch;
		byte[] buf = new byte[256];
		while ((ch=is.read(buf)) > 0) 
			responseBuffer.append(new String(buf,0,ch));
		}
	catch(MalformedURLException mfe) {
		failedMsg = "Malformed URL: ("+sourceUrl+")"+mfe.getMessage();
		}
	catch(IOException e) {
		failedMsg = "URL Fetch ("+sourceUrl+") failed: "+e;
		}
	/* close the input stream if it did open */
	try {
		if (is != null)
			is.close();
		}
	catch(IOException e) {}
	/* check for any fail */
	if (failedMsg != null) {
		LogEntry.add(51601, failedMsg);
		responseBuffer.setLength(0);
		responseBuffer.append("STATUS: NG\n");
		responseBuffer.append("MESSAGE: Failed to Fetch URL\n");
		return RequestStatus.Fail;
		}
	/* Create our response code entry */
	String dump = responseBuffer.toString();
	if (responseBuffer.length() < 100) 
		dump = dump.replace('\r', '<').replace('\n', '>');
	LogEntry.add(51100,"Fetched: ("+url+") "+dump);
	String resp = getDocumentText("STATUS:");
	LogEntry.add(51105,"Result  Status: "+getDocumentText("STATUS:")+", URL: "+getDocumentText("URL:")+", MESSAGE: "+getDocumentText("MESSAGE:"));
	if (resp == null)
		return RequestStatus.Fail;
	if (resp.equalsIgnoreCase("OK"))
		return RequestStatus.OK;
	if (resp.equalsIgnoreCase("END"))
		return RequestStatus.End;
	return RequestStatus.Fail;
}

public void run() {
	try {
		HitDFmon.INSTANCE.registerDaemonThread(this);
		LogEntry.add(51101, "DFfileFetch Thread Starting");
		while (running) {
			boolean activeFound = false;
			/* Go thru the list of active files and handle each one */
			synchronized (files) {
				for (String key : files.keySet()) {
					DFfile dff = files.get(key);
					switch (dff.status.name()) {
					default:
						break;
					case "requested":
						activeFound = true;
						requestStart(dff);
						break;
					case "waiting":
						activeFound = true;
						pollFile(dff);
						break;
						}
					}
				}
			running = activeFound;
			if (running)
				Util.sleep(5000); 
			}
		HitDFmon.INSTANCE.deregister(this);
		LogEntry.add(51103, "DFfileFetch Thread Ending !")	
		;
		}
	catch(MonitorThreadTerminateException mtte) {
		LogEntry.add(51100, "DFfileFetch Thread Termination Exception");
		}
	catch(RuntimeException rte) {
		new RecordStackAndExit(rte);
		}
	}

enum RequestStatus {
	OK("OK",0),
	Fail("Fail",1),
	End("End",2)
	;
	private final String label;
	private final int index;
	private RequestStatus(String label, int index) {
		this.label = label;
		this.index = index;
		}
	
	public String toString() {return this.label;}
	}

/**
 * setCollection()
 */
void setCollection() {
	boolean df700Active = false;
	int models = 1;
	int actNNC;
	int nncIdx = 0;
	int actDNC;
	/* If this is a DF700 and premium - configure to look for the DNC and NNC files */
	if ((device.getStatus() & 0xff0) == 176) {
		PageCode33 pc33 = device.getPageCode33();
		if (pc33 != null && pc33.getData()[3] == 1)
			df700Active = true;
		}
	char[] ctlMap = device.determineControllerPortMap();
	/* Bits 0-1 are the NNC slots of controller 0, bits 2-3 those of controller 1 */
	actNNC = 0;
	if (ctlMap[0] != ' ') {
		actNNC |= 1;
		if (df700Active)
			actNNC |= 2;
		}
	if (ctlMap[1] != ' ') {
		actNNC |= 4;
		if (df700Active)
			actNNC |= 8;
		}
	actDNC = actNNC;
	synchronized (files) {
		for (String key : new ArrayList<String>(files.keySet())) {
			DFfile dff = files.get(key);
			switch (dff.type.name()) {
			case "simpleTrace":
				if (models < 1)
					files.remove(dff.key);
				models--;
				break;
			case "detailNNC":
				if ((dff.flags & actDNC) == 0)
					files.remove(dff.key);
				else
					actDNC &= ~dff.flags;
				break;
			case "normalNNC":
				if ((dff.flags & actNNC) == 0)
					files.remove(dff.key);
				else
					actNNC &= ~dff.flags;
				break;
			default:
				break;
			}
		}
	/* Add entries for those not yet defined */
	if (models > 0) 
		files.put(simpleTrace,  new DFfile(DFfile.Type.simpleTrace,simpleTrace,0));
	int flag = 1;
	nncIdx = 0;
	while (actDNC != 0 || actNNC != 0) {
		String key = normalNncPrefix+nncIdx;
		if ((flag&actNNC) != 0) {
			files.put(key, new DFfile(DFfile.Type.normalNNC,key,flag));
			actNNC &= ~flag;
			}
		key = detailNncPrefix+nncIdx;
		if ((flag&actDNC) != 0) {
			files.put(key, new DFfile(DFfile.Type.detailNNC,key,flag));
			actDNC &= ~flag;
			}
		flag = flag << 1;
		nncIdx += 1;
		}
	}
}
public boolean start() {
	try {
		synchronized (threadNamePrefix) {
			threadName = threadNamePrefix+threadNameSuffix;
			if (threadNameSuffix == 'Z')
				threadNameSuffix = 'A';
			else
				threadNameSuffix += 1;
			}
		thread = new Thread(this,threadName);
		thread.setDaemon(true);
		running = true;
		thread.start();
		LogEntry.add(51102,"Created DF File Fetch Thread ["+threadName+']');
		return true;
		}
	catch(IllegalThreadStateException itse) {
		LogEntry.add(51603,"FAILED TO START DFfileFetch SERVICE THREAD "+itse);
		return false;
		}	
	}
/**
 * startFetch() start the fetch of the file named by the reference.
 * The reference may carry a 'Start_' prefix.
 * @param ref
 */
void startFetch(String ref) {
	LogEntry.add(51106,"Starting Fectch of "+ref);
	/* chop off the 'Start_' prefix from the key */
	if (ref.toLowerCase().startsWith("start_"))
		ref = ref.substring("start_".length());
	DFfile dff = null;
	synchronized (files) {
		dff = files.get(ref);
	}
	if (dff != null) {
		if (dff.startFetch() && !running)
			start();
		}
	else {
		LogEntry.add(51107,"Invalid Start Reference: "+ref);
		}
}

}
