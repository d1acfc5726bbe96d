package hds.hitrack.dfmon;

/**
 *  DfscPageCode33 is the instruction class for requesting DF500 Page Codes
 */
final
class DfscPageCode33 implements DF_StorageCommand {
  private static final int BASE_PAGE_CODE = 90000;

  private static final byte[] cdbTemplate =
        {(byte)(0x14),0x00,0x00,(byte)(0x0A),0x5A
        ,0x00,0x33                                  // page code
        ,(byte)(0x00),0x00,0x00,0x00,(byte)(0xCE),0x10,0x00};
  private DeviceDF device;
  private PageCode33  pageCode33;
  private byte[] rawData;       // raw data when not taken from the device
  private boolean fromDevice;   // => TRUE if we get raw data from device

  /**
   *  constructor for page code 33
   *
   *  @param device device to retrieve PageCode33
   */
  DfscPageCode33(DeviceDF device) {
  this.fromDevice = true;
  this.device = device;
  pageCode33 = null;
  rawData = null;
}

  /**
   *  constructor for page code 33 - request can be entirety from device or
   *    from file.
   *
   *  @param device device to retrieve PageCode33
   *  @param select get data from device ?
   */
  DfscPageCode33(DeviceDF device, boolean select) {
  fromDevice = select;
  this.device = device;
  rawData = null;
}
  /**
   *  generate an instance of the Page Code 33 command instruction
   *
   *  @return command instruction block
   */
  public byte[] getCDB()
  {
    byte[] returnBytes = new byte[cdbTemplate.length];

    for( int loop=0; loop<cdbTemplate.length; loop++ )
      returnBytes[loop] = cdbTemplate[loop];

    return returnBytes;
  }
  /**
   *  get the raw data from page code 33
   */
  byte[] getData() {
    if(fromDevice) {
      if(pageCode33 == null) return null;
      else return pageCode33.getData();
    }
    else return rawData;
  }
  /**
   *  get the page code 33 reference if extant
   */
  PageCode33 getPageCode33() {return pageCode33;}
  /**
   *  Stores the retrieved Page Code 33 data
   *
   *  @return boolean false = continue (ie, return status)
   *                  true = stop
   */
  public boolean processRetrieved(byte[] data, byte flag)
  {
    if(!fromDevice) {
  // convert dearchived data back to "raw"
      int loop = 16;
  // find dataset by Page Code 33
      while(loop<data.length && data[loop] != 0x33) loop++;
      if(loop >= data.length || data[loop] != 0x33) {
        LogEntry.add(90601,
            "DfscPageCode33: FAILED TO FIND START OF PAGECODE33");
        return true;
      }
      int length = Util.unsignedByte(data[loop+1])*256
                        + Util.unsignedByte(data[loop+2]);
      rawData = new byte[length];
      for(int loop2 = 0; loop2 < length && loop < data.length; loop2++)
        rawData[loop2] = data[loop++];
      return true;
    }

    switch(device.getStatus()&0xFF0)
    {
    case 0x40:      // DF500
      pageCode33 = new PageCode33_DF500(data);
      break;

    case 0x90:      // DF600
      pageCode33 = new PageCode33_DF600(data);
      break;

    case 0xA0:      // DF600H
      pageCode33 = new PageCode33_DF600H(data);
      break;

    case 0xB0:      // DF700
      pageCode33 = new PageCode33_DF700(data);
      break;

    case 0xC0:      // DF800
      pageCode33 = new PageCode33_DF800(data);
      break;

    default:
      LogEntry.add(90602,"DfscPageCode33: No Device matches 0x"
                        +Util.fmtHexValue(
                              device.getStatus(),8));
    }

    return false;
  }
}
