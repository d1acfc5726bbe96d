/*
 * Holds the program's configuration as one static, ordered list of named items, each with a
 * default, a value read from the file and a live value. initialise must run first to build the
 * list. read then parses a "name = value" file into it; on its first pass it also sets live
 * values, registers call-home agents for transport hosts and takes the debug mask from DebugFlags.
 * Lookups scan the list by name, ignoring case. writeFile merges flagged items back into the
 * existing file and keeps unknown lines, and ensureExists creates the file with chosen defaults
 * when it is absent. A check id, rebuilt on each read, can be matched once through check_checkId.
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/************************************************************************/
/*
/* This module looks after the configuration data, both the data items
/* and the functions to read them from disk and find the actual value
/* for a given property. It maintains a list of 'ConfigItem' entries
/* which represent possible configuration properties and it can add
/* the default values.
/************************************************************************/

final class Config
{
   /**
    * Each constant is a distinct bit, so masks can be ORed together; debug(mask) is true only when
    * every bit of the mask is set in debugFlags, which read loads from the DebugFlags item and
    * setDebug can overwrite.
    */
   static final int DEBUG_GENERAL        = 0x0001;
   static final int DEBUG_CALLHOME       = 0x0002;
   static final int DEBUG_HTTP           = 0x0004;
   static final int DEBUG_MONITOR        = 0x0008;
   static final int DEBUG_STORE          = 0x0010;
   static final int DEBUG_SMTP           = 0x0020;
   static final int DEBUG_SNMP           = 0x0040;
   static final int DEBUG_SERIALDEVICE   = 0x0080;
   static final int DEBUG_JLFILTERS      = 0x0100;
   static final int DEBUG_SCRIPT         = 0x0200;  // messages turned on and off by script
   static final int DEBUG_DETAIL         = 0x0400;  // For messages too detailed for normal use
   static final int DEBUG_SHOWREPORT     = 0x0800;  // Console only, writes SLarray to console
   static final int DEBUG_SOFTMON        = 0x1000;  // DF400 firmware monitor
/* ------------------------------------------------------------------- */
   private static int debugFlags = 0;
/* ------------------------------------------------------------------- */
   private static String configFileName = null;
   /**
    * Built by read from the read counter and the file time; check_checkId replaces it with the
    * literal "CHECKID" after one successful match, and previousCheckId keeps the replaced value so
    * restoreCheckId can put it back.
    */
   private static String checkId = null;
   private static String previousCheckId = null;
/* ------------------------------------------------- */
   static final int cId = 0;       // constant nominal ID - not used!
   /**
    * Counter mixed into checkId; it starts at 4097 and advances on each read of an existing,
    * changed file, so the counter part of the id differs from one such read to the next.
    */
   private static int readCount = 4096 + 1;
   /**
    * Modification time of the file at the last read; File.lastModified gives 0 for a missing file,
    * and read returns early when an existing file still has this time.
    */
   private static long lastModified = 0;
   /**
    * Set true at the end of the first read; from then on read only stores file values and flags,
    * and no longer sets live values or registers call-home agents.
    */
   private static boolean loaded = false;
/* ------------------------------------------------- */
   private static Date lastChanged = new Date();
/* ------------------------------------------------ */
   private static Vector items;
/* ------------------------------------------------------------------- */
// -- Private Constructor -- (as it has all static methods)
   private Config() {}
/* ------------------------------------------------- */
   static synchronized boolean check_checkId(String form)
   {
   // Check Config ID and reset 'previous' value - only do this once
      if ((debugFlags & DEBUG_GENERAL) != 0) 
         LogEntry.add(408, new StringBuffer(40).append("CheckId - form: ").append(form)
                                               .append(" should be:").append(checkId).toString());
      // A match is accepted once: checkId then becomes "CHECKID", which the second test rejects,
      // until read builds a new id or restoreCheckId brings back the old one; the comparison is
      // exact and case-sensitive.
      if (checkId.equals(form) && !checkId.equals("CHECKID"))
      {
         previousCheckId = checkId;
         checkId = new String("CHECKID");
         return(true);
      }
      else return(false);
   }
/* ------------------------------------------------- */
   static boolean checkForEnd(Enumeration list)
   {  return(list.hasMoreElements()); }
/* ------------------------------------------------- */
   static boolean changedSince(Date since) // true if any ConfigItem has changed since date
   {  return since.before(lastChanged); }
/* ------------------------------------------------- */
   static boolean debug(int mask)
   {  return ((debugFlags & mask) == mask); }
/* ------------------------------------------------- */
   private static void addStringItem(String ItemName, String ItemValue)
   {
      // Flag value 256 is the same bit as 0x100 in writeFile's rewrite loop, so lines for items
      // added this way are not copied from the old file.
      ConfigString item = new ConfigString(ItemName, ItemValue);
      item.setFlags(256, 0);
      items.addElement(item);
   }
/* ------------------------------------------------- */
   private static void addValueItem(String ItemName, int ItemValue)
   {
      // Integer counterpart of addStringItem, setting the same 256 flag.
      ConfigValue item = new ConfigValue(ItemName, ItemValue);
      item.setFlags(256, 0);
      items.addElement(item);
   }
/* ------------------------------------------------- */
   static synchronized void ensureExists()
   {
   // Force setting of default values
      ConfigBase HTTPsIP, CallHomeTime, NetInterface;
      // nextInt(1438) yields 0 to 1437, so adding 1 gives a minute between 1 and 1438; for example
      // a draw of 389 gives "390". The value is drawn on every call but used only when a random
      // time is stored.
      String stringCH = String.valueOf( new Random().nextInt(1438)
                                        + 1 ); // Random call home time between 1 and 1438 minutes
      HTTPsIP = CallHomeTime = NetInterface = null;

      // configFileName is set only by read, so read must run before this method; names match
      // ignoring case, so "defaultIFace" finds the DefaultIFace item, and if any of the three is
      // missing, nothing is changed and no file is written.
      try {
         HTTPsIP = getItem("HTMLservicePort");
         NetInterface = getItem("defaultIFace");
         CallHomeTime = getItem("DailyCall");
      }
      catch (DF_Exception bad)
      {
         LogEntry.add(610, new StringBuffer(30).append("Unable To Check Config Item: ")
                                               .append(bad.getMessage()).toString());
         return;
      }
/* -------- First check to see if file exists - if so check Call-home Time ---- */
      if ((new File(configFileName)).exists()) // If the file exists
      {
         // if the call home time item is flagged then use a random call home time
         if ((CallHomeTime.getFlags() & 1) != 0)
         {
            // An existing file is changed only when bit 1 is set in DailyCall's flags; then the
            // now and file values both get the random minute and writeFile persists it.
            LogEntry.add(111, new StringBuffer(40).append("Adding Random Call Home Time: ")
                                  .append(stringCH).toString());
            CallHomeTime.setNowData(stringCH);
            CallHomeTime.setFileData(stringCH);
   // Force out the configuration data to disk
            writeFile();
         }
         // Returning here means an existing file never receives the interface or port defaults set
         // below.
         return;
      }
// ------------------------------------------------------------------------- */
      LogEntry.add(109, new StringBuffer(60)
   			.append("Creating Default Configuration File: ")
   			.append(configFileName).toString());
   // Find default network interface and save it
      String[] ifaces = Util.getLocalNames(false);
      if (ifaces.length > 0)
      {
         // The first name from Util.getLocalNames(false) becomes the interface; with no names the
         // item keeps its empty default.
         NetInterface.setFileData(ifaces[0]);
         NetInterface.setNowData(ifaces[0]);
      }
// Set other non-normal default values
      CallHomeTime.setNowData(stringCH); // Force random time
      // Now and file values get the same random minute, as in the existing-file branch above.
      CallHomeTime.setFileData(stringCH);
// Next line here to force use of the configured value
      HTTPsIP.setFileData(HTTPsIP.getDefaultValue());
// Force out the configuration data
      writeFile();
   }
/* ------------------------------------------------- */
   static String getCheckId() { return(checkId); }
/* ------------------------------------------------- */
   static String getDefault(String name) throws DF_Exception
   {
      // Linear scan of the whole list with a case-insensitive name test; the first match wins and
      // its default is returned whatever the current value is, while no match raises DF_Exception
      // naming the parameter.
      for (int i = 0; i < items.size(); i++)
      {
         ConfigBase item = (ConfigBase)items.elementAt(i);
         if (name.equalsIgnoreCase(item.getName()))
            return (item.getDefaultValue());
      }
      throw new DF_Exception(new StringBuffer(200)
                                   .append("No Config Parameter matches '")
                                   .append(name).append("'").toString());
   }
/* ------------------------------------------------- */
   public static Enumeration getEnum()
   {
       // Gives a new enumeration over the shared list, in the order initialise added the items.
       return items.elements();
   }
/* ------------------------------------------------- */
   public static ConfigBase getItem(String name) throws DF_Exception
   {
      // Same first-match, case-insensitive scan as getDefault, but returns the item itself so
      // callers can change its values and flags; ensureExists and writeFile rely on the
      // DF_Exception thrown for unknown names.
      for (int i = 0; i < items.size(); i++)
      {
         ConfigBase item = (ConfigBase)items.elementAt(i);
         if (name.equalsIgnoreCase(item.getName()))
            return (item);
      }
      throw new DF_Exception(new StringBuffer(200)
                                   .append("No Config Parameter matches '")
                                   .append(name).append("'").toString());
   }
/* ------------------------------------------------- */
   static Enumeration getItemEnumerator () { return items.elements(); }
/* ------------------------------------------------- */
   static ConfigBase getNextItem(Enumeration cursor)
   {  return (ConfigBase)cursor.nextElement(); }
/* ------------------------------------------------- */
   static int getPint(String cName) throws DF_Exception
   {
      // Returns the live integer of the first matching item, which is cast to ConfigValue, so it
      // suits integer items such as DailyCall or SmtpPort.
      for (int i = 0; i < items.size(); i++)
      {
         ConfigBase item = (ConfigBase)items.elementAt(i);
         if (cName.equalsIgnoreCase(item.getName()))
            return (((ConfigValue)item).getValue());
      }
      throw new DF_Exception(new StringBuffer(200)
                                   .append("No Config Parameter matches '")
                                   .append(cName).append("'").toString());
   }
/* ------------------------------------------------- */
   static int getPint(String cName, int ifError)
   {
      // The fallback is returned only when no name matches, and that case is logged as event 512;
      // for example getPint("NoSuchItem", 5) logs "NoSuchItem not matched - using 5" and returns
      // 5.
      int returnValue = ifError;
      try { returnValue = getPint(cName); }
      catch (DF_Exception e)
      {
         LogEntry.add(512, new StringBuffer(50).append(cName).append(" not matched - using ")
                                               .append(ifError).toString());
      }
      return(returnValue);
   }
/* ------------------------------------------------- */
   static String getPString (String cName) throws DF_Exception
   {
      for (int i = 0; i < items.size(); i++)
      {
         ConfigBase item = (ConfigBase)items.elementAt(i);
         // Flag bit 8 marks a string item whose text is returned; any other match is treated as an
         // integer item and converted, so SmtpPort yields "25" unless the file changed it on the
         // first read.
         if (cName.equalsIgnoreCase(item.getName()))
            if ((item.getFlags() & 8) != 0) // string item
               return (((ConfigString)item).getValue());
            else return(Integer.toString(((ConfigValue)item).getValue()));
      }
      throw new DF_Exception(new StringBuffer(200)
                                   .append("No Config Parameter matches '")
                                   .append(cName).append("'").toString());
   }
/* ------------------------------------------------- */
   static String getPString(String cName, String ifError)
   {
      // Same fallback rule as the integer form: ifError is returned and logged only when no item
      // has the name.
      String returnValue = ifError;
      try { returnValue = getPString(cName); }
      catch (DF_Exception e)
      {
         LogEntry.add(512, new StringBuffer(50).append(cName).append(" not matched - using ")
                                               .append(ifError).toString());
      }
      return(returnValue);
   }
/* ------------------------------------------------- */
   static void initialise ()
   {
// Date formats must be built before StartTime is formatted below
      Util.rebuildDateFormats();
      // The order set here is the order used by lookups, by enumerations and by the new-element
      // section that writeFile appends; the capacity of 200 is trimmed once all items are added.
      items = new Vector(200); // This declares a bunch of new ConfigItems
      items.addElement(new ConfigValue("ActivePortEnd", 50024, 1025, 65535));
      items.addElement(new ConfigValue("ActivePortStart", 50000, 1025, 65535));
      items.addElement(new ConfigString("AutoSimpleTrace", "yes"));
      items.addElement(new ConfigValue("BackupRewrite", 300, 0, 18000)); // Backup rewrite in seconds
      items.addElement(new ConfigString("BrocadeGenericDevice", "MPR"));
      items.addElement(new ConfigString("BrocadeInrangeTest", "no")); // Force use of InRangeFile (not SNMP)
      items.addElement(new ConfigValue("C2NASkeepEvents", 30, 2, 365));
      items.addElement(new ConfigString("C2NASlogzip", "any"));
      items.addElement(new ConfigValue("C2NASlogTime", 600, 30, 3600));
      items.addElement(new ConfigValue("CallHomeCount", 10, 1, 30));
      items.addElement(new ConfigValue("CallHomeDisplayTime", 60, 12, 768)); // In hours
      items.addElement(new ConfigString("CallHomeLogFile", "logFile"));
      items.addElement(new ConfigValue("CallHomeRetry", 180, 30, 3600)); // Call-home retry period
      items.addElement(new ConfigValue("CmdIfacePort", 6690, 0, 65535)); // Command interface, < 1 disables it
      items.addElement(new ConfigValue("CommsFailureDelay", 0, 0, 3600));
// Following are device category recognition lists
      items.addElement(new ConfigString("CiscoRecognise", "MDS 9020"));
      items.addElement(new ConfigString("createSerialNumber", ".^\\w{5,15}\\Z.RSN0000000"));
      // read copies this item's live value into debugFlags at the end of each call, so "DebugFlags
      // = 3" in the file at the first read turns on DEBUG_GENERAL and DEBUG_CALLHOME (0x1 | 0x2).
      items.addElement(new ConfigValue("DebugFlags", 0));
      // ensureExists looks this item up and may replace its value with a random minute.
      items.addElement(new ConfigValue("DailyCall", 390, 1, 1439));
      items.addElement(new ConfigString("DefaultModel", "Unknown"));
      // ensureExists fills this with the first local interface name when it creates a new file.
      items.addElement(new ConfigString("DefaultIFace", ""));
// Labels for device models
      items.addElement(new ConfigString("DF300name", "5700"));
      items.addElement(new ConfigString("DF350name", "5700E"));
      items.addElement(new ConfigString("DF400name", "5800"));
      items.addElement(new ConfigString("DF500name", "9200"));
      items.addElement(new ConfigString("DF600name", "9500"));
      items.addElement(new ConfigString("DF600Hname", "9580"));
      items.addElement(new ConfigString("DF700name", "AMS/WMS"));
      items.addElement(new ConfigString("DF800name", "AMS/SMS"));
      items.addElement(new ConfigString("DFFileStore", "DFFILE.STORE")); // Data storage on disk
      items.addElement(new ConfigValue("DFport", 2000, 0, 65535));
 // Following is the name of a temporary file used in data extraction
      items.addElement(new ConfigString("DFTempStore", "devices.export"));
      items.addElement(new ConfigString("escapeCRLF", ""));
      items.addElement(new ConfigString("FCname", "Inrange"));
      items.addElement(new ConfigString("FeatureSet", ""));              // Standard functionality
      items.addElement(new ConfigString("FileStore", "FileStore"));
      items.addElement(new ConfigString("FTPdirectory", "ftpDir"));
      items.addElement(new ConfigValue("FTPsoType", 3));
      items.addElement(new ConfigValue("FTPsslStartMode", 0));
      items.addElement(new ConfigString("HiddenIPText", "(hidden)"));
/* ----------------------------------------------------------------- */
      items.addElement(new ConfigString("HideIPaddresses", "no"));
// Host Monitor ---------------------------------------------------------
      items.addElement(new ConfigValue("HiRSAport", 23015, 1, 65535));
      items.addElement(new ConfigString("HiRSAdirectory", "program/HRSA/DeviceManager"));
// HTML Server ----------------------------------------------------------
      items.addElement(new ConfigString("HTMLdocRoot", "Documents")); // Root document directory
      items.addElement(new ConfigValue("HTMLofferDepth", 3, 1, 5));
      items.addElement(new ConfigValue("HTMLparallel", 3, 1, 12)); // Max parallel HTML services
// Next line may be changed to any name or IP
      items.addElement(new ConfigString("HTMLserviceIP", ""));
      // When ensureExists creates a new file, it copies this default into the file value.
      items.addElement(new ConfigValue("HTMLservicePort", 6696, 79, 65535)); // HTTP service port
      items.addElement(new ConfigString("HTTPsLocal", "false")); // Local HTTPS required
      items.addElement(new ConfigString("HTTPsCertName", ""));
// Inactive Transport
      items.addElement(new ConfigValue("InactiveSleep", 30, 0, 3600)); // Inactive sleep/timeout in seconds
      items.addElement(new ConfigValue("InactiveTimeout", 30, 0, 365));
      items.addElement(new ConfigString("InactiveTransport", "no")); // Use inactive status
      items.addElement(new ConfigString("IncludeLoopback", "no"));
      items.addElement(new ConfigValue("KeepLogFiles", 14, 3, 365)); // In days - a year max.
      items.addElement(new ConfigString("LogNameTemplate", "HiTrack"));
      items.addElement(new ConfigString("MonitorPword", "CHANGE_ME"));
      items.addElement(new ConfigString("MailSubject", ""));
      items.addElement(new ConfigString("MailUser_Destination", ""));
      items.addElement(new ConfigString("MailUser_LocalIface", "NOT_SET"));
      items.addElement(new ConfigString("MailUser_Source", "Hi-Track"));
      items.addElement(new ConfigString("MailUser_UserList", ""));
      items.addElement(new ConfigValue("MaxCallHome24H", 5)); // Max number of CH per 24 hours
      items.addElement(new ConfigString("MonitorPword", "CHANGE_ME"));
      items.addElement(new ConfigString("NotifyCommError", "no"));
      items.addElement(new ConfigValue("QueryInterval", 150, 60, 3600)); // For host monitor
      items.addElement(new ConfigString("ReportStoreName", "Report.Store"));
      items.addElement(new ConfigString("scriptDirectory", "script"));
      items.addElement(new ConfigString("scriptExt", ".script"));
      items.addElement(new ConfigString("scriptIndex", "scriptOut.index"));
      items.addElement(new ConfigString("scriptOutExt", ".scout"));
      items.addElement(new ConfigValue("ScriptOutMaxEntry", 30, 1, 200));
      items.addElement(new ConfigString("SecretStore", "object.dat28"));
   // SiteId values are forced to upper case when read
      ConfigString siteId = new ConfigString("SiteId", "NOT_SET");
      // 8192 is the 0x2000 bit that read tests before storing a value, so "SiteId = ab12" is
      // stored as "AB12".
      siteId.setFlags(8192, 0);
      items.addElement(siteId);
// Note that ConfigValue only support integer type
      items.addElement(new ConfigString("SNMPCommunity", "public"));   // SNMP community name (public)
/* ------------------------------------------------------------------------------- */
      items.addElement(new ConfigString("SnmpDiscard", "yes"));
/* ------------------------------------------------------------------------------- */
      items.addElement(new ConfigValue("SNMPFullscanPeriod", 10800, 1, 86400));
      items.addElement(new ConfigValue("SNMPmaxCount", 28, 1, 100));  // SNMP Max repeats - get-bulk request
/* ------------------------------------------------------------------------------- */
      items.addElement(new ConfigValue("SNMPiterations", 5, 1, 20)); // SNMP polling iterations
/* ------------------------------------------------------------------------------- */
      items.addElement(new ConfigValue("SNMPopLimit", 2000));
      items.addElement(new ConfigValue("SNMPmaxPeriod", 600, 3, 3600));
      items.addElement(new ConfigValue("SnmpMaxThreads", 5, 1, 99)); // Limit threads in SNMP agent
/* ------------------------------------------------------------------------------- */
      items.addElement(new ConfigValue("SNMPpollPort", 6161, 0, 65535));
/* ------------------------------------------------------------------------------- */
      items.addElement(new ConfigValue("SNMPtimeout", 9, 1, 20)); // SNMP timeout in seconds
      items.addElement(new ConfigValue("SNMPtrapPort", 0, 0, 65535));
      items.addElement(new ConfigString("SNMPstartObjId", "1.3.6.1.3.94.1.6"));
      items.addElement(new ConfigValue("SoftMonDays", 1, 1, 366)); // For SoftMon feature
      items.addElement(new ConfigString("StartTime", Util.date2String(new Date(), Util.displayTimestamp)));
      items.addElement(new ConfigValue("SummaryMaxEntry", 40, 10, 200));
      items.addElement(new ConfigValue("SummaryRefresh", 60, 10, 600));
      items.addElement(new ConfigString("TimeZoneName", "")); // Used in call-home messages
      items.addElement(new ConfigString("TitanSystemDrive", "no"));
      items.addElement(new ConfigString("TrueCopyReport", "yes")); // On or off
 // Next lines define script tuning parameters
      items.addElement(new ConfigString("TuneDFcontrol", ""));
      items.addElement(new ConfigString("TuneSNMPcontrol", ""));
      items.addElement(new ConfigString("TuneSWcontrol", ""));
      items.addElement(new ConfigValue("ValidLimit", 75, 0, 100));
 // Product Version
      items.addElement(new ConfigString("Version", "V4.0"));
/* ---------------------------------------------------------- */
      items.addElement(new ConfigString("ZipFileName", "dfmon.zip"));
      items.addElement(new ConfigString("ZipSizeLimit", "15t"));
// Call-home settings; their lines are skipped when the config file is rewritten
      addStringItem("CallHomeEnabled", "yes");
      addStringItem("DialUpComPort", "COM1");
      addStringItem("DialUpInit", "AT&F1");
      addStringItem("DialUpNumber", "ATDT");
      addValueItem("DialUpSpeed", 57600); // Default value
      addStringItem("DialUpTerm", "+++");
// FTP and SSL Definitions
      addStringItem("FTPhost", "NOT_SET");
      addStringItem("FTPsoHost", "");
      addValueItem("FTPsoPort", -1);
      addStringItem("FTPLocalInterface", "NOT_SET");
      addStringItem("FTPpassive", "yes");
      addStringItem("FTPpassword", "NOT_SET");
      addStringItem("FTPaccount", ""); // Optional account parameter
      addValueItem("FTPport", 21);
      addStringItem("FTPuserName", "NOT_SET");
      addStringItem("FtpSslId", "None");
      addStringItem("FtpSocksId", "None");
// HTTPS Definitions
      addStringItem("HttpsHost", "NOT_SET");
      addValueItem("HttpsPort", 443);
      addStringItem("HttpsCertRE", "^CN=callhome\\S*vendor.example$");
// SMTP Definitions
      addStringItem("SmtpDeliveryNotify", "NOT_SET");
      addStringItem("SmtpDestination", "callhome.server@vendor.example");
// Next is a mail firewall ID, normally 'None'
      addStringItem("SmtpFirewallId", "None");
      addStringItem("SmtpHost", "NOT_SET");
      addStringItem("SmtpLocalInterface", "NOT_SET");
      addValueItem("SmtpMaxSize", 0);
      addValueItem("SmtpPort", 25);
      addStringItem("SmtpReplyTo", "");
      addStringItem("SmtpSecurityId", "None");
      addStringItem("SmtpSource", "NOT_SET");
      addValueItem("SmtpTimeout", 60);
      addStringItem("SmtpUserId", "None");
// --------------------------------------------------------------------
      items.trimToSize();
      // Later calls to changedSince compare against this moment until writeFile resets it.
      lastChanged = new Date(); // Record change time
      LogEntry.add(100, new StringBuffer(40).append("Config Item Count: ")
                                            .append(items.size()).toString());
   }
/* ------------------------------------------------- */
   static synchronized void read(String fileName)
   {
// -- use the stored filename if no passed value --
      if (fileName != null) configFileName = fileName;
      else fileName = configFileName;
      // A null fileName reuses the name stored by an earlier call, so the first call has to pass a
      // name.
      File inFile = new File(fileName);
      // An existing file whose time equals that of the last read is skipped entirely, leaving
      // checkId, values and debugFlags as they were.
      if (inFile.exists() && lastModified == inFile.lastModified()) return;
      lastModified = inFile.lastModified();
      // The counter advances only for a file that exists; with no file, checkId is rebuilt from
      // the unchanged counter and a time of 0.
      if (inFile.exists()) { if (++readCount > 0x7fff) ++readCount; }
      // checkId is the hex form of readCount followed by the hex form of the file time, so it
      // changes whenever a changed file is read.
      checkId = new StringBuffer().append(Util.fmtHexValue(readCount, 4))
                      .append(Util.fmtHexValue(lastModified, 8)).toString();
      if (inFile.exists())
      {
         StringBuffer scratch = new StringBuffer(30);
         try {
               BufferedReader char_in = new BufferedReader(new FileReader(fileName));
               String buffer;
               while((buffer = char_in.readLine()) != null)
               {
                  String name, item = null;
                  // parseState 0 skips leading blanks, 1 collects the name, 2 skips blanks and '='
                  // after it, and 3 means the value start was found, which ends the scan.
                  int parseState = 0;  // sense on name or interested item
                  scratch.setLength(0);
                  for (int j = 0; j < buffer.length() && parseState < 3; j++)
                  {
                     char cc = buffer.charAt(j);
                     switch (parseState)
                     {
                        case 0: // seeing leading white space of name
                           if (Character.isWhitespace(cc))
                              break;
                           parseState = 1;
                           // fall through to keep the first name character
                        case 1: // inside name
                           // A name ends at the first blank or '='; for "  SmtpPort=25" the name
                           // is "SmtpPort".
                           if (Character.isWhitespace(cc) || cc == '=')
                           parseState = 2;
                           else scratch.append(cc);
                           break;
                        case 2: // inside seperator space-return to pick up value
                           if (!Character.isWhitespace(cc) && cc != '=')
                           {
                              // The value is the rest of the line from its first non-separator
                              // character, so inner and trailing spaces stay: "MailSubject = Disk
                              // alert " gives "Disk alert ".
                              item = buffer.substring(j);
                              parseState = 3;
                           }
                     }
                  }
                  // Lines that end before a value starts, such as blank lines, "Name" alone or
                  // "Name =", are ignored.
                  if (parseState < 3) continue;
   // Check line contains right parts
                  name = scratch.toString();
                  if ((debugFlags & DEBUG_GENERAL) != 0) 
                     LogEntry.add(404, new StringBuffer(100).append(name)
                           .append('=').append(item).toString());
                  // Comment lines are recognised only when the first word is exactly "#", "//" or
                  // "*"; "#Note x" has the name "#Note" and is reported as unrecognised.
                  if (name.equals("#") || name.equals("//") || name.equals("*")) continue;
         // -- Find the matching config item
                  int Iindex = 0; // Iindex is ConfigItem field index
                  boolean matchFound = false;
                  // The scan stops at the first case-insensitive name match, so only the first
                  // item with a given name is updated.
                  while (matchFound == false & Iindex < items.size())
                  {
                     ConfigBase confItem = (ConfigBase)items.elementAt(Iindex);
                     if (name.equalsIgnoreCase(confItem.getName()))
                     {
                        matchFound = true;
                     // Upper-case values for flagged items
                        if ((confItem.getFlags() & 0x2000) != 0)
                           item = item.toUpperCase();
                        // The raw text is stored as the file value on every read; 6144 is 0x1800,
                        // the pair of bits writeFile tests to decide whether an item's line must
                        // be rewritten.
                        confItem.setFileData(item);
                        confItem.setFlags(0, 6144);
                        // After the first read the loop ends here, so rereads never call setValue
                        // and never register call-home agents again.
                        if (loaded) break;
                        if ((confItem.getFlags() & 0x10) != 0) // integer item
                        {
                           try
                           {
                              // Non-numeric text such as "SmtpPort = abc" throws
                              // NumberFormatException, which is logged as event 603, and setValue
                              // is not called.
                              int tempInt = Integer.parseInt(item);
                              ((ConfigValue)confItem).setValue(tempInt);
                              if ((debugFlags & DEBUG_GENERAL) != 0) 
                                 LogEntry.add(402, new StringBuffer(100).append(name)
                                              .append("=").append(tempInt).toString());
                           }
                           catch (Exception e)
                           {
                              LogEntry.add(603, new StringBuffer(80)
                                                   .append("Failed to Set ConfigItem '")
                                                   .append(name).append("', - ").append(e).toString());
                            }
                        }
                        else if ((confItem.getFlags() & 8) != 0) // string item
                        {
                           ConfigString strItem = (ConfigString)confItem;
                        // '<blank>' stands for an empty value
                           if ("<blank>".equalsIgnoreCase(item)) item = "";
                           strItem.setValue(item);
                           if ((debugFlags & DEBUG_GENERAL) != 0)
                              LogEntry.add(404, new StringBuffer(100).append(name)
                                                        .append('=').append(item).toString());
                        }
                        else LogEntry.add(605,new StringBuffer(50).append("Unknown Parameter Type for '")
                                              .append(name).append("'").toString());
                     // Register a call-home agent for transport host settings
                        if (name.equalsIgnoreCase("ftphost"))
                        {
                           // On the first read each transport host line adds an agent built from
                           // its value, even when the value is "NOT_SET"; a "<blank>" string value
                           // has already become "" at this point.
                           CallHomeAgent.addAgent( new FTPclient(item) );
                        } else
                           if (name.equalsIgnoreCase("dialupnumber"))
                           {
                              CallHomeAgent.addAgent(new DialHome(item));
                           } else
                              if (name.equalsIgnoreCase("httpshost"))
                              {
                                 CallHomeAgent.addAgent(new HttpsClient(item));
                              } else
                                 if (name.equalsIgnoreCase("smtphost"))
                                 {
                                    CallHomeAgent.addAgent(new SMTPclient(item));
                                 }
                     }
                     ++Iindex;
                  }
                  // Unknown names are logged as event 606, and the line is otherwise ignored.
                  if (matchFound == false) LogEntry.add(606, new StringBuffer(60)
                       .append("Parameter '").append(name).append("' not recognised").toString());
               }
               char_in.close();
            } catch (IOException e) { LogEntry.add(607, "failed to read configuration file"); }
       }
       // Set even when no file exists, which then counts as the first read.
       loaded = true;
       // debugFlags takes the DebugFlags live value on every call that gets this far; a failed
       // lookup leaves it 0.
       try { debugFlags = getPint("DebugFlags"); }
       catch (Exception e) { debugFlags = 0; }
    }
/* ------------------------------------------------- */
   static void restoreCheckId() { checkId = previousCheckId; }
/* ------------------------------------------------- */
   static void setDebug(int debugValue) { debugFlags = debugValue; }
/* ------------------------------------------------- */
   static void writeFile()
   {
   // Write the config file - and write CH data
      File configFile = new File(configFileName);
      // Output is assembled in memory first: a timestamped header, then the old file's lines in
      // their order, then items the old file lacked, then whatever CallHomeAgent.writeConfigAll
      // adds.
      Vector localFile = new Vector(60);
      // Lines whose first word is "#", such as this header from an earlier rewrite, are dropped
      // when the old file is copied, so headers do not pile up.
      localFile.addElement(new String(new StringBuffer(100)
                                .append("# This Configuration File Created by HitDFMon: ")
                                .append(Util.date2String(new Date(), Util.displayTimestamp))
                                .toString()));
   // Process old config file line by line picking out existing real (not comment) entries
      try {
            // Every line of the current file is revisited, so comments, unknown entries and
            // unchanged settings keep their text and order.
            BufferedReader char_in = new BufferedReader(new FileReader(configFileName));
            String buffer;
            while((buffer = char_in.readLine()) != null)
            {
               // For parsing only, '=' and tabs become spaces and the line is trimmed;
               // "SmtpPort=\t25" becomes "SmtpPort  25", whose first space splits the name
               // "SmtpPort" from " 25", trimmed to "25"; a copied line keeps its original text.
               String hdrString = buffer.replace('=', ' ').replace('\t', ' ').trim();
            // Otherwise break line into two parts
               int sepPos = hdrString.indexOf(' ');
               // Single-word lines, blank lines included, are dropped from the rewritten file.
               if (sepPos < 0) continue; // Invalid line contains no space!
               String name, value;
               name = hdrString.substring(0, sepPos);
               value = hdrString.substring(sepPos+1);  // +1 to skip delimitor
               name = name.trim();
               value = value.trim();
            // Now go for a trial decode
               try
               {
                  // Unknown names make getItem throw DF_Exception, and the catch below then keeps
                  // the line unless its name is "#".
                  ConfigBase item = getItem(name);
                  int itemType =item.getFlags();
               // Items flagged 0x100 are not written here
                  if ((itemType & 0x100) != 0) continue;
               // Items changed since reading get their current value written
                  if ((itemType & 0x1800) != 0)
                  {
                     // Three cases pick what is written: bit 0x400 writes an empty value, bit
                     // 0x1000 writes the live value, and otherwise the value last read from the
                     // file is written.
                     if ((itemType & 0x400) != 0) value = "";
                     else if ((itemType & 0x1000) != 0) value = item.getLiveValue();
                     else value = item.getFileValue();
                     // read makes the same setFlags(0, 6144) call after storing a file value; the
                     // append loop below writes only items whose 0x1800 bits are still set.
                     item.setFlags(0, 6144);
                     // An empty value is written as "<blank>", which read turns back into an empty
                     // string for string items.
                     if (!value.equals(""))
                        localFile.addElement(new String(new StringBuffer(100)
                                                .append(name).append(" = ").append(value)
                                                .toString()));
                     else localFile.addElement(new String(new StringBuffer(60)
                                                .append(name).append(" = <blank>")
                                                .toString()));
                  } else localFile.addElement(buffer);
               } catch(Exception innerex)
               {
                // Unknown entries are kept, except '#' lines
                  if (!name.equals("#")) localFile.addElement(buffer);
               }
            }
            char_in.close(); // Finish up!
         } catch (FileNotFoundException filenf)
         {
         } catch (IOException e)
         {
            // A missing old file goes to the empty catch above and is not logged; other read
            // errors are logged, and the lines gathered so far are still written.
            LogEntry.add(607, "failed to read configuration file (for reWrite)");
         }
   // Append flagged items that were not in the old file
      boolean headerDone = false;
      // Items whose 0x1800 bits remain set are appended under a single header line written before
      // the first of them; if no item qualifies, no header is added.
      for (int j = 0; j < items.size(); j++)
      {
         ConfigBase item = (ConfigBase)items.elementAt(j);
         int itemType = item.getFlags();
         if ((itemType & 0x1800) != 0)
         {
            if (!headerDone)
            {
               headerDone = true;
               localFile.addElement(new String(new StringBuffer(100)
                                               .append("# New Configuration Elements Added ")
                                               .append(Util.date2String(new Date(), Util.displayTimestamp))
                                               .toString()));
            }
            String value;
            if ((itemType & 0x1000) != 0) value = item.getLiveValue();
            else value = item.getFileValue();
            // Empty values become "<blank>" because read skips a "Name = " line that has no value.
            if (value.equals("")) value = "<blank>";
            localFile.addElement(new String(new StringBuffer(100)
                                        .append(item.getName()).append(" = ").append(value)
                                        .toString()));
         }
      }
      // The list goes to CallHomeAgent.writeConfigAll before writing, so anything it adds lands
      // after the config items.
      CallHomeAgent.writeConfigAll(localFile);
   // Overwrite the previous file
   	  configFile.delete();
      try {
            // Each collected line is written in order, followed by the platform line separator
            // from newLine.
            BufferedWriter char_out = new BufferedWriter(new FileWriter(configFileName));
            for (int j = 0; j < localFile.size(); j++)
            {
               char_out.write((String)localFile.elementAt(j));
               char_out.newLine();
            }
            char_out.close();
         } catch (IOException e)
         {
            // Whether or not the write succeeds, lastChanged is reset afterwards, so changedSince
            // then reports a change for any earlier date.
            LogEntry.add(613, new StringBuffer(40).append("Failed to reWrite Config file - ")
                                              .append(e).toString());
         }
   // Set changed date
      lastChanged = new Date();
   }
}
