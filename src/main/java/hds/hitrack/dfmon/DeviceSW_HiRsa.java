package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

///////////////////////////////////////////////////////////////////////////////////////////////////
// The DeviceSW_HiRsa class is a subclass of DeviceSoftware. It corresponds to the HiRSA Device
// Manager software.
///////////////////////////////////////////////////////////////////////////////////////////////////
final class DeviceSW_HiRsa extends DeviceSoftware {

    private static final int LOG_CODE_BASE=   90000;

    final static int PRODUCTNAME=15;    // Product Name (Derived from File)
    final static int LASTERRORDATE=16;  // Date and Time of Last Error
    final static int LASTCFGDATE=17;    // Date and time of last Product File (PRD)
    final static int MAX_FIELD=       18;

    final static int REPORTDATE=       -1;   // Pseudo Field (Last Report Date)


    private DevicePort port;            // Local Interface Associated With Dataset

    private Date latestPrdDate;         // Date of the latest locally stored PRD file
    private Date latestFalDate;         // Date of the most recent locally stored FAL directory


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor. This is used to create a new device
    ///////////////////////////////////////////////////////////////////////////////////////////////
    DeviceSW_HiRsa(String deviceName,String serialNumber,String arrayName,String controller) {
    
        super('\u0103');

        // If the interface address was not specified, assign a place holder...
        if (controller == null || controller.trim().length() < 1) controller = "NOT_SET";

        // Initialize a corresponding HiRSA interface...
        port = new DevicePort(controller,1);

        synchronized(DataStore.lock) {
        
            // Reserve database space for the new device...
            startAddress = DataStore.findSpace(type);

            // Now initialize the field list & assign required field values...
            initFields();
            dBFields[0].set(deviceName);
            dBFields[1].set(serialNumber);
            dBFields[3].set(arrayName);
            dBFields[4].set("New Entry");
            ((FieldLong)dBFields[12]).set(port.getStartAddress());

            ((FieldLong)dBFields[14]).set(0L);
    
            ((FieldInt)dBFields[6]).set(12309);

            // Write out the new device to the database
            DataStore.writeRecord(this);

        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor. This is used to create a device from a RandomAccessFile.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    DeviceSW_HiRsa(RandomAccessFile inFile) throws IOException {

        super('\u0103');
        
        // Initialize the field list and read in the asset...
        initFields();
        for (int index=0; index < dBFields.length; index++) dBFields[index].read(inFile);

    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Initialize the object's field list.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void initFields() {
        super.assign(MAX_FIELD);
        dBFields[PRODUCTNAME]=new FieldString("Product Name",40);
        dBFields[LASTERRORDATE]=new FieldDate("Last Error Date",0);
        dBFields[LASTCFGDATE]=new FieldDate("Last Cfg Date",0);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // This private method is used to download a file from the remote device to a local file in the
    // given local subdirectory. If the file is a "jar" file, its entries are unpacked into the
    // same directory. Returns true if the download (and any unpacking) completed.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private boolean downloadFile(String fileName,String localDirName) {

        // Generate the full URL string for the remote HiRSA file to download from the device...
        IpAddressPort ipAddrPort=new IpAddressPort(port.getName(),23015);
        String httpStr=new StringBuffer().append("http://").append(ipAddrPort.ipAddress).append(':').append(ipAddrPort.port)
            .append('/').append(getRemoteDirectoryName()).append('/').append(localDirName).append('/').append(fileName).toString();

        String localDirStr=new StringBuffer().append(SoftPoll.fileStore).append(File.separatorChar).append(getLocalDirectoryName()).append(File.separatorChar).append(localDirName).toString();

        String fullFileName="";
        String phase="";
        InputStream httpStream=null;
        OutputStream outFile=null;
        JarFile jarFile=null;
        byte[] buffer=new byte[1024];
        int length;
        boolean returnStatus=false;
        LogEntry.add(LOG_CODE_BASE+110,new StringBuffer().append("Device ").append(this.toString()).append(" download start: ").append(httpStr).toString());

        try {
            // Download a remote file and save it locally...
            phase="download";
            File localDir=new File(localDirStr);
            fullFileName=new StringBuffer().append(localDirStr).append(File.separatorChar).append(fileName).toString();
            File fp=new File(fullFileName);
            File baseDir=new File(new StringBuffer().append(SoftPoll.fileStore).append(File.separatorChar).append(getLocalDirectoryName()).toString());
            if (!isWithin(baseDir,localDir) || !isWithin(localDir,fp)) {
                throw new IOException("Local path outside of device directory: "+fullFileName);
            }

            URL file=new URL(httpStr);
            httpStream=new BufferedInputStream(file.openStream());

            // Create the necessary local directory
            localDir.mkdirs();

            // Read from the HTTP stream and write to the file...
            outFile=new FileOutputStream(fp);
            int totalLength=0;
            while ((length=httpStream.read(buffer)) > 0) {
                outFile.write(buffer,0,length);
                totalLength+=length;
            }
            httpStream.close();
            httpStream=null;
            outFile.close();
            outFile=null;

            LogEntry.add(LOG_CODE_BASE+111,new StringBuffer().append("Download complete: ").append(fullFileName).append(", Length=").append(totalLength).toString());

            // If it was in "jar" format, unzip it...
            if (fileName.endsWith(".jar")) {
                phase="unzip";
                jarFile=new JarFile(fullFileName);
                Enumeration elements=jarFile.entries();
                while (elements.hasMoreElements()) {
                    ZipEntry zipEntry=(ZipEntry)elements.nextElement();
                    httpStream=(InputStream)jarFile.getInputStream(zipEntry);
                    fullFileName=new StringBuffer().append(localDirStr).append(File.separatorChar).append(
                       zipEntry.getName().replace('/','_').replace('\\','_')).toString();
                    fp=new File(fullFileName);
                    if (!isWithin(localDir,fp)) {
                        throw new IOException("Local path outside of device directory: "+fullFileName);
                    }
                    outFile=new FileOutputStream(fp);
                    while ((length=httpStream.read(buffer)) > 0) {
                        outFile.write(buffer,0,length);
                    }
                    httpStream.close();
                    httpStream=null;
                    outFile.close();
                    outFile=null;
                    LogEntry.add(LOG_CODE_BASE+112,new StringBuffer().append("Unzipped: ").append(fullFileName).toString());
                }
            }
            returnStatus=true;

        } catch (MalformedURLException e) {
            LogEntry.add(LOG_CODE_BASE+513,new StringBuffer().append("File Download, Bad URL: ").append(httpStr).toString());

        } catch (IOException e) {
            LogEntry.add(LOG_CODE_BASE+514,new StringBuffer().append("Failed to ").append(phase).append(": [").append(httpStr).append("] - ").append(e).toString());

        } finally {
            // If necessary, close both streams, ignoring all exceptions...
            try {
                if (httpStream != null) httpStream.close();
                if (outFile != null) outFile.close();
            } catch(IOException e) {}
        }

        return returnStatus;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // This private method returns true if the target path is the base directory or lies below it.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static boolean isWithin(File base,File target) throws IOException {
        String basePath=base.getCanonicalPath();
        String targetPath=target.getCanonicalPath();
        if (targetPath.equals(basePath)) return true;
        String prefix=basePath.endsWith(File.separator) ? basePath : basePath+File.separator;
        return targetPath.startsWith(prefix);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // This private method is used to obtain a directory listing from a remote HiRSA Device Manager
    // device. The directory has HTML (hypertext) format, with <A HREF> tags that contain the
    // filenames.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private FileEntry[] listRemoteDirectory(String dirName) {

        // Generate the full URL string for the remote HiRSA directory...
        IpAddressPort ipAddrPort=new IpAddressPort(port.getName(),23015);
        String httpStr=new StringBuffer().append("http://").append(ipAddrPort.ipAddress).append(':').append(ipAddrPort.port).append('/').append(getRemoteDirectoryName()).append("/")
            .toString();

        if (dirName != null) {
            httpStr=new StringBuffer().append(httpStr).append(dirName).append("/").toString();
        }

        LogEntry.add(LOG_CODE_BASE+115,new StringBuffer().append("Get Directory: ").append(httpStr).toString());

        try {
            URL file=new URL(httpStr);
            URLConnection conn=file.openConnection();
            BufferedInputStream httpStream=new BufferedInputStream(conn.getInputStream());
            BufferedReader dirReader=new BufferedReader(new InputStreamReader(httpStream));

            Vector entryList=new Vector(10);
            FileEntry newEntry;
            String line;
            int startOfTag,endOfTag,endOfFile;

            while ((line=dirReader.readLine()) != null) {

                // Each file in the directory is enclosed in a <LI> tag:
                // <LI><A HREF="name">date</A>
                if (line.indexOf("<LI>") < 0) continue;

                // Look for the HREF tag
                if ((startOfTag=line.indexOf("<A HREF=\"")) < 0) continue;
                if ((endOfTag=line.indexOf("\">",startOfTag)) < 0) continue;
                if ((endOfFile=line.indexOf("</A>",endOfTag)) < 0) continue;

                newEntry=new FileEntry(line.substring(startOfTag+9,endOfTag),line.substring(endOfTag+2,endOfFile).trim());

                entryList.add(newEntry);
            }

            FileEntry[] returnList=(FileEntry[])entryList.toArray(new FileEntry[entryList.size()]);
            return returnList;

        } catch (MalformedURLException e) {
            LogEntry.add(LOG_CODE_BASE+516,new StringBuffer().append("GetDirectory, Bad URL: ").append(httpStr).toString());

        } catch (IOException e) {
            LogEntry.add(LOG_CODE_BASE+517,new StringBuffer().append("GetDirectory: IO Failure: ").append(httpStr).append("; ").append(e).toString());
        }

        // If the method did not return (above), an error occured...
        setStatus(15,2);

        // Return a zero length FileEntry array...
        FileEntry[] returnList=new FileEntry[0];
        return returnList;

    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // This method is used to access a field by number. HiRSA uses an override of this method in
    // order to return the special field values -10 (product name derived from file) and
    // -11 (the fixed string "Software").
    ///////////////////////////////////////////////////////////////////////////////////////////////
    String getField(int fieldNum) {
        switch (fieldNum) {
            case -10: return dBFields[PRODUCTNAME].toString();
            case -11: return "Software";
            default: return super.getField(fieldNum);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // This method is used to return the name of the local directory structure in which downloaded
    // reports, etc. are stored. It is the name of the HiRSA port.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    String getLocalDirectoryName() {
        return getPort(1).getName();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // This method is used to return the name of the remote directory structure used to access
    // information via the HiRSA interface.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    String getRemoteDirectoryName() {
        return "program/HiRSA/DeviceManager";
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // This method is used to implement the "poll" functionality. During a poll, a list of files on
    // the device is obtained. The newest PRD file is downloaded to a local PRD directory, and
    // files in directories newer than the cutoff date and the latest local FAL date are
    // downloaded; each may trigger a report.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    protected boolean poll() {

        FileEntry[] entryList;
        boolean prdFlag=false;
        String statusLine="";
        Vector dirList=null;
        int fileCount;
        FileEntry[] subEntryList;

        port=getPort(1);

        // Scan the local directory structure to determine the latest timestamps of locally stored
        // product files (PRD) and failure analysis files (FAL)...
        scanLatestDates();

        // Calculate the cutoff date for automatic retrieval of FAL files
        Date cutoffDate=new Date(new Date().getTime()-(SoftPoll.dayCount * 24L * 3600L * 1000L));

        // Get a top-level directory listing from the device
        entryList=listRemoteDirectory(null);
        if (entryList.length == 0) {
            // Update port status, no access (supercede other port statuses)
            port.setStatus(240,16);
            reportFailure(2,"No Access",null);
            return false;
        }

        // Search the top-level directory listing for the product file directory (PRD). Also look
        // for directory names dated after both the cutoff date and the latest local FAL date.
        // Any such directories are saved in a "dirList" vector.
        for (int index=0; index < entryList.length; index++) {
            if (entryList[index].getName().equalsIgnoreCase("PRD")) {
                prdFlag=true;
            } else if (entryList[index].decodeName()) {
                if ((entryList[index].getNameFlags() & 2) != 0
                  && entryList[index].getDate().after(cutoffDate)
                  && entryList[index].getDate().after(latestFalDate)) {
                    if (dirList == null) dirList=new Vector();
                    dirList.add(entryList[index].getName());
                } else {
                    LogEntry.add(LOG_CODE_BASE+124,new StringBuffer().append("Ignore directory ").append(entryList[index].getName()).toString());
                }
            }
        }

        setDate(7);
        port.setStatus(240,32);

        // If a "PRD" directory is found on the remote device, look through its contents for PRD
        // files and remember the newest one that is newer than the latest local PRD file.
        if (prdFlag) {
            fileCount=0;
            int fileIndex=(-1);
            Date prdDate=latestPrdDate;
            subEntryList=listRemoteDirectory("PRD");
            for (int index=0; index < subEntryList.length; index++) {
                if (subEntryList[index].decodeName() && (subEntryList[index].getNameFlags() & 1) != 0
                  && subEntryList[index].getType().equalsIgnoreCase("PRD")) {

                    setProduct(subEntryList[index].getProduct());
                    setField(2,subEntryList[index].getAddress());

                    // Only download the most recent PRD file found.
                    fileCount++;
                    if (subEntryList[index].getDate().after(prdDate)) {
                        prdDate=subEntryList[index].getDate();
                        fileIndex=index;
                    }
                }
            }

            // If there was no PRD file then something is wrong...
            switch (fileCount) {
                case 0: LogEntry.add(LOG_CODE_BASE+521,"No PRD file"); break;
                case 1: break;
                default: LogEntry.add(LOG_CODE_BASE+522,new StringBuffer().append("Multiple (").append(fileCount).append(") PRD files").toString()); break;
            }

            // Download only if a newer PRD file was found...
            if (fileIndex >= 0 && downloadFile(subEntryList[fileIndex].getName(),"PRD")) {
                setDate(LASTCFGDATE,prdDate);
            }
        } else {
            LogEntry.add(LOG_CODE_BASE+623,"NO PRD DIRECTORY");
        }

        // Now download the FAL, PRD and RAS files from the selected directories...
        statusLine="Okay";
        if (dirList != null) {
            String[] directoryNames=(String[])dirList.toArray(new String[dirList.size()]);
            Arrays.sort(directoryNames);
            for (int dirIndex=0; dirIndex < directoryNames.length; dirIndex++) {
                // Read the directory of the failure analysis file...
                subEntryList=listRemoteDirectory(directoryNames[dirIndex]);

                for (int fileIndex=0; fileIndex < subEntryList.length; fileIndex++) {
                    if (subEntryList[fileIndex].decodeName() && (subEntryList[fileIndex].getNameFlags() & 1) != 0) {
                        if ("FAL PRD RAS".indexOf(subEntryList[fileIndex].getType()) < 0) {
                            LogEntry.add(LOG_CODE_BASE+124,new StringBuffer().append("Ignore file ").append(subEntryList[fileIndex].getName()).toString());

                        } else {
                            if (downloadFile(subEntryList[fileIndex].getName(),directoryNames[dirIndex])) {
                                setDate(LASTERRORDATE,subEntryList[fileIndex].getDate());
                                statusLine=new StringBuffer().append(subEntryList[fileIndex].getType()).append(' ').append(Util.date2String(subEntryList[fileIndex].getDate(),Util.displayTimestamp)).toString();
                                if (reportFailure(4,statusLine,new StringBuffer().append("Received ").append(subEntryList[fileIndex].getName()).append(" file").toString()))
                                    generateReportFile(subEntryList[fileIndex],directoryNames[dirIndex]);
                            }
                        }
                    }
                }
            }
        }

        setDate(8);
        setStatus(15,1);
        setField(4,statusLine);
        DataStore.writeRecord(port);
        DataStore.writeRecord(this);

        return true;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // This method is used to generate a report file from the first PRD "jar" file found in the
    // local PRD directory. Note that this method returns immediately if either the directory is
    // not present, or no "JAR" file is found.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    void produceReport(char reportType) {
        String jarName=null;
        String subDir;
        FileEntry[] fileList;
        int length=0;
        boolean returnStatus=false;
        ReportFile report=null;
        String dirName=new StringBuffer().append(SoftPoll.fileStore).append(File.separatorChar).append(getLocalDirectoryName()).toString();

        FileEntry[] entryList=FileEntry.readDirectory(dirName);
        if (entryList == null) {
            LogEntry.add(LOG_CODE_BASE+502,new StringBuffer().append("No Report Files Available For Device: ").append(this.toString()).toString());
            return;
        }

        // Get the directory list and find the PRD directory.
        subDir=null;
        for (int index=0; subDir == null && index < entryList.length; index++) {
            if (entryList[index].getName().equalsIgnoreCase("prd"))
                subDir=new StringBuffer().append(dirName).append(File.separatorChar).append(entryList[index].getName()).toString();
        }
        if (subDir == null) {
            LogEntry.add(LOG_CODE_BASE+503,new StringBuffer().append("No PRD Directory For Device: ").append(this.toString()).toString());
            return;
        }

        // Obtain a listing of the PRD directory...
        String typeName="jarprddvm"; // Default report type name
        fileList=FileEntry.readDirectory(subDir);
        for (int index=0; jarName == null && index < fileList.length; index++) {
            if (fileList[index].decodeName() && (fileList[index].getNameFlags() & 1) != 0
              && fileList[index].getType().equals("PRD") && fileList[index].getExtension().equals("JAR")) {
                jarName=new StringBuffer().append(subDir).append(File.separatorChar).append(fileList[index].getName()).toString();
                typeName=new StringBuffer().append(fileList[index].getExtension()).append(fileList[index].getType()).append(fileList[index].getProduct()).toString().toLowerCase();
                setDate(REPORTDATE,fileList[index].getDate());
            }
        }
        if (jarName == null) {
            LogEntry.add(LOG_CODE_BASE+504,new StringBuffer().append("No PRD Jar File in PRD Directory For: ").append(this.toString()).toString());
            return;
        }

        try {
            report=new ReportFile(this,typeName,reportType);

            File fp=new File(jarName);
            InputStream inFile=new FileInputStream(fp);
            byte[] buffer=new byte[1024];

            while ((length=inFile.read(buffer)) > 0) {
                report.write(buffer,length);
            }
            inFile.close();
            returnStatus=true;

        } catch(FileNotFoundException e) {
            LogEntry.add(LOG_CODE_BASE+505,new StringBuffer().append("Download File Not Found: ").append(jarName).toString());

        } catch(IOException e) {
            LogEntry.add(LOG_CODE_BASE+606,new StringBuffer().append("FAILED TO CREATE REPORT: ").append(e).toString());
        }

        report.close(returnStatus);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // This private method is called to generate a report file based on a file that has been
    // recently downloaded from HiRSA. It is analogous to produceReport above, but uses the given
    // FileEntry in the given local subdirectory.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void generateReportFile(FileEntry falFile,String index) {
        String jarName=new StringBuffer().append(SoftPoll.fileStore).append(File.separatorChar).append(getLocalDirectoryName()).append(File.separatorChar).append(index).append(File.separatorChar).append(falFile.getName()).toString();
        int length=0;
        boolean returnStatus=false;
        ReportFile report=null;

        setDate(REPORTDATE,falFile.getDate());

        String typeName=new StringBuffer().append(falFile.getExtension()).append(falFile.getType()).append(falFile.getProduct()).toString().toLowerCase();

        try {
            // "I" indicates report is Internally generated...
            report=new ReportFile(this,typeName,'I');

            File fp=new File(jarName);
            InputStream inFile=new FileInputStream(fp);
            byte[] buffer=new byte[1024];

            while ((length=inFile.read(buffer)) > 0) {
                report.write(buffer,length);
            }
            inFile.close();
            returnStatus=true;

        } catch(FileNotFoundException e) {
            LogEntry.add(LOG_CODE_BASE+525,new StringBuffer().append("Download File Not Found: ").append(jarName).toString());

        } catch(IOException e) {
            LogEntry.add(LOG_CODE_BASE+526,new StringBuffer().append("Failed to create Report: ").append(e).toString());
        }

        report.close(returnStatus);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // This method is used to determine the local timestamp for the most recent failure analysis
    // file and date of the most recent product files (PRD) downloaded. These are later compared to
    // remote files in order to identify new failure analysis files for which there is no locally
    // stored report, and newer product files which need to be downloaded.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private boolean scanLatestDates() {
    
        latestPrdDate=new Date(0);      // Placeholder for the timestamp on the PRD file
        latestFalDate=new Date(0);      // Placeholder for the timestamp of the newest FAL file

        // Start by scanning the local directory...
        String dirName=new StringBuffer().append(SoftPoll.fileStore).append(File.separatorChar).append(getLocalDirectoryName()).toString();
        FileEntry[] entryList=FileEntry.readDirectory(dirName);
        FileEntry[] subEntryList;
        String prdDirName;

        // Nothing stored locally yet...
        if (entryList == null || entryList.length < 1) return true;

        // Check each entry in the directory -- If it is a failure analysis entry, check the date...
        for (int index=0; index < entryList.length; index++) {
            if (entryList[index].decodeName() && (entryList[index].getNameFlags() & 2) != 0) {
                if (entryList[index].getDate().after(latestFalDate)) latestFalDate=entryList[index].getDate();
            }
        }

        // Now scan the PRD directory...
        prdDirName=new StringBuffer().append(dirName).append(File.separatorChar).append("PRD").toString();
        subEntryList=FileEntry.readDirectory(prdDirName);

        if (subEntryList == null || subEntryList.length < 1) return true;

        // Check each file in the PRD directory...
        for (int index=0; index < subEntryList.length; index++) {
            // Only check PRD (product file) files
            if (subEntryList[index].decodeName() && (subEntryList[index].getNameFlags() & 1) != 0
              && subEntryList[index].getType().equalsIgnoreCase("PRD")) {
                if (subEntryList[index].getDate().after(latestPrdDate)) latestPrdDate=subEntryList[index].getDate();
            }

        }

        if (Config.debug(4096)) LogEntry.add(LOG_CODE_BASE+432,new StringBuffer().append("Latest PRD: ").append(Util.date2String(latestPrdDate,Util.displayTimestamp)).append(", FAL: ").append(Util.date2String(latestFalDate,Util.displayTimestamp)).toString());
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // This method is used to set a Date field, or the report date when fieldNum is REPORTDATE.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    void  setDate(int fieldNum, Date newDate) {
        if (newDate == null) {
            LogEntry.add(LOG_CODE_BASE+607,new StringBuffer().append("ATTEMPT TO SET NULL DATE: ").append(dBFields[fieldNum].title()).toString());

        } else if (fieldNum == REPORTDATE) {
            reportDate=newDate;

        } else {
            try {
                ((FieldDate)dBFields[fieldNum]).set(newDate);
            } catch(ClassCastException e) {
                LogEntry.add(LOG_CODE_BASE+607,new StringBuffer().append("LOGIC ERROR: setDate(").append(fieldNum).append(')').toString());
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // This method is used to set the HiRSA product name. The code "DVM" is translated to
    // "HiCommand Device Manager"; other values are stored as given.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    void setProduct(String product) {
        if ("DVM".equalsIgnoreCase(product)) product="HiCommand Device Manager";
        setField(PRODUCTNAME,product);
    }

}
