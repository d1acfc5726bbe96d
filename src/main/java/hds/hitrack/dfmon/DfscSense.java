package hds.hitrack.dfmon;

/**
 *  DfscSense is the instruction class for requesting sense data from the
 *    device
 */
final
class DfscSense implements DF_StorageCommand {
  /**
   * Opcode 3 is the SCSI REQUEST SENSE command.
   */
  private static final byte[] cdbTemplate = {3,0,0,(byte)(0x40),0,0};
  private DeviceDF device;
  private static final String senseKeyNames[] = {
                  "No Sense","Recovered Error","Not Ready","Medium Error",
                  "Hardware Error","Illegal Request","Unit Attention",
                  "Data Protect","Blank Check","Status 9","Copy Aborted",
                  "Aborted Command","Equal","Volume Overflow","Miscompare",
                  "Reserved 15"
                };

  /**
   *  Constructor. Keeps the device reference
   */
  DfscSense(DeviceDF device) {this.device = device;}

  /**
   *  generates an instruction to request sense data from the unit.
   *
   *  @return instruction block to request Sense data from the unit
   */
  public byte[] getCDB()
  {
    // Each call gets a fresh copy, so callers can't alter the shared template.
    byte[] returnBytes = new byte[cdbTemplate.length];
    for( int loop=0; loop<returnBytes.length; loop++)
      returnBytes[loop] = cdbTemplate[loop];

    return returnBytes;
  }

  /**
   *  Logs the retrieved Sense data
   *
   *  @return boolean false = continue (ie, return status)
   *                  true = stop
   */
  public boolean processRetrieved(byte[] data, byte flag)
  {
    // Every path returns true, so the caller always stops after sense data.
    String log;
    if(data.length > 2) {
      // The sense key is the low nibble of byte 2; the mask keeps the index within the 16 names.
      log = "Sense Key: "+senseKeyNames[data[2]&0x0F];
      LogEntry.add(200,log);
    }
    int length = data.length;
    // At most 64 bytes are logged; fewer than 16 bytes counts as unusable.
    if(length > 64) {

      length = 64;
      LogEntry.add(200,
              "Sense Data cut to 64 bytes from "+data.length);
    }
    if(length < 16) {
      LogEntry.add(200,"Insufficent Sense Data: "+data.length);
      return true;                // didn't look likely
    }
    StringBuilder where = new StringBuilder();
    for(int loop = 0; loop<length; loop++) {
      where.append(Util.fmtHexValue(data[loop],2));
      where.append(' ');
      if(loop*7==0){
        where.append('[');
        where.append(loop);
        where.append("] ");
      }
    }
    LogEntry.add(200,where.toString());
    return true;
  }
}
