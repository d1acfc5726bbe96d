/*
 * Runs a monitor as a single shared instance: main turns the command-line arguments into a mode,
 * reads the configuration, initialises the data store and security list, then runs the monitor
 * loop, imports or exports the device database, or shows device storage. In monitor mode
 * runMonitor starts the service threads and does one round of maintenance, then loops every 1.8
 * seconds to restart at most one failed registered thread, check backups, run the once-a-day
 * report and flush the log. The daily report writes each device's report and then a fixed 154-byte
 * summary record. modifyReport later patches that record's destination field at the offset
 * buildReportBytes recorded in destinationOffset. Registered threads are kept in restartables,
 * keyed by the name of the thread that registered.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public final class HitDFmon
{
    private static final int   pollIntervalMillis = 12000 ;
    /**
     * The starting value equals the width of the fields buildReportBytes stores before the
     * destination (7+12+1+5+15+12+20+20+20 = 112), if each storeBytes call advances by its width.
     * buildReportBytes overwrites it with the real position, and modifyReport seeks to it.
     */
    private static int         destinationOffset = 112 ;  // offset of the destination field in the report
    final static String        reportName = "htdf_cfg";

    /**
     * Created eagerly, so the private constructor and its shutdown-hook registration run once,
     * when the class is first used.
     */
    final static HitDFmon INSTANCE = new HitDFmon();

    private String productName;
    /**
     * Maps a thread name to its Restartable; registerDaemonThread and deregister both use the
     * current thread's name, so each must be called from the registered thread itself.
     */
    private Map restartables;
    private Calendar lastReportCalendar;
    /**
     * Both calendars are created in initialiseDailyReport, which runMonitor calls before its loop;
     * checkDailyReport depends on currentCalendar already existing.
     */
    private Calendar currentCalendar;
    private int keepLogFiles;
    private boolean running;
    private boolean idleMode;
    private int dailyReportMinute;
    /**
     * Holds only the day of the year, not the year, and is compared with today's day of the year
     * to allow one report per day.
     */
    private int lastReportDay;
    private int xferTypeOffset;
    private String backupFile;
    private String lastRestartedThread;
    private Date lastConfigCheck;
    private Date lastRestartTime;
    /**
     * Set at construction; runMonitor moves it forward by two query intervals, which delays the
     * first daily report and is undone again in checkInactivity.
     */
    private long startTime;

    private HitDFmon()
    {
        Runtime.getRuntime().addShutdownHook(new Shutdown()) ;
        running = true ;
        idleMode = false ;
        lastReportDay = 0;
        // Minutes past local midnight: 9*60+30 = 570.
        dailyReportMinute=(60*9)+30 ;       // produce the report at 0930 local time
        keepLogFiles=14 ;        // keep 14 days of log files
        productName = "HiTrack" ;
        restartables = new HashMap();
        lastRestartedThread = null ;
        // The epoch start makes the first restart of any thread pass the five-minute spacing check
        // in restartFailedThread.
        lastRestartTime = new Date(0);
        startTime = new Date().getTime() ;
        lastConfigCheck = new Date() ;
    }
    
    /**
     * Finds the smallest whole-day age among the data store and every device's date 8. It ends the
     * process only when that age is at least one day, InactiveTimeout is positive and no larger
     * than the age, and InactiveSleep is positive.
     */
    private void checkInactivity()
    {
        if (idleMode) return ; // no inactivity check when idle
        long now = new Date().getTime();
        // Integer division by 86,400,000 ms per day truncates, so 47 hours counts as 1 day.
        int store=(int)((now-DataStore.getCreateTimestamp().getTime())/86400000L) ;
        LogEntry.add(12499,"DataStore created "+store+" ago");
        for (Device dev=Device.getFirst(); dev!=null; dev=dev.getNextAny())
        {
            final long inactive=(now-dev.getDate(8).getTime())/86400000L;
            LogEntry.add(12499,"Device "+dev+" inactive for "+inactive);
            if (inactive<store) store=(int)inactive ;
        }
        LogEntry.add(12499,"Most Recent Activity in "+store+" days");
        if (store<1) return ; // active within the last day
        
        // if active within the timeout length, then return 
        int timeout = Config.getPint("InactiveTimeout",30);
        if (timeout<1) return ;
        // With a timeout of 30, an age of 29 returns here, while an age of 30 or more goes on to
        // terminate.
        if (timeout > store) return ;
        
        // We have timed out. If we have been running for less than InactiveSleep seconds, sleep until then
        int sleep = Config.getPint("InactiveSleep",30);
        // With InactiveSleep of 0 or less the method returns without terminating, even though the
        // timeout has been reached.
        if (sleep>0)
        {
            // startTime was pushed forward by two QueryIntervals in runMonitor, so subtracting
            // them again gives seconds since construction; if started 10 s ago with InactiveSleep
            // 30, the process sleeps 20 s and then calls fatal, which exits.
            final long age = (now-(startTime-Config.getPint("QueryInterval",150)*1000L*2L))/1000L ;
            LogEntry.add(12499,"Running for "+age+" already");
            if (age<sleep)
            {
                final long delay=sleep-age ;
                LogEntry.add(12108,"Sleeping for "+delay+" seconds before Terminating");
                Util.sleep(((int)delay)*1000) ;
            }
            // and finally terminate
            fatal(12909,"INACTIVITY TIMEOUT AFTER "+timeout+" DAYS");
        }
       
    }

    /**
     * Restarts at most one thread per call: it stops at the first Restartable that asks for a
     * restart and passes the spacing rule, so several failed threads are restarted on successive
     * loop passes.
     */
    private void restartFailedThread()
    {
        Iterator it = restartables.keySet().iterator();
        Restartable toRestart = null ;
        while (it.hasNext() && running && (toRestart==null))
        {
            String key = (String)it.next() ;
            Restartable rt = (Restartable)restartables.get(key);
            if (rt.checkForRestart())
            {
                Date dt=new Date() ;
                // A thread that was itself the last one restarted is passed over until 300,000 ms
                // (five minutes) have passed; one restarted 180 s ago is skipped and the scan
                // moves on, while one restarted 300 s ago is restarted.
                if (lastRestartedThread == null || lastRestartedThread != key
                    || (dt.getTime()-lastRestartTime.getTime() >= 300000))
                {
                    lastRestartedThread = key ;
                    lastRestartTime = dt ;
                    toRestart = rt ;
                }
            }
        }
        if (toRestart != null)
        {
            LogEntry.add(12226,"Restarting Failed Thread");
            // Thread.start throws IllegalThreadStateException on a thread already started; that
            // case is logged and the monitor keeps running.
            try {
                toRestart.start() ;
            } catch (IllegalThreadStateException itse)
            {
                LogEntry.add(12527,"Thread Already Started!");
            }
        }
    }

    private void checkDailyReport()
    {
        long now = new Date().getTime() ;
        // startTime lies ahead of the clock during the first two query intervals after startup, so
        // no report runs then.
        if (now < startTime) return ;   // not started yet
        currentCalendar.setTime(new Date());
        if (currentCalendar.get(Calendar.DAY_OF_YEAR) == lastReportDay) 
        {
            return ;
        }
        // Compares minutes since midnight; at 09:29 (569) it returns, at 09:30 (570) it reports. A
        // monitor started later in the day reports on its first eligible pass.
        if (currentCalendar.get(Calendar.HOUR_OF_DAY)*60
            +currentCalendar.get(Calendar.MINUTE)
            < dailyReportMinute)
        {
          return ;
        }

        // it's the right day, at the right time, so perform the daily report
        LogEntry.add(12123,"Starting Daily Report: ("+
                           currentCalendar.get(Calendar.HOUR_OF_DAY)+"H:"+
                           currentCalendar.get(Calendar.MINUTE)+"M) > "+dailyReportMinute);

        // perform the daily maintenance
        performMaintenance();

        // write the daily report
        writeDailyReport();
        Script.daily();

        // note the time of the report so that we can tell when it next is due
        lastReportDay = currentCalendar.get(Calendar.DAY_OF_YEAR);
        // Persisted so that initialiseDailyReport, after a restart, does not repeat a report
        // already made today.
        DataStore.setReportDate(currentCalendar.getTime());

        LogEntry.add(12124,"Daily Report Complete");
    }

    private void checkBackup()
    {
        // isBackupDue gives the backup file name, or null when none is due.
        backupFile = DataStore.isBackupDue();
        if (backupFile == null) return ; // no backup due at this time
        // if there are no devices defined, don't bother writing them out
        int num = 0 ;
        // Counts every device only to learn whether any exist; an empty device list produces no
        // backup file.
        Device dev=Device.getFirst();
        while (dev!=null)
        {
            ++num ;
            dev=dev.getNextAny();
        }
        if (num < 1) return ;
        new ImpExport().exportDevices(backupFile);
    }

    /**
     * Deletes files in the working directory named ipw*.tmp whose last change is more than 24
     * hours old.
     */
    private void deleteOldTempFiles()
    {
        try {
            long threshold = new Date().getTime()-86400000L;
            File dir = new File("."+File.separatorChar) ;
            // If the directory cannot be listed, list returns null; the loop then throws, and the
            // outer handler logs it.
            String[] names  = dir.list();
            for (int i=0; i<names.length; ++i)
            {
                try {
                    if (names[i].startsWith("ipw") && names[i].endsWith(".tmp"))
                    {
                        File file = new File(names[i]);
                        if (file.lastModified() < threshold)
                        {
                            // The logged value is the boolean result of delete, so a refusal to
                            // delete shows as false rather than an exception.
                            LogEntry.add(12125,"Delete File "
                                              +names[i]
                                              +" ? "
                                              +file.delete());
                        }
                    }
                } catch (Exception e)
                {
                    LogEntry.add(12506,"Unable to Delete '"
                                 +names[i]
                                 +"' - "
                                 +e);
                }
            }
        } catch (Exception ee)
        {
            LogEntry.add(12507,"Unable to read home directory - "
                               +ee);
        }
    }

    void deregister(Restartable rThread)
    {
        // Removes by the current thread's name, not by the argument, so a call from any other
        // thread removes the wrong entry or none.
        if (restartables.remove(Thread.currentThread().getName()) == null)
        {
            LogEntry.add(12628,"FAILED TO REMOVE RESTARTABLE THREAD");
        }
    }

    /*
     * Fatal error handler, called if there is some error from which
     * there can be no recovery.
     */
    static void fatal(int code, String message)
    {
        // Clearing running first makes restartFailedThread stop scanning, and the monitor loop
        // ends if control ever returns to it. System.exit(1) runs the shutdown hook and never
        // returns.
        INSTANCE.running = false;
        LogEntry.add(code,message);
        LogEntry.add(917,"ABOVE ERROR IS FATAL");
        LogEntry.writeOut();
        DataStore.quickClose();
        System.err.println("Fatal Error: See LogFile HiTrack<Date>.log");
        System.exit(1);
    }

    private void runMonitor()
    {
        int count = 0;
        LogEntry.add(12101,"Configuration Complete");
        LogEntry.add(12108,"IP Version: 6.1.0.2755");
        LogEntry.writeOut();
        // With the default QueryInterval of 150 this adds 300,000 ms.
        startTime += Config.getPint("QueryInterval",150)*1000L*2L ;
        // if the TimeZone has been changed, let Util know about it
        String zone = Config.getPString("TimeZoneName","") ;
        // An empty TimeZoneName keeps the JVM's default zone.
        if (zone.length() > 0)
        {
            setTimeZone(zone);
            String datestr = null ;
            try {
                datestr = Util.date2String(new Date(),Util.displayTimestamp);
                // StartTime is rewritten as the current time in the new zone, so buildReportBytes
                // reports a start time in that zone.
                Config.getItem("StartTime").setNowData(datestr);
            } catch (DF_Exception E) {
                LogEntry.add(12529,"Failed to reset StartTime after TimeZone change");
            }
        }
        // Threads start before the first maintenance round, and initialiseDailyReport must run
        // before the loop because checkDailyReport uses the calendars it creates.
        startThreads();
        performMaintenance();
        initialiseDailyReport();

        // loop here until terminated
        while (running)
        {
            try
            {
                Thread.currentThread();
                Thread.sleep(1800);
                // Only DailyCall and KeepLogFiles are re-read when the configuration changes;
                // other settings are read where they are used.
                if (Config.changedSince(lastConfigCheck))
                {
                    lastConfigCheck = new Date() ;
                    dailyReportMinute = Config.getPint("DailyCall",dailyReportMinute);
                    keepLogFiles = Config.getPint("KeepLogFiles",keepLogFiles);
                }
                restartFailedThread();
                checkBackup();
                checkDailyReport();
                SessionId.deleteExpiredEntries(); // remove old entries from the table
                LogEntry.writeOut();
            } catch (MonitorThreadTerminateException re)
            {
                // Thrown from writeDailyReport when the report is interrupted.
                running = false ; // terminate the loop
            } catch (InterruptedException e)
            {
                LogEntry.add(12703,"INTERRUPTED !");
                running = false ; // terminate the loop
            }
        }
        LogEntry.add(12204,"PROGRAM TERMINATING");
        LogEntry.writeOut();
    }

    /*
     * Modify the report that has just been created,
     * inserting the Call Home Agent destination.
     * This call completes the processing of the report.
     */

    void modifyReport(ReportFile rf, CallHomeAgent agent)
    {
        // Writes the agent's target as 30 bytes over the destination field of the file named by
        // field 9 of the report.
        if (!rf.isStillCurrent()) return ; // do nothing if no longer needed
        String fileName = rf.field(9) ;
        String target   = agent.getTarget() ;
        byte buffer[] = new byte[30];
        Util.storeBytes(target,buffer,0,30);
        RandomAccessFile file = null ;
        try {
            file = new RandomAccessFile(fileName, "rw") ;
            // destinationOffset comes from the latest buildReportBytes call in this process, or
            // stays 112 if none has run.
            file.seek(destinationOffset);
            file.write(buffer);
            file.close();
            // Cleared after a successful close, so the close below runs only when a write or seek
            // failed.
            file = null ;
        } catch (IOException ioe)
        {
            LogEntry.add(12630,
                         "FAILED TO WRITE CALL HOME DESTINATION TO "
                         + fileName + ", "
                         +ioe);
        }
        if (file != null) try { file.close(); } catch (IOException ioe) { }
    }

    /*
     * main
     */
     public static void main(String[] argList)
     {
         // Mode 0 is left only for an unrecognised first argument followed by more arguments;
         // configuration and store are then initialised, but no case in the final switch matches.
         int mode = 0 ;     // 0: do nothing
                            // 1: run monitor
                            // 2: import database
                            // 3: export database
                            // 4: show storage
         String version = "(unknown)" ;
         String configName   = "HitDFmon.config";

        // catch any unexpected runtime errors

         try
         {
                Config.initialise();
                // Version is read before any configuration file is read.
                version = Config.getPString("Version",version);

                // process the command line arguments, if they exist
            if (argList.length == 1 && argList[0].equals("?"))
            {
                System.out.println("Hi-Track DF Monitor "+version);
                System.out.println("Usage:-") ;
                System.out.println("   (configurationFile) {to run monitor}");
                System.out.println("   [import | export] Comma-Delimited-File (configurationFile)");
                System.out.println("   idle (configurationFile)");
                System.out.println("   secureid");
                System.out.println("where (configurationFile) is optional, and defaults to 'HitDFmon.config'");
                System.out.println("import and export are keywords to allow the device database to be imported or") ;
                System.out.println("exported to/from a Comma-Delimited file - which must always be specified") ;
                System.out.println("after the import/export keyword") ;
                System.exit(0);
            }
            LogEntry.add(12314,"Hi-Track Monitor "+version+" STARTING");

            if (argList.length==0)
            {
                mode = 1 ;
            } else
            if (argList[0].equalsIgnoreCase("import"))
            {
                mode = 2 ;
            } else
            if (argList[0].equalsIgnoreCase("export"))
            {
                mode = 3 ;
            } else
            if (argList[0].equalsIgnoreCase("idle"))
            {
                mode = 1 ;
                INSTANCE.idleMode = true ;
                // idle mode takes an optional configuration file name as its second argument.
                if (argList.length > 1) configName = argList[1] ;
            } else
            if (argList[0].equalsIgnoreCase("secureid"))
            {
                mode = 1 ;
                SecurityLogonUser.show(true);
                // Read early under the default name because FeatureSet decides the SNMPv3 display;
                // the general read below reads it again.
                Config.read(configName);      // FeatureSet comes from the configuration file
                String features = Config.getPString("FeatureSet","");
                if (features.indexOf("secureid") >= 0)
                {
                    SecuritySnmpV3.show(true);
                }
            } else
            if (argList[0].equalsIgnoreCase("showstorage"))
            {
                mode = 4 ;
            } else
            if (argList.length == 1)
            {
                // Any other single argument is taken as the configuration file name.
                mode = 1 ;                    // no parameter required
                configName = argList[0] ;     // here  must be configName
            }
            // One argument is fatal, two use the default configuration, and three or more take the
            // third as the configuration file and ignore the rest.
            if (mode == 2 || mode == 3) {
                                        // import/export needs the Comma-Delimited file next
                switch (argList.length)
                {
                case 1:
                    fatal(919,"COMMA-DELIMITED-FILE MUST BE SPECIFIED");
                    break ;

                case 2:
                    break ;

                default:
                    configName = argList[2] ; // HiTrack config file may be given
                    break ;
                }
            }

            // read the configuration file
            Config.read(configName);

            Config.ensureExists() ;

            // initialise the Data Store, if the file exists
            DataStore.initialise(mode==2) ;

            // initialise the SecurityList
            SecurityList.initialise() ;

            switch (mode)
            {
                case 1: // normal mode
                INSTANCE.runMonitor();
                break ;
                case 2: // import
                case 3: // export
                ImpExport ie = new ImpExport();
                if (mode == 2)
                {
                    ie.importDevices(argList[1]);
                } else
                {
                    ie.exportDevices(argList[1]);
                }
                break ;

                case 4: // show storage
                INSTANCE.showStorage();
            }
        } catch (RuntimeException jre)
        {
            // Any RuntimeException escaping the chosen mode is passed to RecordStackAndExit.
            new RecordStackAndExit(jre) ;
        }
        LogEntry.writeOut();
        System.exit(0);
    }

    /**
     * Runs once at startup and again before each daily report; its last step, checkInactivity, may
     * end the process.
     */
    private void performMaintenance()
    {
        // remove all temporary files older than 24 hours
        deleteOldTempFiles() ;

        // remove any old log files
        LogEntry.deleteOldLogFiles();

        // release any old Report Files which have hung around too long
        ReportFile.deleteOldFiles();

        // remove any very old entries from the CallHomeLog
        CallHomeAgent.deleteLogEntries();

        // delete any old firmware/log files
        DeviceSoftware.directoryMaintenance() ;

        // check for inactivity
        checkInactivity() ;
    }


    void registerDaemonThread(Restartable thread)
    {
        // A second registration under the same thread name replaces the first.
        restartables.put(Thread.currentThread().getName(),thread);
    }

    /*
     * Create the htdf report for this Data Farm.
     * The destination is filled in later by modifyReport.
     */
    private byte[] buildReportBytes()
    {
        // Builds a 154-byte, space-filled record: site id (7), report time (12), the transfer type
        // byte, version (5), address (15), compact start time (12), three JVM properties (20
        // each), destination (30), reporting level, then CR LF.
        byte[] result = new byte[154];
        final String defIPaddress = "unknown";
        final String defVersion   = "unknown";
        final String defTime      = "unknown";
        final String defSiteId    = "NOT_SET";
        int    CRL = 68; // CrIt reporting level

        // obtain the IP address of the first local interface
        String[] ipNames = Util.getLocalNames(false);
        String myAddr = defIPaddress ;
        if (ipNames.length > 0)
            myAddr = Util.getNicIPAddr(ipNames[0]).getHostAddress() ;

        // Only the exact value yes, in any case, hides the address.
        if (Config.getPString("HideIPaddresses","no").toLowerCase().equals("yes"))
            myAddr = Config.getPString("HiddenIPText","(hidden)") ;

        String myVersion = Config.getPString("version",defVersion);
        String myTime    = Config.getPString("startTime",defTime);
        String mySiteId  = Config.getPString("SiteId",defSiteId);
        String maxError  = Config.getPString("NotifyCommError","no");
        // The reporting-level byte is 68 by default and 69 when NotifyCommError is yes.
        if (maxError.equalsIgnoreCase("yes")) CRL = 69;
        StringBuffer str=new StringBuffer();
        // The substrings expect a startTime of at least 19 characters, laid out as YYYY-MM-DD
        // HH:MM:SS, and reduce it to the 12-digit form YYMMDDHHMMSS.
        str.append(myTime.substring(2,4)) ; // YY
        str.append(myTime.substring(5,7)) ; // MM
        str.append(myTime.substring(8,10)) ; // DD
        str.append(myTime.substring(11,13)) ; // HH
        str.append(myTime.substring(14,16)) ; // MM
        str.append(myTime.substring(17,19)) ; // SS
        myTime = str.toString();
        Arrays.fill(result,(byte)' ');
        int outPtr=0 ;
        outPtr = Util.storeBytes(mySiteId,result,outPtr, 7); // site id
        outPtr = Util.storeBytes(Util.date2String(new Date(),Util.dateFormatReport),
                                 result,
                                 outPtr,
                                 12); // date & time
        // Recorded so ReportFile can find the transfer-type byte; it is 19 if the two fields
        // before it take 7 and 12 bytes.
        xferTypeOffset = outPtr ;
        result[outPtr++] = (byte)'F';

        // The nested calls run innermost first, so the fields are stored in this order: version,
        // address, start time, java.vm.version, os.name, os.version.
        outPtr = storeProperty("os.version",result,
                 storeProperty("os.name", result,
                 storeProperty("java.vm.version", result,
                 Util.storeBytes(myTime,result,
                 Util.storeBytes(myAddr,result,
                 Util.storeBytes(myVersion,result,outPtr,5),
                 15),
                 12),
                 20),
                 20),
                 20);

        // Stores a placeholder here and records its offset for modifyReport to overwrite.
        destinationOffset = outPtr ;
        outPtr = Util.storeBytes("destination",result,outPtr,30);

        // CrIt Reporting Level
        result[outPtr++] = (byte)(CRL);

        // CR LF sit at fixed positions; the bytes between the reporting level and position 152
        // stay spaces.
        result[152] = (byte)0x0D ; // CR
        result[153] = (byte)0x0A ; // LF
        return result ;
    }

    /**
     * Stores a JVM system property at the given width and returns the next offset that storeBytes
     * reports.
     */
    private int storeProperty(String propName, byte[] buffer, int offset, int len)
    {
        String propVal = System.getProperty(propName);
        return Util.storeBytes(propVal,buffer,offset,len);
    }
    private void showStorage()
    {
        // Walks every device in list order and has each print its own storage.
        Device dev=Device.getFirst();
        while (dev != null)
        {
            dev.showStorage();
            dev=dev.getNextAny() ;
        }
    }
    private void initialiseDailyReport()
    {
        // obtain the DailyCall time from the Config file
        dailyReportMinute=Config.getPint("DailyCall",dailyReportMinute);
        keepLogFiles     =Config.getPint("KeepLogFiles",keepLogFiles);
        lastConfigCheck = new Date();
        lastReportCalendar = Calendar.getInstance();
        // Loads the stored date of the last report, so a report already made today is not repeated
        // after a restart.
        lastReportCalendar.setTime(DataStore.getDailyReportTimestamp()) ;
        lastReportDay = lastReportCalendar.get(Calendar.DAY_OF_YEAR) ;
        currentCalendar = Calendar.getInstance() ;
        currentCalendar.setTime(new Date()) ;
        LogEntry.add(12105,"Last Daily Report on "+lastReportDay+", "+
                         "now "+currentCalendar.get(Calendar.DAY_OF_YEAR)+", "+
                         "Report at "+dailyReportMinute);
    }
    void setTimeZone(String zoneId)
    {
        // Changes the default zone for the whole JVM, which affects Calendars and date formats
        // created afterwards; date formats are rebuilt at once.
        TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
        Util.rebuildDateFormats();
        LogEntry.add(12131,"Set TimeZone: "+zoneId);
    }

    private void startThreads()
    {
        LogEntry.add(122,"Starting other threads");
        Script.findScripts() ;
        HTTPService.initialise() ;
        CallHomeAgent.initialise() ;
        CmdInterface.initialise() ;
        // Idle mode starts every service except device polling.
        if (!idleMode) PollControl.initialise() ;
    }
    
    /**
     * Produces one report per device, then the summary record. It does nothing without a call-home
     * agent or with SiteId still NOT_SET.
     */
    void writeDailyReport()
    {
        Device  dev = null ;
        /*
         * Before generating the Daily Report, first write all the device configurations
         */
        if (CallHomeAgent.getAgentCount() < 1)
        {
           return ;
        }
        if (Config.getPString("SiteId","NOT_SET").equals("NOT_SET"))
        {
            LogEntry.add(12232,"Daily Report not generated: No SiteId defined");
            return ;
        }
        // Sending is held while the reports are produced. stopHold is reached after success or a
        // logged failure, but an interrupt leaves by throwing before it.
        CallHomeAgent.startHold() ;
        try {
            dev=Device.getFirst();
            int numProduced = 0 ; // num Device Configs produced
            while (dev != null)
            {
                // Devices whose low status nibble is 3 are logged and left out; all other values
                // produce a report.
                switch (dev.getStatus()&0xF)
                {
                    case 3:
                    LogEntry.add(12116,"Device: "+ dev.getField(-2) + " ["+dev.getStartAddress()+"] Not Reported");
                    break ;

                    default:
                    LogEntry.add(12102,"Producing Daily Report for: "+ dev.getField(-2));
                    dev.produceReport('P');
                    numProduced++ ; // the file has at least 1 config report in it
                    break ;
                }
                dev=dev.getNextAny();
            }
            // The summary record is written when at least one device report was produced, or when
            // InactiveTransport is yes even with none.
            if (numProduced > 0 ||
                "yes".equalsIgnoreCase(Config.getPString("InactiveTransport","no")))
            {
                ReportFile rf = new ReportFile(null,reportName,'P');
                rf.write(this.buildReportBytes());
                rf.setXferTypeOffset(xferTypeOffset);
                rf.close(true);
            }
        } catch (Exception e)
        {
            final String class_name = e.getClass().getName() ;
            // Matches exact class names, so subclasses of these exceptions are logged as failures
            // instead of ending the monitor.
            if ("java.io.InterruptedIOException".equals(class_name)
                ||
                "java.lang.InterruptedException".equals(class_name)
               )
            {
                // an interrupt terminates the monitor thread
                throw new MonitorThreadTerminateException(true);
            }
            LogEntry.add(12613,"FAILED TO CREATE DAILY REPORT - "
                               +e);
        }
        CallHomeAgent.stopHold() ;
    }
}
