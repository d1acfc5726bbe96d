/*
 * Queues report files for delivery to a remote repository and runs one on-demand daemon thread
 * that delivers them through a list of transport agents. The thread makes up to retryCount passes:
 * on each pass it tries every enabled agent in list order until one agent's sendFiles returns
 * true, and it sleeps retryTime seconds between failed passes. Agents can bundle the current
 * reports into one zip with compressFiles, which patches each report's transfer-type marker to
 * match the agent. Every step is recorded in an XML-like history log that deleteLogEntries prunes
 * by age. Nearly all state is static and shared, and lock serialises log writes and thread start
 * and stop.
 */
package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 *
 * <p><b>CallHomeAgent</b> is the base class for the agents that communicate with the remote repository.</p>
 *<p>The call-home thread runs an object of this class, which manages which report files
 * are sent when. If there are multiple transport agents configured, the thread uses
 * the first enabled one that succeeds.
 */
class CallHomeAgent implements Restartable {
 /**
  * Class id, used as the base for the log entry codes of this class.
  */
protected static int cId = 2000;

/**
 * A collection of objects - each being the properties for a different route to the
 * remote call-home server.
 */
protected static Vector agents = new Vector (3,3);

/**
 * Path of the directory where files are temporarily stored.
 */
public static String  directoryName;
/**
 * Path of the call-home history log; initialise builds it from directoryName, so directoryName
 * must be set first.
 */
public static String  logFileName;
/**
 * Server Code.
 */
public static String    siteId;
/**
 * Name of the zip inside directoryName; compressFiles deletes and recreates it on every call.
 */
public static String  zipFileName;
/**
 * Seconds slept between failed passes; initialise defaults it to 180 and run rereads it on each
 * pass.
 */
protected static int       retryTime = 60;
/**
 * Number of passes run makes over the agent list before giving up; initialise defaults it to 10.
 */
protected static int      retryCount = 1;
/**
 * Epoch milliseconds until which run waits, polling once a second, before each pass; 0 means no
 * hold.
 */
protected static long holdTimeStamp  = 0L;
/**
 * Nesting depth of startHold calls; the hold is cleared only when stopHold brings this below 1.
 */
protected static int       holdCount = 0;

/**
 * A variable for holding a message describing what the call-home monitor Thread
 * is currently doing. Accessible by an external utility.
 */
protected static String myStatus = "Idle";
/**
 * Time myStatus last changed, set by setStatus and shown by getStatus.
 */
protected static Date statusDate = new Date();

/**
 * Updated to the current time for each still-current report that compressFiles examines, even one
 * later skipped as too big.
 */
protected static Date         zipFileCreated = new Date(0);
/**
 * Reports written into the most recent zip, rebuilt from empty by each compressFiles call.
 */
protected static List               zipList  = null;
/**
 * 'P' unless at least one zipped report is an incident report, in which case the whole call
 * becomes 'I'.
 */
protected static char              callType  = 'P';
/**
 * True while the agent thread should run; startActivity checks it to avoid a second thread, and
 * run's loops stop once it is false.
 */
protected static boolean      threadAllowed  = false;

/**
 * Guards the history log file and the start and stop checks on threadAllowed.
 */
public static Object        lock             = new Object();

/**
 * The most recently started agent thread; checkForRestart and stopActivity interrupt it.
 */
private static Thread      agentThread       = null;
/**
 * Time the last agent was tried; checkForRestart treats more than five hours without change as a
 * stalled thread.
 */
private static Date         lastActivity     = null;

private String                     label;
/**
 * run tries only agents whose flag is true; checkConfig sets it from the form checkbox.
 */
protected boolean               enabled     = false;
protected long           maxZipFileSize     = 0L;

/**
 *  Adds an agent to the list of transport agents.
 */
static void addAgent(CallHomeAgent cha) {
  agents.addElement(cha);
}

/**
 *  Called when a new ReportFile has been queued for sending,
 *  so that the Transport Agent Thread can call home.
 */
static boolean addFile(String fileName) {
  // A blank or whitespace-only name comes from initialise and only triggers a check for files left
  // from earlier runs.
  if (fileName.trim().length() < 1)
    LogEntry.add(cId+124,"Starting Transport Agent: Check for old files");
  else LogEntry.add(cId+117,"Add File: " + fileName);

   // Make sure there is a Transport Agent Thread alive.
  startActivity();

  // Always true; the thread is started or already running by this point.
  return true;
}

/**
 * Appends one ACTION block to the history log, holding lock so that deleteLogEntries cannot
 * rewrite the file halfway through an entry.
 */
void addLogEntry(String code, String text, ReportFile rf) {
  Date date = new Date ();
  boolean     create = false;
  PrintWriter writer = null;

  LogEntry.add(cId+121,"CallHome LogEntry: [" + code + "] " + text);
   synchronized (lock) {
     try {
        File f = new File (logFileName);

        // A missing file, or one under 20 bytes, counts as new, so the explanatory header is
        // written before the first entry.
        if (!f.exists() || f.length() < 20) create = true;
        writer = new PrintWriter(new FileWriter(logFileName, true));

        // Put an XML comment at the start of the file ...
        if (create) {
          writer.println("<!-- To make this file into an XML document, add :-");
          writer.println("  <?xml version=\"1.0\" standalone=\"yes\"?>");
          writer.println("  <CallHomeActivity>");
          writer.println("to the start of the document, and :-");
          writer.println("  </CallHomeActivity>");
          writer.println("to the end of the file -->");
          writer.println("  ");
        }

        // The timestamp attribute holds epoch milliseconds and is the last quoted value on the
        // line; deleteLogEntries depends on both facts to parse it back.
        writer.println("<ACTION date=\"" + Util.date2String(date, Util.dateFormat)
                                + "\" time=\"" + Util.date2String(date, Util.timeFormat)
                                + "\" timestamp=\"" + date.getTime() + "\">");
        writer.println("<AgentType>"  + getType() +"</AgentType>");
        writer.println("<AgentDest>"  + getDestination() +"</AgentDest>");
        writer.println("<Code>"  + code +"</Code>");
        writer.println("<Text>"  + text +"</Text>");
        writer.println("<CallType> </CallType>");
        // rf is null for entries not tied to a report, such as the pruning summary.
        if (rf != null) {
          writer.print("<Detail name="  + rf.field(8));
          writer.print(" siteid=" + rf.field(3));
          writer.println(">" + rf.field(1) + " " + rf.field(2) + "</Detail>");
          writer.println("<Name>" + rf.field(5) + "</Name>");
          writer.println("<Location>" + rf.field(6).trim() + "</Location>");
          writer.println("<ReportType>" + rf.field(7)
                                        + (rf.getReportType() == 'P'? " Periodic" : " Incident") + "</ReportType>");
        }
        writer.println("</ACTION>");
        writer.println(" ");
     }
    catch (InterruptedIOException e) { throw new MonitorThreadTerminateException(true); }
    catch (IOException e) { LogEntry.add(cId+522,"FAILED TO WRITE CALL-HOME HISTORY ENTRY: " + e); }
    finally {
      if (writer != null) writer.close();
    }
  }
}

/**
 * Applies the form fields written by getDetailConfig; altered is true if the enabled flag changed
 * or the agent was deleted.
 */
DtaConfigReturn checkConfig(HTTPService httpObj) {
  boolean         altered = false;
  boolean      newenabled = false;
  String                s = null;  // temporary string

    // First, see if its being enabled or disabled ...
  s = httpObj.getParam("cfg_chaenabled");
  // An unchecked checkbox sends no parameter, so a missing value disables the agent; any value
  // other than "on" also leaves it disabled.
  if (s == null)                                            newenabled = false;
  else { if (s.equalsIgnoreCase("on"))                      newenabled = true; }

  if (newenabled != this.enabled) {
    enabled = newenabled;
    altered = true;
  }

    // If its being deleted, next ...
  s = httpObj.getParam("cfg_chadelete");
  // Deletion removes this agent from the shared list; run works on a clone, so a pass that is
  // already running is not disturbed.
  if ((s != null) && (s.equalsIgnoreCase("delete"))) {
    agents.removeElement(this);
    altered = true;
  }

  return new DtaConfigReturn(altered);
}

/**
 * Returns whether the enumeration has more agents.
 */
static boolean checkForEnd(Enumeration list) {
  return list.hasMoreElements();
}

/**
 * Returns false if the thread is not meant to run. Otherwise it interrupts a thread idle longer
 * than 1000*60*60*5 = 18,000,000 ms and reports true once the thread is dead, so the caller can
 * restart it.
 */
public boolean checkForRestart() {
 if (! threadAllowed) return false;
 if (lastActivity != null && (new Date().getTime() - lastActivity.getTime()) > (1000 * 60 * 60 * 5)) {
    LogEntry.add(cId+604,"KILLING CALL HOME THREAD !");
    agentThread.interrupt();
 }
 return (! agentThread.isAlive());
}

/**
 * Zips the still-current reports, in getOrderedList order, into directoryName/zipFileName until
 * the size limit is reached. It returns false after a zip or I/O error; an interruption ends the
 * thread.
 */
protected boolean compressFiles() {
  ZipOutputStream   zos = null;
  ZipEntry          entry     = null;
  String            entryName = null, lastName  = null;
  boolean               rc  = true;
  long            xferSize  = 0L;
  long          lastLength  = 0L;
  long     zipLimitDefault  = 15;
  long        zipLimitConfig;
  long               tzSize;
  String        limitString = Config.getPString("ZipSizeLimit", "15t");
  NumberFormat nf    = NumberFormat.getNumberInstance();

  // NumberFormat.parse reads the leading number and stops at the unit letter, so "15t" gives 15.
  // On a parse failure the value falls back to 15, but the last letter still selects the unit.
  try { zipLimitConfig = nf.parse(limitString).longValue(); }
    catch (ParseException e) {
    zipLimitConfig = zipLimitDefault;
    LogEntry.add(cId+616,"ZipSizeLimit Value '"+limitString+"' Not Readable: " + e);
  }
  // The last character gives the unit: K = kilobytes, S and T scale with the agent speed, otherwise megabytes.
  switch (limitString.toUpperCase().charAt((limitString.length()-1))) {
    case 'K':
      // For example, "15K" gives 15 × 1024 = 15,360 bytes.
      tzSize = (zipLimitConfig * 1024);
    break;
    case 'M':
          default:
                 tzSize = (zipLimitConfig * 1024 * 1024);
                 break;
    case 'S':
          // For example, "15S" with the base getSpeed of 10,485,760 gives 15 × 1,048,576 =
          // 15,728,640 bytes.
          tzSize         = (zipLimitConfig * (getSpeed()/10));
    break;
    case 'T':
      // For example, "15T" with the base getSpeed gives 15 × 62,914,560 = 943,718,400 bytes.
      tzSize         = (zipLimitConfig * (getSpeed() * 6));
  }

  if (Config.debug(2))
    LogEntry.add(cId+432,"Compressing files, Max Size("+ limitString +")="+ tzSize);
  try {
    // zipList and callType are reset before any report is read, so both describe only this zip,
    // even when it fails.
    zipList           = new LinkedList();

    callType = 'P';

    final ReportFile[] listArray = ReportFile.getOrderedList();
    for (int i = 0; i < listArray.length ; i++) {
      ReportFile rf =listArray[i];
      if (rf.isStillCurrent()) {
        zipFileCreated = new Date();

        // Create the zip file, if not already done so.
        if (zos == null) {
          File f = new File(directoryName + File.separatorChar + zipFileName);
          // Removing the old zip ensures the new file holds only this call's reports.
          if (f.exists()) f.delete();
          zos = new ZipOutputStream(new FileOutputStream(f));
        }

        // Calculate how much data will be added to the zip file.
        long rfSize = (new File(rf.field(9))).length();
        LogEntry.add(cId+400,"Adding "+ rf +" ("+ rfSize 
           + ") to: " + xferSize);
        // xferSize grows only when an entry is closed, by that entry's compressed size, so the
        // bytes of the entry still open are not counted. A report that would pass the limit is
        // skipped, but later smaller reports may still fit.
        if (xferSize + rfSize > tzSize) {
          LogEntry.add(cId+115,"Report " + rf +" ("+ rfSize + ")" + " too big: " + xferSize);
        } else { // Report file is small enough ...
          String  str = rf.field(8);

          // Reports with the same name share one zip entry; a new entry starts only when the name
          // changes.
          if (!str.equals(lastName)) {
            // Finish-off the last file entry.
            if (entry != null) {
              // The sizes must be recorded before closeEntry. The compressed size is known only
              // after the entry is closed, so it is added to xferSize afterwards.
              entry.setSize(lastLength);
              zos.closeEntry();
              xferSize += entry.getCompressedSize();
            }

            lastName = str;
            // A name whose first dot comes after position 8 is kept as it is; any other name gets
            // ".siteId" appended, so "abc" becomes "abc." plus the site id.
            if (str.indexOf('.') > 8) { // Name already carries a suffix.
              entryName = str;
            } else {
                entryName = str + "." + siteId;
            }
            entry = new ZipEntry(entryName);
            entry.setTime(rf.getFileTime());
            zos.putNextEntry(entry);
          }

          /* Compress the report into the zip file.
            If the current report file has the SAME name as the previous
            file that was compressed, write the files serially into the
            same zip entry(!). Otherwise a new entry has been started
            within the open zip file.
          */
          if (Config.debug(2))
            LogEntry.add(cId+402,"Compressing File "+ rf.toString() +" -> "+ entryName);
          // Writes the report bytes into the open entry, with the transfer-type marker patched,
          // and keeps the byte count for setSize.
          lastLength = writeReportEntry(rf, zos);

          zipList.add(rf);
          // One incident report makes the whole call an incident call.
          if (rf.getReportType() == ReportFile.INCIDENT) callType = 'I';
        }
      }
    }
    // Closing finishes the last entry and writes the zip's central directory.
    if (zos != null) zos.close();
    zos = null;
  }
  catch (ZipException ze) {
    rc = false;
    LogEntry.add(cId+604,"ZIP EXCEPTION - " + ze);
  } catch (InterruptedIOException e) { throw new MonitorThreadTerminateException(true); }
  catch (IOException ioe) {
    rc = false;
    LogEntry.add(cId+605,"IOException - " + ioe);
  }
  // After a failure the stream is closed quietly; the error has already been logged and rc stays
  // false.
  if (rc == false) {
    try {
      if (zos != null) zos.close();
    }
    catch (IOException e) {} // Kill error quietly. Problem already reported.
    rc = false;
  }
  return rc;
}

/**
 * Copies the report file into zos in chunks and returns the total bytes read. The marker at
 * getXferTypeOffset is rewritten for this agent's type in the buffer only, so the file on disk
 * keeps its original bytes.
 */
private long writeReportEntry(final ReportFile rf, final ZipOutputStream zos) throws IOException {
  final File                    f = new File(rf.field(9));
  final InputStream            is = new BufferedInputStream (new FileInputStream(f));
  byte[]                     buf = new byte[1000];
  final int               xferPos = rf.getXferTypeOffset();
  final String      expectedValue = "<XferType>FTP   </XferType>";
  // Extra room given to the buffer so that the XferType data is read in one piece.
  final int     xferLength= 200;
  long                    len = 0;
  boolean       xferFound = false;

  // No XferType data to patch.
  if (xferPos < 1) xferFound = true;

  while (is.available() > 0) {
    if (! xferFound) {
      // If the next read would end within 200 bytes past the marker, the buffer is enlarged first.
      // For example, with xferPos 950 at position 0, alreadyRead is 1000, which lies between 950
      // and 1150, so the buffer grows to 1200 and the marker arrives in one read.
      final long alreadyRead = len + buf.length;
      if (xferPos < alreadyRead  && alreadyRead < (xferPos + xferLength) )
        buf = new byte[buf.length + xferLength];
    }

    final long startPos = len;
    final int  readLen  = is.read(buf);
    len     += readLen;

    if (xferFound == false && xferPos < len) {
      xferFound = true;
      // iXfer is the marker's position inside the chunk just read.
      int iXfer = (int) (xferPos - startPos);
      if (0 <= iXfer && iXfer <= readLen) {

        if (rf.isBinary()) {
          // Binary reports carry a single 'F' byte, replaced by 'D', 'M' or 'H' for the DialUp,
          // SMTP and HTTPS agent types.
          if (buf[iXfer] == 'F') {
            if (this.getType().equals("DialUp"))      { buf[iXfer] = 'D'; }
              else if (this.getType().equals("SMTP")) { buf[iXfer] = 'M'; }
                else if (this.getType().equals("HTTPS")) { buf[iXfer] = 'H'; }
                  else LogEntry.add(cId+609,"UNKNOWN TYPE! "+ this.getType());
          } else LogEntry.add(cId+638,"INVALID XFER DATA 0x"+Util.fmtHexValue(buf[iXfer],2)+" AT "+xferPos);

        } else { // ASCII format report.
          // The ASCII marker is 27 bytes, and each replacement tag is also 27 bytes, so offsets
          // and the entry length stay unchanged.
          String   actualValue = new String(buf, iXfer, expectedValue.length());
          byte[] replacement;

          if (expectedValue.equals(actualValue)) {
            if (this.getType().equals("DialUp"))      { replacement = "<XferType>DialUp</XferType>".getBytes(); }
              else if (this.getType().equals("SMTP")) { replacement = "<XferType>SMTP  </XferType>".getBytes(); }
                else if (this.getType().equals("HTTPS")) { replacement = "<XferType>HTTPS </XferType>".getBytes(); }
                  else {
                    // An empty replacement leaves the buffer as it was.
                    replacement = new byte[0];
                    LogEntry.add(cId+609,"UNKNOWN TYPE! "+ this.getType());
                  }
            for (int i = 0; i < replacement.length; i++) buf[iXfer+i] = replacement[i];
          } else LogEntry.add(cId+639,"INVALID XFER DATA "+actualValue +" AT "+xferPos);
        }

      } else LogEntry.add(cId+637, "INVALID XFER OFFSET: " +
                                   0 + " > "+ iXfer +" > "+ readLen);
    }

    // Writes the chunk after patching, so the zip receives the rewritten marker.
    zos.write(buf, 0, readLen);
  }
  try { is.close(); } catch (IOException e) {
    LogEntry.add(cId+511,"FILE CLOSURE PROBLEM: [" + rf.field(9)
                         + "] - " + e);
  }
  return len;
}

boolean connect() {
  // The base agent never connects, so its sendFiles returns false as soon as a current report
  // exists.
  return false;
}

/**
 * Rewrites the history log through a ".cpy" work file, keeping only ACTION blocks newer than
 * CallHomeDisplayTime hours (default 24), then puts the work file in place of the log.
 */
static void deleteLogEntries() {
  boolean         write = true;
  Date             date = new Date ();
  String       workName = logFileName + ".cpy",
               nameText = "Delete Log Entries";
  String         temp   = null;
  final String keyString= "timestamp=\"";
  PrintWriter    writer = null;
  BufferedReader reader = null;

  int                      keyStart = 0;
  long                  entryStamp;

  int                     removed = 0;
  boolean             interrupted = false;

  long                displayTime = Config.getPint("CallHomeDisplayTime", 24);

  synchronized (lock) {
    // With 24 hours the cutoff is now minus 86,400,000 ms.
    entryStamp = date.getTime() - (displayTime * 60L*60*1000);
    try {
      File f = new File (logFileName);
      if (!f.exists() || f.length() < 20) return; // Nothing to do.

      writer = new PrintWriter(new FileWriter(workName));
      reader = new BufferedReader(new FileReader(logFileName));

      while ((temp = reader.readLine()) != null) {
        if (temp.startsWith("<ACTION")) {
          // The timestamp is read between keyString and the last quote on the line; an unparsable
          // value becomes 0, so that entry is removed.
          keyStart      = temp.indexOf(keyString) + keyString.length();
          int keyEnd    = temp.lastIndexOf('"');
          long yTime;
          try { yTime = Long.parseLong(temp.substring(keyStart, keyEnd)); }
          catch (NumberFormatException e) { yTime = 0; }

          // write carries over to the following lines, so each block's inner lines and trailing
          // blank line share the decision made on its ACTION line. The header above the first
          // entry is kept because write starts true.
          write = yTime >= entryStamp;
          if (!write) removed++;
        }

        if (write) writer.println(temp);
      }

      writer.close();
      writer = null;
      reader.close();
      reader = null;

      // The old log is deleted first, then the work file is renamed onto its path.
      f.delete();
      (new File(workName)).renameTo(f);
      LogEntry.add(cId+120,"Deleted old entries from Call-Home logFile");
    }
    catch (InterruptedIOException e) {
      // The interrupt flag is restored and the thread is ended only after lock has been released.
      Thread.currentThread().interrupt();
      interrupted = true;
    }
    catch (IOException e) { LogEntry.add(cId+619,
          "FAILED TO MAINTAIN CALL-HOME LOGFILE:-"+e); }

    try {
      if (writer != null) writer.close();
      if (reader != null) reader.close();
    }
    catch (InterruptedIOException exc) {
      Thread.currentThread().interrupt();
      interrupted = true;
    }
    catch (IOException ioe) {} // Kill quietly.

    // The summary is appended through a fresh base agent, so its AgentType and AgentDest read
    // "base".
    if (removed > 0)
      (new CallHomeAgent()).addLogEntry(nameText, String.valueOf(removed)
         + " Entries older than " + displayTime + " hours removed", null);
  } // End of synchronized block.
  if (interrupted) throw new MonitorThreadTerminateException(false);
}

void disConnect() {

}

/**
 * Returns the Agent object at the given 1-based index, or null if there is none.
 */
static CallHomeAgent getAgent(int detailIndex) {
  // Callers pass a 1-based index, as produced by getDetailIndex.
  detailIndex--;
  if (detailIndex < 0 || detailIndex >= agents.size()) return null;
  return (CallHomeAgent) agents.elementAt(detailIndex);
}

static int getAgentCount() {
  return agents.size();
}

static Enumeration getAgentsEnumerator() {
  return agents.elements();
}

String getDestination() { return "base"; }

void getDetailConfig(StringBuffer sb) {
  // Produces the fields that checkConfig reads back: cfg_chaenabled as a checkbox and
  // cfg_chadelete as a text box. It then closes the table.
  sb.append("<tr> <th>Enabled ?</th>");
  sb.append("<td><input type=\"checkbox\" name=\"cfg_chaenabled\"");
  if (enabled) sb.append(" checked ");
  sb.append("></input></td></tr>\n");

  sb.append("<tr> <th>Delete ?</th>");
  sb.append("<td><input type=\"input\" name=\"cfg_chadelete\" value=\"\"");
  sb.append(" size=\"6\" maxlength=\"6\"></input></td></tr>\n");
  sb.append("</table></p>\n");
  sb.append("<p>Type 'delete' in the Delete ? box and click Submit to delete the above Transport Agent.</p>");
}

static int getDetailIndex(String destination) {
  // Expects "index name" and returns the index only when the agent at that position has that
  // destination with spaces removed. Every other case returns 1, which shows the first agent.
  if (destination == null) return 1;

  StringTokenizer st = new StringTokenizer(destination);
  if (st.countTokens() != 2) return 1; // Value is INVALID. Show first agent details.

  try {
    int detailIndex = Integer.parseInt(st.nextToken());
    // An index of 0 passes this test, but elementAt(-1) then throws, and the catch below returns
    // 1.
    if (detailIndex < 0 || detailIndex > agents.size()) return 1; // No such Call Home agent.
      final CallHomeAgent cha = (CallHomeAgent)(agents.elementAt(detailIndex-1));
          // If Agent name has changed ... just show the first agent.
          if (!Util.noSpaces(cha.getDestination()).equals(st.nextToken())) {
            return 1;
          }

    return detailIndex; // Call Home agent found.
  }
  catch (Exception e) {
    final String classNameString = e.getClass().getName();
    // Interrupts are matched by class name so that they end the thread, while any other exception
    // shows the first agent.
    if ("java.io.InterruptedIOException".equals(classNameString) ||
        "java.lang.InterruptedException".equals(classNameString))
          throw new MonitorThreadTerminateException (true);
    LogEntry.add(cId+813, "EXCEPTION IN CallHomeAgent.getDetailIndex("
                  +destination+") - "+e);
    return 1;
  }
}

protected void getDetailConfigSecurity(StringBuffer sb, String values[], String current) {
  // Appends one option per value and marks selected the value that equals current, ignoring case.
  // It then closes a select element, which the caller must already have opened; current must not
  // be null.
  for (int i = 0 ; i < values.length ; i++) {
    sb.append("<option value=\"");
        sb.append(values[i]);
        if (current.equalsIgnoreCase(values[i])) sb.append("\" selected>");
        else                                     sb.append("\">");
        sb.append(values[i]);
  }
  sb.append("</select></td></tr>\n");
}

String getEnabled() { return enabled ? "yes" : "no"; }

static CallHomeAgent getNextAgent(Enumeration e) {
  return (CallHomeAgent) e.nextElement();
}

static String getStatus() {
  return (myStatus + " (since " + Util.date2String(statusDate, Util.displayTimestamp) + ").");
}

String getTarget() { return "base"; }

String getType() { return "base"; }

long getSpeed() {
  // 10,485,760, which scales the 'S' and 'T' zip limits in compressFiles.
  return (1024 * 1024 * 10);
}

static void initialise() {
  // Reads the settings with their defaults, then calls addFile("") so that a thread starts and
  // sends any reports left from before.
  directoryName = Config.getPString("FTPdirectory", "ftpDir");
  zipFileName   = Config.getPString("ZipFileName",   "dfmon.zip");
  siteId        = Config.getPString("SiteId",              "NOT_SET");
  retryTime     = Config.getPint("CallHomeRetry",    60 * 3);
  retryCount    = Config.getPint("CallHomeCount",     10);
  logFileName   = directoryName + File.separatorChar +
                  Config.getPString("CallHomeLogFile", "logFile");
  ReportFile.initialise();
  addFile("");
}

static boolean isRunning() { return threadAllowed;}

public void run() {
  // True when the last pass delivered everything; it decides the retry sleep, the cleanup and the
  // failure email.
  boolean    allSent  = true;

  try {
    lastActivity     = new Date();
    threadAllowed    = true;
    HitDFmon.INSTANCE.registerDaemonThread(this);
    LogEntry.add(cId+105,  "Starting");
    setStatus   ("Starting");
    // With nothing queued, allSent starts true and the retry loop never runs.
    allSent = (ReportFile.getReportCount() == 0);
    for (int retry = 0 ; !allSent && threadAllowed && retry < retryCount && (ReportFile.getReportCount() > 0) ; retry++) {
      // Settings are reread on each pass, so configuration changes apply without restarting the
      // thread.
      retryTime    = Config.getPint("CallHomeRetry", retryTime);
      retryCount   = Config.getPint("CallHomeCount", retryCount);
      siteId       = Config.getPString("SiteId",     siteId);
        for (; holdTimeStamp > 0;) { // TimeStamp (Global variable) ...
          if (((new Date()).getTime()) >= holdTimeStamp) {
             holdTimeStamp = 0;
             LogEntry.add(cId+210,"Hold Expired !");
          } else
            try { Thread.sleep(1000); }
            catch (InterruptedException intE) {
              holdTimeStamp = 0;
              LogEntry.add(cId+210,"Hold Interrupted");
            }
        }

      // A clone is enumerated so that agents added or deleted during the pass do not affect this
      // enumeration.
      Vector callHomeClone = (Vector) agents.clone();
      Enumeration agentList = callHomeClone.elements();

      // An empty agent list counts as a failed pass.
      if (!agentList.hasMoreElements()) allSent = false;
      while (agentList.hasMoreElements() && !allSent) {
        CallHomeAgent agent = (CallHomeAgent) agentList.nextElement();
        if (agent.enabled) {
          LogEntry.add(cId+114,"Using Agent:"+agent.getDestination());
          setStatus("Using Agent: "+agent.getDestination());

          final ReportFile[] orderedListArray = ReportFile.getOrderedList();
          for (int index = 0;index < orderedListArray.length;++index) {
            // Reports whose name starts with "htdf_cfg" are adjusted for the chosen agent before
            // sending.
            if (orderedListArray[index].field(8).startsWith("htdf_cfg")) {
              HitDFmon.INSTANCE.modifyReport(orderedListArray[index],agent);
            }
          }

          allSent = agent.sendFiles();
        }
        // Refreshed after each agent, enabled or not, so checkForRestart sees progress.
        lastActivity = new Date();
      }

      try {
        // No sleep after the final attempt; with retryCount 10, the thread sleeps only after
        // attempts 1 to 9.
        if (allSent == false && retry+1 < retryCount) {
          setStatus("Sleeping for "+retryTime+" seconds, before attempt " + (retry+2) + " of "+ retryCount);
          Thread.sleep(retryTime*1000);
        }
      } catch (InterruptedException intE) {
         LogEntry.add(cId+507, "INTERRUPTED: "+intE);
         threadAllowed = false;
      }

      // Reports queued during a successful pass restart the cycle after 30 seconds; retry is set
      // to 0 here, so the loop's increment resumes it at 1.
      if (allSent && (ReportFile.getReportCount() > 0)) {
        allSent = false;
        retry   = 0;
        LogEntry.add(cId+101, "Restarting with new files");
        try { Thread.sleep(30000); }
        catch (InterruptedException intE) {
           LogEntry.add(cId+507, "INTERRUPTED: "+intE);
           threadAllowed = false;
        }
      }
    }

    // After a failure, old reports are cleaned up unless the thread was interrupted, and the user
    // is emailed.
    if (allSent == false && !Thread.currentThread().isInterrupted()) ReportFile.deleteOldFiles();
    if (allSent == false) (new EmailUser(1)).report(); //Send an email

    synchronized (lock) {
      // The flag is cleared under lock so that startActivity can start a new thread immediately
      // afterwards.
      lastActivity  = null;
      threadAllowed = false;
      HitDFmon.INSTANCE.deregister(this);
    }
    LogEntry.add(cId+106, "Ending");
    setStatus("Idle");
  } catch (MonitorThreadTerminateException e) { LogEntry.add(cId+106,  "Ending (Interrupted)");
    }
  catch (RuntimeException rte) { new RecordStackAndExit(rte); }
}

boolean sendFile (ReportFile rf) { return false; }

/**
 * Repeats over ReportFile.getList until no reports remain. It connects once on the first current
 * report and deletes each report after it is sent; on any failure it disconnects and returns
 * false.
 */
boolean sendFiles() {


boolean connected = false;

  while (ReportFile.getReportCount() > 0) {
    ReportFile[] list     = ReportFile.getList();
    int             i     = 0;

    for (; i < list.length ; i++) {
      ReportFile    rf    = list[i];

      if (rf.isStillCurrent()) {
        String str = "Sending File " + rf.field(9);
        LogEntry.add(cId+112,str);
        setStatus(str);

        // Connect, if not already connected.
        if (!connected) {
          connected = connect();
          if (!connected) return false;
        }

        if (!sendFile(rf)) {
          disConnect();
          return false;
        }
        rf.delete();
      }
    }
  }
  if (connected) disConnect();
  return true;
}

static void setStatus(String status) {
  CallHomeAgent.myStatus = status;
  CallHomeAgent.statusDate = new Date();
}

/**
 * Start the Transport Agent Thread
 */
public boolean start() {
  try {
    // The flag is set before the thread starts so that a concurrent startActivity sees it. The
    // thread is a daemon, so it does not keep the JVM alive.
    threadAllowed = true;
    agentThread   = new Thread(this, "CHA");
    agentThread.setDaemon(true);
    agentThread.start();
    LogEntry.add(cId+102,  "Created Call-Home Agent Thread [CHA]");
  } catch (IllegalThreadStateException e) {
    LogEntry.add(cId+603, "FAILED TO START CALL-HOME AGENT THREAD " + e);
  }
  return threadAllowed;
}

static void startActivity() {
  // Holding lock makes the check and the start atomic, so at most one thread is started here.
  synchronized (lock) {
    if (threadAllowed) return;
    CallHomeAgent agent = new CallHomeAgent();
    agent.start();
  }
}

static void startHold() {
  // Only the first call sets the hold, one minute ahead; nested calls just raise the count.
  if (holdCount > 0) holdCount++;
  else               {
      long tStamp = (new Date()).getTime();
      holdTimeStamp = tStamp + (60 * 1000); // (1 minute).

    holdCount = 1;
  }
}

static void stopActivity() {
  // Clearing the flag stops run's loops, and the interrupt wakes any sleep in progress.
  synchronized (lock) {
    if (!threadAllowed) return;
    threadAllowed = false;
    agentThread.interrupt();
    LogEntry.add(cId+223,"Call Home Activity Stop Requested");
  }
}

static void stopHold() {
  // The hold is released when the count drops below 1, and the count is clamped at 0 so that extra
  // calls do no harm.
  if (--holdCount < 1) {
    holdCount = 0;
    holdTimeStamp = 0;
  }
}

/**
 * The base agent appends no configuration.
 */
void writeConfig(java.util.Vector xml) {
}

static void writeConfigAll(java.util.Vector xml) {
  // Asks each agent in list order to append its own configuration to xml.
  Enumeration list = agents.elements();
  while (list.hasMoreElements()) ((CallHomeAgent) list.nextElement()).writeConfig(xml);
}

}
