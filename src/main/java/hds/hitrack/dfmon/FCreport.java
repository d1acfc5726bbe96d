package hds.hitrack.dfmon;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * <p>File Transfer Manager Fibre Channel Report.</p>
 * <p>A poor man's FieldType/FieldRecord.
**/
final class FCreport
{
  private static final int LOG_CODE_BASE = 90000;


  private static final String HEADER_TAG = "HTKA";

  // Field sizes.
  static final int NAME_LENGTH = 40;
  static final int LOCATION_LENGTH = 40;
  static final int IPADDRESS_LENGTH = 40;
  static final int SERIAL_LENGTH = 20;
  static final int MODEL_LENGTH = 15;
  static final int RECORDID_LENGTH = 4;
  static final int COMMSTIMESTAMP_LENGTH = 14;

  // Field index values.
  static final int RECORDID = 0;                     // 4 byte.
  static final int DATE = RECORDID + RECORDID_LENGTH;  // 6 byte.
  static final int TIME = DATE + 6;                  // 6 byte.
  static final int SITEID = TIME + 6;                // 7 byte.
  static final int NAME = SITEID + 7;        // 40 byte.
  static final int LOCATION = NAME + NAME_LENGTH;    // 40 byte.
  static final int IPADDRESS = LOCATION + LOCATION_LENGTH;   // 40 byte.
  static final int XFERTYPE = IPADDRESS + IPADDRESS_LENGTH;  // 1 byte.
  static final int COMMSFLAG = XFERTYPE + 1;                 // 1 byte.
  static final int COMMSTIMESTAMP = COMMSFLAG + 1;           // 14 byte.
  static final int SERIAL = COMMSTIMESTAMP + COMMSTIMESTAMP_LENGTH;  // 20 byte.
  static final int VENDOR = SERIAL + SERIAL_LENGTH;         // 1 byte.
  static final int MODELCODE = VENDOR + 1;                   // 15 byte.
  static final int reserved1 = MODELCODE + MODEL_LENGTH;     // 24 byte.
  static final int CRLF = reserved1 + 24;                    // 2 bytes.
  static final int TOTAL_LENGTH = CRLF + 2;                  // 221 bytes.

  private byte[] record;
  boolean valid;

  /**
   * <p>Constructor building a report for a Fibre device.</p>
  **/
  FCreport(DeviceFibre fibre)
  {
    final boolean hideIP = "yes".equalsIgnoreCase(
                            Config.getPString("HideIPaddresses", "no"));

    final DevicePort port = fibre.getPort(1);  // Fibre's IP address.

    record = new byte[TOTAL_LENGTH];  // All fields.

    Arrays.fill(record, (byte)' ');  // Set to blanks.

   /*
    * Fill in the fields.
   */
    Util.storeBytes(HEADER_TAG, record, RECORDID, RECORDID_LENGTH);  // 0
    Util.storeBytes(Util.date2String(new Date(), Util.dateFormatReport),
                    record, DATE, 12);                          // 4
    Util.storeBytes(fibre.getField(3),
                    record, SITEID, 7);                         // 16
    Util.storeBytes(fibre.getField(0),
                    record, NAME, NAME_LENGTH);                 // 23
    Util.storeBytes(fibre.getField(1),
                    record, LOCATION, LOCATION_LENGTH);         // 63
    Util.storeBytes(fibre.getField(2),
                    record, SERIAL, SERIAL_LENGTH);             // 159
    fibre.getStatus();

    String model = "unknown";

    final FibreSystemData dbRec = fibre.getDataRecord();

    if (null != dbRec)  // May be null.
    {
      record[VENDOR] = dbRec.getManufacturerType(); // Vendor.
      Util.storeBytes(dbRec.field(-2),
                      record, MODELCODE, MODEL_LENGTH);         // 180
    }

    if (null != port)  // IP address port.
    {
      if (hideIP)  // Hide IP setting (default 'no').
      {
        Util.storeBytes(Config.getPString("HiddenIPtext", "hidden"),
                                        record, IPADDRESS, IPADDRESS_LENGTH);
      }
      else
      {
        Util.storeBytes(port.getName(), record, IPADDRESS, IPADDRESS_LENGTH);  // 103
      }
    }

    record[XFERTYPE] = 'F';  // Default transfer type.

    record[CRLF] = '\r';
    record[CRLF + 1] = '\n';

    /*
     * All other fields are left blank.
    **/
    valid = true;

  }

  /**
   * Constructor for use when recovering saved reports
   * from a file.
  **/
  FCreport(byte[] first, FileInputStream fi)
  {
    record = new byte[TOTAL_LENGTH];  // All fields.

    for (int i = 0; i < first.length; i++)
    {
      record[i] = first[i];
    }

    final int count = record.length - 4;  // Fixed field already read.

    int sizeRead = 0;

    try
    {
      sizeRead = fi.read(record,
                         4,  // Offset.
                         count);
    }
    catch (IOException e)
    {
      LogEntry.add(LOG_CODE_BASE + 601, "FCreport READ FAILED: " + e);
    }

    valid = (sizeRead == count);
  }

  /**
   * <p>Fetch a string field.</p>
  **/
  String getField(int which)
  {
    int count = 0;

    switch (which)
    {
    case DATE:
      count = 6;
      break;
    case TIME:
      count = 6;
      break;
    case SITEID:
      count = 7;
      break;
    case NAME:
      count = NAME_LENGTH;
      break;
    case LOCATION:
      count = LOCATION_LENGTH;
      break;
    case SERIAL:
      count = SERIAL_LENGTH;
      break;
    default:
      return "Invalid Field Number: " + which;
    }

    return new String(record, which, count);
  }

  /**
   * Set the transfer type.
  **/
  void setTransferType(byte type)
  {
    record[XFERTYPE] = type;
  }

  /**
   * Flag a communications error.
  **/
  public void setCommsError()
  {
    record[COMMSFLAG] = 'E';
  }

  /**
   * Record the communications timestamp.
  **/
  public void setCommsTimestamp(Date d)
  {
    Util.storeBytes(Util.date2String(d, Util.fullTimestamp),
                    record, COMMSTIMESTAMP, 14);
  }
  /**
   * Set the transfer type from a call-home type.
  **/
  public void setCallHomeType(char type)
  {
    record[XFERTYPE] = (byte)type;
  }

}
