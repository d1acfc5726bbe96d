package hds.hitrack.dfmon;

/**
 *  DfscPageCodeXX is the instruction class for requesting DF500 Page Codes
 */
final
class DfscPageCodeXX implements DF_StorageCommand {
  private static final byte[] cdbTemplate =
        {(byte)(0x14),0x00,0x00,(byte)(0x0A),0x5A
        ,0x00,0x00,0x00,0x00,0x00,0x00,(byte)(0xCE),0x10,0x00};
  private byte  pageCode;
  private byte  subPageCode;
  private int   pageCodeSize;
  private DeviceDF device;
  private PageCode33  pageCode33;

  /**
   *  constructor with specific page code
   *
   *  @param pageCode
   */
  DfscPageCodeXX(int pageCode,
                  DeviceDF device) {
    setup((byte) pageCode,device);
    subPageCode = 0;
  }
  /**
   *  constructor with specific page code and sub page code
   *
   *  @param pageCode
   *  @param subPageCode
   */
  DfscPageCodeXX(int pageCode,
                  int subPageCode,
                  DeviceDF device) {
    setup((byte) pageCode,device);
    this.subPageCode = (byte) subPageCode;
  }
  private void setup(byte pageCode, DeviceDF device) {
  this.pageCode = pageCode;
  this.device = device;
  this.pageCode33 = device.getPageCode33();
  this.pageCodeSize = pageCode33.getPageCodeSize(pageCode);
}
  /**
   *  generate an instance of the Page Code command instruction
   *
   *  @return command instruction block
   */
  public byte[] getCDB()
  {
    byte[] returnBytes = new byte[cdbTemplate.length];
    this.pageCode = pageCode;

    for( int loop=0; loop<cdbTemplate.length; loop++ ) returnBytes[loop] = cdbTemplate[loop];
    returnBytes[6] = this.pageCode;
    returnBytes[7] = this.subPageCode;

    // Page code 3E, sub page code 8 sets the high bit of byte 13
    if( pageCode == 0x3E && subPageCode == 8 )
    {
      returnBytes[13] = (byte)(0x80);
    }

    return returnBytes;
  }

  /**
   *  Stores the retrieved page data
   *
   *  @return boolean false = continue (ie, return status)
   *                  true = stop
   */
  public boolean processRetrieved(byte[] data, byte flag)
  {
    // find the block in PageCode33 data

    ByteRecord where = pageCode33.getPageCodePointer(pageCode);
    if(where == null) return false;
    int index;
    if((flag&1)==0) index = 10+10;
    else            index = 10+12;
    where.storeRecord(data,index);

    return false;
  }
}
