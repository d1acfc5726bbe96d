/*
 * Renders an HTML detail page for one monitored software device, written either into an HTTP
 * response or into a caller's StringBuffer. The HTTP constructor picks the device from the REF
 * parameter. process validates the device and resolves the shared static file-store root. It then
 * writes system tables from a PRD XML file, followed by a list of error entries gathered from
 * dated subdirectories of FAL XML files under the device's local directory. Text taken from those
 * files passes through htmlText before it reaches the page.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

final class CGI_DevSoftDetail extends Cgi {
  /**
   * Added to a per-case offset from 501 to 505 to form the log codes written when data is missing
   * or unreadable.
   */
  private static final int logCodeBase = 34000;
  private long deviceRef;
  private DeviceSoftware software;
  /**
   * Shared by all instances and filled lazily by process. The writer methods build their paths
   * from it, so they must run after that assignment.
   */
  private static String fileStoreRoot = null;
  private XmlFile xmlFile;

  /***********************************************************************************************/
  CGI_DevSoftDetail (HTTPService http) {
    super (http);
    // A missing or non-numeric REF makes parseLong throw NumberFormatException, and a device that
    // is not DeviceSoftware throws ClassCastException. Both leave software null, which process
    // reports as a form error.
    try {
      deviceRef = Long.parseLong (pget("REF"));
      software = (DeviceSoftware)Device.getDevice(deviceRef);            
    } catch (NumberFormatException ee) {
      software = null;
    } catch (ClassCastException cc) {
    	software = null;
    }
  }

  /***********************************************************************************************/
  // Writes into the given buffer instead of an HTTP response.
  CGI_DevSoftDetail (StringBuffer results, Device soft) {
    super(results);
    try {
      // A device of another type fails the cast and leaves software null, so process writes the
      // inline form-error message into the buffer.
      software = (DeviceSoftware)soft;
      deviceRef = software.getStartAddress();
    } catch (ClassCastException cc) {
    	software = null;
    }
  }

  private void placeholder() {};

  /* Encodes text read from device files for display within HTML. */
  private static String htmlText(String text) {
    // Null passes through as null; otherwise each of the five markup characters becomes its
    // entity, so a<b & "c" turns into a&lt;b &amp; &quot;c&quot;.
    if (text == null) return null;
    StringBuilder sb = new StringBuilder(text.length());
    for (int ii = 0; ii < text.length(); ii++) {
      char c = text.charAt(ii);
      switch (c) {
        case '<':  sb.append("&lt;");   break;
        case '>':  sb.append("&gt;");   break;
        case '&':  sb.append("&amp;");  break;
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&#39;");  break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /*******************************************************************************************************
   * Find FAL directories and list data stored in directories.
   *******************************************************************************************************/
  private void writeErrorEntries() {
    /* Construct full path to the device directory */
    String directory = fileStoreRoot + File.separatorChar + software.getLocalDirectoryName();
    FileEntry[] entries = FileEntry.readDirectory(directory);
    // A null listing is shown as no error reports and logged with code 34501.
    if (entries == null) {
      out ("<p>No Error Reports</p>\n");
      LogEntry.add(logCodeBase+501, "No Files in Directory: " + directory);
      return;
    }

    // get all unique dates.
    Vector<String> uniqueDates = new Vector<String>();
    
    for (int ii=0; ii < entries.length; ii++) {
      // Only entries whose name decodes and carries flag bit 2 count, and their names become the
      // row keys.
      if (entries[ii].decodeName() && (entries[ii].getNameFlags() & 2) !=0) {
        // this is a directory.
    	uniqueDates.add(entries[ii].getName());
      }
    }
    int dirCount = uniqueDates.size();
    if (dirCount < 1) {
      out ("<p>No Error Reports</p>\n");
      LogEntry.add(logCodeBase+502, "No Error Reports in Directory: " + directory);
      return;
	}
	String[] sortedDirs = new String[dirCount];
	sortedDirs = uniqueDates.toArray(sortedDirs);
	// Sorting orders the rows by directory name, and each index then addresses the same row in the
	// four parallel arrays below.
	Arrays.sort (sortedDirs);
	String dateTime[] = new String[dirCount];
	String failureCode[] = new String[dirCount];
	String message[] = new String[dirCount];
	String comment[] = new String[dirCount];
	for (int ii = 0; ii < sortedDirs.length; ii++) {
		dateTime[ii] = sortedDirs[ii];
		// Each row starts with its directory name as the time and a <br> placeholder in the other
		// cells, so the row still renders when its data can't be read.
		failureCode[ii] = "<br>";
		message[ii]     = "<br>";
		comment[ii]     = "<br>";
		String errorDir = directory+File.separatorChar+sortedDirs[ii];
	    FileEntry[] errorFiles = FileEntry.readDirectory(errorDir);
	    if (errorFiles == null) {
	        comment[ii]  = "No Data";
	        continue;
	    }
	    // Every FAL XML file is read and nothing breaks the loop. When several are present, the
	    // last one with FaultInfo supplies the row, while a later unreadable file overwrites only
	    // the comment.
	    for (int jj = 0; jj < errorFiles.length; jj++) {
	        if (!errorFiles[jj].decodeName() || (errorFiles[jj].getNameFlags() & 1) ==0) continue;
	        if (!errorFiles[jj].getType().equals("FAL")) continue;
	        if (!errorFiles[jj].getExtension().equals("XML")) continue;

	        /* Open the XML File */
	        String prdName = errorDir+File.separatorChar+errorFiles[jj].getName();
	        XmlFile xml = new XmlFile(prdName);
	        if (!xml.isSuccesful()) {
	            comment[ii] = "Could Not Read XML Data";
	            continue;
	        }

	        /* Extract required data */
	        XmlElement top       = xml.getTopLevel();
	        // Null-safe chain: a missing top element, EnvironmentInfo or FaultInfo all end in the
	        // No Fault Info case.
	        XmlElement env       = (top == null ? null : top.getSubFirst("EnvironmentInfo"));
	        XmlElement info      = (env == null ? null : env.getSubFirst("FaultInfo"));

	        if (info == null) {
	            comment[ii] = "No Fault Info";
	            continue;
	        }
	        // These attribute values replace the row's defaults, including the directory name
	        // shown as the time.
	        dateTime[ii] = htmlText(info.getAttr("Time"));
	        failureCode[ii] = htmlText(info.getAttr("Code"));
	        message[ii] = htmlText(info.getAttr("Message"));
	        comment[ii] = htmlText(info.getAttr("Comment"));
	        
	    }
	}

	/* Draw Error Entry Table Headings */
	tableStart ("List of Error Entries", new String[] {"Date & Time", "Failure Code", "Message","Comment" } );

	/* Write each error entry */
	for (int ii=0;ii<dirCount;ii++) {
		out ("<tr> <td>" + cellNotEmpty(dateTime[ii]));
		out ("</td><td>" + cellNotEmpty(failureCode[ii]));
		out ("</td><td>" + cellNotEmpty(message[ii]));
		out ("</td><td>"+ cellNotEmpty(comment[ii]));
		out ("</td></tr>\n");
	}
	out ("</table></p>\n");
  }

  void process ( ) {
    /* Validate deviceRef */
    if (software == null) {
      // Each output target is handled separately: the error form goes out when an HTTP service
      // exists, and the inline message goes out when writing to a buffer.
      if (parent != null) parent.responseForm ("formError");
      if (buffer != null) out ("<p><b>Form Error:</b> No Device</b></p>\n");
      return;
    }

    // Resolved before either writer runs, since both prefix their paths with it.
    if (fileStoreRoot == null) fileStoreRoot = Config.getPString ("FileStore", "FileStore");

    // The call order fixes the page layout: header, system tables, error list, then the test-email
    // control for this device reference.
    header ("Software Component Detail Display");
    writeSystemInfo ( );
    writeErrorEntries();
    
    emailTestButton (deviceRef);
  }

  private void writeSystemInfo ( ) {
    /* Construct full path to the PRD directory */
    String directory = fileStoreRoot + File.separatorChar + software.getLocalDirectoryName() + File.separatorChar + "PRD";
    FileEntry[] entries = FileEntry.readDirectory(directory);
    if (entries == null) {
      out ("<p>No System Environmental Data</p>\n");
      LogEntry.add(logCodeBase+503, "Not PRD directory: " + directory);
      return;
    }

    // latest stays -1 until a match. The loop condition stops at the first entry that is a flagged
    // PRD XML file dated after the epoch, so listing order decides which file is shown.
    int latest = -1;
    Date latestTime = new Date(0);

    /* find the first PRD XML file dated after the epoch. */
    for (int ii = 0; ii < entries.length && latest < 0; ii++) {
      if (!entries[ii].decodeName() || (entries[ii].getNameFlags() & 1) ==0) continue;
      if (!entries[ii].getType().equals("PRD")) continue;
      if (!entries[ii].getExtension().equals("XML")) continue;
      if (!entries[ii].getDate().after(latestTime)) continue;

      /* Update latest */
      latest = ii;
    }

    /* If no prd files found return */
    if (latest < 0) {
      out ("<p>No System Environmental Data</p>\n");
      LogEntry.add(logCodeBase+504, "Not PRD File in directory: "+directory);
      return;
    }

    /* Open the XML File */
    String prdName = directory+File.separatorChar+entries[latest].getName();
    xmlFile = new XmlFile( prdName);
    if (!xmlFile.isSuccesful()) {
      out ("<p>No System Environmental Data</p>\n");
      LogEntry.add(logCodeBase+505, "File format not valid: " + prdName);
      return;
    }

    /* Extract required data */
    XmlElement root       = xmlFile.getTopLevel();
    // Any other root tag stops here after the message, before any table is opened.
    if  (!root.tagName.equals("HiCommandRemoteSupportAssistant")) {
    	out ("<p>File did not contain a HiCommandRemoteSupportAssistant document.</p>\n");
    	return;
    }
    XmlElement envFile       = root.getSubFirst("FileInfo");
    XmlElement envLicenses   = root.getSubFirst("LicenseInfo");
    String timeStamp = "(unknown)";
    String hiCommand = "(unknown)";
	
    // Without FileInfo, both the timestamp and the address cells keep the (unknown) text.
    if (envFile != null) {
    	timeStamp = htmlText(envFile.getAttr("Time"));
    	hiCommand = htmlText(envFile.getAttr("Address"));
    }
    out ("<p><table border><caption><strong>System</strong></caption>");
    out ("<tr><th>Field Name</th><th>Value</th></tr>");
    out ("<tr><th>Software:</th> <td>HiCommand Remote Support Assistant (HiRSA)</td></tr>\n");
    out ("<tr><th>Version:</th> <td>"+htmlText(root.getAttr("APIVersion")) + "</td></tr>\n");
    out ("<tr><th>Timestamp:</th> <td>" + timeStamp + "</td></tr>\n");
    out ("<tr><th>Address:</th> <td>" + hiCommand + "</td></tr>\n");
    out ("</table></p>\n");

    // Get Manager Info.
    XmlElement envManager = null;
    // LicenseInfo and ManagerInfo are both optional, and a missing one produces the No Manager
    // Info text.
    if(envLicenses != null) envManager  = envLicenses.getSubFirst("ManagerInfo");
    
    if (envManager == null) {
      out ("<p>No Manager Info.</p>");
    } else {
    	/* Open Table for PRD File */
      out ("<p><table border><caption><strong>Manager</strong></caption>");
      out ("<tr><th rowSpan=\"2\">" + htmlText(envManager.getAttr("ComponentName" ))+ "</th>" +
            " <th>Version</th>" +
            " <th>OS</th>" +
            " <th>Address</th></tr>\n");
      out ("<tr><td>" + htmlText(envManager.getAttr("Version" )));
      out ("</td><td>" + htmlText(envManager.getAttr("OS" )));
      out ("</td><td>" + htmlText(envManager.getAttr("Address" )));
      out ("</td></tr>\n");

      XmlElement[] subSystems = envManager.getSubAll("SubSystemInfo");
      int samples = subSystems.length;
      // A trailing SubSystemInfo lacking Size is left out. For example, three elements whose last
      // has no Size give samples 2 and a rowSpan of 3: the header row plus two data rows.
      if (samples > 0&& subSystems[samples-1].getAttr("Size") == null) {
    	  samples--;
      }
      out ("<tr><th rowSpan=\"" + (samples+ 1) + "\">SubSystem</th>" +
    		  " <th>Type</th>" +
    		  " <th>Serial</th>" +
    		  " <th>Size</th></tr>\n");
      for (int ii = 0; ii < samples; ii++) {
    	  XmlElement sysInfo = subSystems[ii];
    	  out ("<tr> <td>" + htmlText(sysInfo.getAttr("Type" )));
    	  out ("</td><td>" + htmlText(sysInfo.getAttr("Serial" )));
    	  out ("</td><td>" + htmlText(sysInfo.getAttr("Size" )));
    	  out ("</td></tr>\n");
      }
    }
  
    /* and close the table */
    out ("</table></p>\n");
  }
}
