package hds.hitrack.dfmon;

/**
 *  DfscInquiry is the instruction class for requesting an inquiry command
 */
final
class DfscInquiry implements DF_StorageCommand {
  private static final byte cdbTemplate[] =
      {0x14,0x00,0x00,0x0A,0x12,0x00,0x00,0x00,(byte)0xB8,
            0x00,0x00,0x00,0x00,0x00};
  private DeviceDF device;
  private String    type;       // holding area for our type code

  /**
   *  constructor; the type starts as "*unknown"
   */
  DfscInquiry(DeviceDF device) {
  this.device = device;
  type = "*unknown";
}

  /**
   *  generate an instance of the inquiry command instruction
   *
   *  @return command instruction block
   */
  public byte[] getCDB()
  {
    byte[] returnBytes = new byte[cdbTemplate.length];
    for( int loop=0; loop<returnBytes.length; loop++)
      returnBytes[loop] = cdbTemplate[loop];

    return returnBytes;
  }

  /**
   * getter
   */
  String getType() {return type;}


  /**
   *  Stores the device type from the retrieved inquiry data.
   *
   *  @return boolean false = continue (ie, return status)
   *                  true = stop
   */
  public boolean processRetrieved(byte[] data, byte flag)
  {
  int offset;
  if((flag&2)==0) offset = 0;
  else offset = 2;
  if(data.length < 28+offset) return false;
  type = new String(data,20+offset,8).toUpperCase();
  if(data.length > 48+offset && type.startsWith("DF600")) {
    String product = new String(data,36+offset,8).trim().toUpperCase();
    LogEntry.add(90100,"(DfscInquiry)product serial = "+product);
    if(product.endsWith("D60H")) type = "DF600H  ";
  }
  return true;
}

void setLink(boolean toForward) {}
}
