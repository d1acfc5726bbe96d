/*
 * Keeps one monitored device record with two ports and a report date. getFirst and getNext walk
 * the records that share this class's store key through DataStore. addPort creates, renames or
 * removes port B, keeps its address in field 13 and writes the record back. directoryMaintenance
 * prunes the file store against the device list. reportFailure decides whether a status change
 * should trigger a throttled e-mail call-home.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *  DeviceSoftware is the base class for classes that represent remote
 *  devices
 */
class DeviceSoftware extends Device {

  static final int statusTypeHiRSA = 0x10;
  static final int statusTypeHiC2NAS = 0x20;

  /**
   * Status bit that marks port B as present; addPort sets and clears it.
   */
  static final int statusPortActive = 0x040000;
  static final int statusPort2Current = 0x080000;

//  database field codes:
  static final int PRODUCT_NAME = -10;
  static final int PRODUCT_TYPE = -11;



  private static final int BASE_LOG_CODE = 43000;

//  Data store key of this record type
private static char[] storeKey = {'\u0103','\u0131','\u0132'};

  protected DevicePort portA;
  protected DevicePort portB;
  protected Date    reportDate;

/**
 * <p>Creates a new Device object of specific device type. Called from
 * data store access </p>
 *
 * @param serial character identifying device type
 */
DeviceSoftware(char serial) {
  super(serial);
  metrics = new DeviceMetrics();
  reportDate = new Date(0);
}


/**
 * A null or blank name removes an active port B: the bit is cleared, the port record is deleted,
 * field 13 is zeroed and the record is written. Any other name renames an existing port B, or
 * creates one and stores its start address in field 13.
 */
void addPort(String name) {
  if(name==null) name = "";
  name = name.trim();
  if(name.length() < 1) {   // request to delete the port
    if((getStatus()&statusPortActive)!=0) {
      setStatus(statusPortActive,0);
      // getPort(2) loads port B from field 13 if it is not cached yet, so a port that was never
      // read can still be deleted.
      if(getPort(2) != null) portB.delete();
      portB = null;
      ((FieldLong) dBFields[13]).set((long) 0);
      DataStore.writeRecord(this);
    }
  }
  else {
    if( (getStatus()&statusPortActive)!=0)  getPort(2).setName(name);
    else {
      setStatus(0,statusPortActive);
      portB = new DevicePort(name,1);
      ((FieldLong) dBFields[13]).set(portB.getStartAddress());
      DataStore.writeRecord(this);
    }
  }
}


static void deleteAll(String file) {
  if(!file.equals("400")) return;
  File fd = new File(file);
  if(fd.isDirectory()) {
    String files[] = fd.list();
    for(int ix=0;ix<files.length;ix++) {
      // Children go first because File.delete fails on a directory that is not empty.
      deleteAll(file+File.separatorChar+files[ix]);
    }
  }
  if(fd.delete()) {
    LogEntry.add(43101,"Delete File: "+file);
  }
  else {
    LogEntry.add(43602,"FAILED TO DELETE FILE: "+file);
  }
}

static void directoryMaintenance(){
  File files = new File(SoftPoll.fileStore);
  if(!files.isDirectory()) {
    LogEntry.add(43603,"FILESTORE "+SoftPoll.fileStore
                        +" IS NOT A DIRECTORY !");
    return;
  }

  // Collects the local directory name of every device record, the only names allowed at the top of
  // the store.
  DeviceSoftware device = (DeviceSoftware) DeviceSoftware.getFirst();
  Vector<String> directories = new Vector<String>();
  while(device != null) {
    directories.add(device.getLocalDirectoryName());
    device = (DeviceSoftware) device.getNext();
  }

  String entries[] = files.list();
  for(int ix=0;ix<entries.length;ix++) {
    String entryName = SoftPoll.fileStore
                            +File.separatorChar+entries[ix];
    File currentEntry = new File(entryName);
    // Plain files directly in the store are removed.
    if(!currentEntry.isDirectory()) {
      if(currentEntry.delete()) {
        LogEntry.add(43104,"Deleted "+entryName
                  +" in FileStore direcory; no files allowed");
      }
      else LogEntry.add(43605,"COULD NOT DELETE: "+entryName) ;
    }

    else {                  // directory handling
      boolean found = false;
      for(Iterator<String> iter=directories.iterator();
                  iter.hasNext() && !found;) {
        String current = iter.next();
        found = current.equals(entries[ix]);
      }
      if(found) {       // check each directory's contents for validity
        String subs[] = currentEntry.list();
        for(int iy=0;iy<subs.length;iy++) {
          // PRD subdirectories are never checked or deleted.
          if(subs[iy].equals("PRD")) continue;  // skip PRD directory
          FileEntry fileEntry = new FileEntry(null, subs[iy]);
          if(!fileEntry.decodeName()) {
            LogEntry.add(43106,
                "Invalid Name - Delete: "+fileEntry.getName());
            deleteAll(entryName
                +File.separatorChar+subs[iy]);
            continue;
          }
          // Bit 2 of the name flags marks a directory entry; decoded entries without it are
          // removed.
          if((fileEntry.getNameFlags()&2)==0) {
            LogEntry.add(43107,
                "Expected Directory - Delete: "+fileEntry.getName());
            deleteAll(entryName
                +File.separatorChar+subs[iy]);
            continue;
          }
          // Cutoff is now minus dayCount days. With dayCount 30 it is 30*86400*1000 =
          // 2,592,000,000 ms. The long casts matter because the int product would overflow once
          // dayCount exceeds 24.
          long serialTime = (new Date()).getTime()
                - (long) ( (long) SoftPoll.dayCount
                          * (long) (24 * 60 * 60) // sec per day
                          * (long) 1000);
          Date limit = new Date(serialTime);
          if(fileEntry.getDate().before(limit)) {
            LogEntry.add(43108,
                "Directory Obsolete: "+fileEntry.getName());
            deleteAll(entryName
                +File.separatorChar+subs[iy]);
          }
        }
      } // end "file name exists"
      else {
        // Directories that match no device are removed with all their contents.
        LogEntry.add(43109, "Directory: "+entries[ix]
            +" no longer current");
        deleteAll(entryName);
      }
    }
  }
}



/**
 * Type 11 gives reportDate, which starts at the epoch (Date(0)) until it is set.
 */
Date getDate(int type) {
  if(type == 11)
    {return reportDate;}
  else return super.getDate(type);
}


static Device getFirst() {
  return (DeviceSoftware) DataStore.getNext(null,storeKey);
}


String getLocalDirectoryName(){
  return "LocalDirectoryName";
}


/**
 * Ports below 2 map to port A (field 12), others to port B (field 13). Each is looked up once and
 * cached.
 */
DevicePort getPort(int port) {
  if(port < 2) {
    if(portA == null)
      portA = (DevicePort) DataStore.getSpecific(
                                        dBFields[12].toNumber());
    return portA;
  }
  else {
    if(portB == null)
      portB = (DevicePort) DataStore.getSpecific(
                                        dBFields[13].toNumber());
    return portB;
  }
}


Device getNext() {
  return (DeviceSoftware) DataStore.getNext(this,storeKey);
}


protected boolean poll() {

  return false;
  }


void reWriteAll() {
  DataStore.writeRecord(this);
}


/**
 * The low four status bits hold the failure type. A call-home is attempted only when the type or
 * the message in field 4 changed. Type 2 is dropped when notifyCommError is "no". Returns true
 * only when the e-mail is sent.
 */
protected boolean reportFailure(int type, String message,String detail)
    {
  boolean rtc = false;

  if((getStatus()&0x0000F) != type) {
    setStatus(0xF,type);
    rtc = true;
  }
  if(!getField(4).equals(message)){
    setField(4,message);
    rtc = true;
  }
  if(!rtc) return false;    // no call-home

  if(type==2
      && SoftPoll.notifyCommError.equalsIgnoreCase("no")) return false;


  if(Config.debug(4096)) {
  LogEntry.add(43423,"Report ("+type+") - "+message);}

  if(detail != null)
    setField(5,detail);
  List throttle = getThrottle();
  CallHomeControl control = new CallHomeControl(type!=2);
  // A refused throttle check logs the device and sends nothing.
  if(!control.isAllowed(throttle)) {

    LogEntry.add(43118,"Call Home Throttled ! "+getField(-2));
    return false;
  }
  // The attempt is recorded only when allowed, so later calls count it against the throttle.
  throttle.add(control);

  EmailUser email = new EmailUser(this);
  email.report();
  return true;
}
}
