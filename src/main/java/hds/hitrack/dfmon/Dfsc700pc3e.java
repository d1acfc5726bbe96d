package hds.hitrack.dfmon;

/**
 *  Dfsc700pc3e is the instruction class for requesting DF700 PageCode3E
 */
final
class Dfsc700pc3e implements DF_StorageCommand {
  private static final byte[] cdbTemplate = {(byte)(0x14),0x00,0x00,(byte)(0x0A),
                    (byte)(0xE1),0x00,(byte)(0x3E),0x08,0x00,0x00,
                    0x00,0x00,0x00,0x00,(byte)(0x60),0x00,0x00,0x00};
  private int pageCodeSize;
  private byte  pageCode;
  private DeviceDF device;
  private PageCode33  pageCode33;

  /**
   *  constructor for page code 3E
   *
   *  @param device
   */
  Dfsc700pc3e(DeviceDF device) {
    setup((byte) 0x3E,device);
  }
  private void setup(byte pageCode, DeviceDF device) {
  this.pageCode = pageCode;
  this.device = device;
  this.pageCode33 = device.getPageCode33();
  this.pageCodeSize = pageCode33.getPageCodeSize(pageCode);
}
  /**
   *  generate an instance of the Page Code Command instruction
   *
   *  @return command instruction block
   */
  public byte[] getCDB()
  {
    byte[] returnBytes = new byte[cdbTemplate.length];
    this.pageCode = pageCode;

    for( int loop=0; loop<cdbTemplate.length; loop++ ) returnBytes[loop] = cdbTemplate[loop];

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
