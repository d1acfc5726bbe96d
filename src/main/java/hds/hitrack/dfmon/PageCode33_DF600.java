/*
 * Turns the fixed 992-byte status page held in pc33Data into numeric status codes, one per
 * component element. getComponents lists the environment ids to report, getComponentMetrics gives
 * the grid size for each id, and getComponent sends each id to a decoder that reads bits or 4-bit
 * fields at fixed offsets. One constructor reserves and writes a new record through DataStore, one
 * reads a stored record field by field in a fixed order, and one fills the page from raw bytes
 * through store.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class PageCode33_DF600
  extends PageCode33
{
  public static int LENGTH = 992;

  private static int[] fullComponentIds = {1, 2, 4, 5, 6, 7, 8, 10,
                                           14, 13};

  private static int[] reducedComponentIds = {1, 2, 4, 5, 6, 7, 8, 10};

  private static String reportSetting = null;

  /**
   * unit is 1-based, so unit 3 tests bit 2 of byte 177.
   */
  private int getSwitchCode(int unit)
  {
    //--- return 34 if the switch bit is set
    return ((pc33Data[177] >> (unit-1)) & 1) == 0 ? 33 : 34;
  }

  /**
   * Cell states are packed two per byte, eight bytes per unit starting at offset 304. code30 holds
   * one voltage flag per cell in its high bit, with a stride of 15 per unit.
   */
  private int getCellCode(int unit, int cell, byte[] code30)
  {
    int voltOk = 1;
    unit--;
    cell--;

    // Any exception here, for example code30 being too short, leaves voltOk at 1, so state 1 is
    // then reported as 1121.
    try
    {
      if (code30 != null)
      {
        int fdo = ((((short)code30[8+15*unit+cell]) & 0x80) != 0) ? 1 : 0;
        voltOk = fdo;
      }
    }
    catch (Exception e) {}

    // Unit 2, cell 3 becomes zero-based 1 and 2, which gives offset 304 + 8 + 1 = 313. Because
    // cell 2 is even, the value comes from the high nibble.
    int cellOffset = 304 + unit * 8 + cell / 2;
    int i = pc33Data[cellOffset];
    if ((cell & 1) == 0)
    {
      i >>= 4;
    }

    switch(i & 0xf)
    {
    case 1:
      cell = voltOk != 0 ? 1121 : 18;
      break;

    case 8:
      cell = 610;
      break;

    case 9:
      cell = 97;
      break;

    case 11:
      cell = 18;
      break;

    case 13:
      cell = 33;
      break;

    default:
      cell = 1633;
      break;
    }

    return cell;
  }

  /**
   * Bit port-1 is read from the register at reg+unit and from a second register 16 bytes later. A
   * clear first bit gives 545, a clear second bit gives 33, and otherwise the result is 34.
   */
  private int getPortCode(int unit, int port, int reg)
  {
    unit--;
    port--;

    int stat = pc33Data[reg + unit] >> port;
    int conn = pc33Data[reg + 16 + unit] >> port;
    if ((stat & 1) == 0)
    {
      port = 545;
    }
    else if ((conn & 1) == 0)
    {
      port = 33;
    }
    else
    {
      port = 34;
    }

    return port;
  }

  PageCode33_DF600()
  {
    // Sets startAddress, then writes the record straight away.
    super((char)0x06);

    startAddress = DataStore.findSpace(type);
    prefixLength = 0;
    dataLength = 0;
    minDataLength = 992;

    pc33Data = new byte[LENGTH];
    prefixData = new byte[32];

    DataStore.writeRecord(this);
  }

  public PageCode33_DF600(RandomAccessFile raf)
    throws IOException
  {
    super((char)0x06);

    // The read order has to match the stored layout: two shorts, the 32-byte prefix, then the
    // 992-byte page, followed by fields that depend on the revision.
    prefixLength = raf.readShort();
    dataLength = raf.readShort();
    pc33Data = new byte[LENGTH];
    prefixData = new byte[32];

    raf.readFully(prefixData);
    raf.readFully(pc33Data);

    minDataLength = 992;

    if (currentRevision >= 0x207)
    {
      pageCode30 = raf.readLong();
      pageCode3a = raf.readLong();
    }

    if (currentRevision >= 0x208)
    {
      pageCode3e = raf.readLong();
      // Skips 40 bytes so the stream ends up past the whole record.
      raf.readFully(new byte[40]);
    }
  }

  public PageCode33_DF600(byte[] data)
  {
    super((char)0x06);

    prefixLength = 0;
    dataLength = 0;
    minDataLength = 992;

    pc33Data = new byte[LENGTH];
    prefixData = new byte[32];
    store(data);
  }

  /**
   * Returns sizes of related pages, or 0 when the code is unknown.
   */
  int fetchPageCodeSize(int pc)
  {
    switch (pc)
    {
    case 0x0030: return 240;
    case 0x003a: return 736;
    case 0x003e: return 10816;
    default:     return 0;
    }
  }

  public int getComponent(int envId, int unit, int element, byte[] code30)
  {
    switch (envId)
    {
    case 1: return controller(0xb0);
    case 2: return getSwitchCode(unit);
    case 4: return getPortCode(unit, element, 0xe0);
    case 5: return getPortCode(unit, element, 0xc0);
    case 6: return cache350(unit, element, 0xb4);
    case 7: return getCellCode(unit, element, code30);
    case 8: return getPortCode(unit, element, 0x100);
    case 10: return getFlagCode(unit, element);
    case 14: return getStatusCode(unit);
    case 13: return nas(unit, element, 0x122);
    default: return 0;
    }
  }

  /**
   * For id 7, the 15×15 grid matches the 15-entry stride per unit in code30. For id 10, the 2×2
   * grid gives the bit indexes 0 to 3 used by getFlagCode.
   */
  public Metrics getComponentMetrics(int envId)
  {
    switch(envId)
    {
      case 1: return new Metrics(1, 1);
      case 2: return new Metrics(1, 6);
      case 4: return new Metrics(15, 2);
      case 5: return new Metrics(15, 2);
      case 6: return new Metrics(4, 2);
      case 7: return new Metrics(15, 15);
      case 8: return new Metrics(15, 2);
      case 10: return new Metrics(2, 2);
      case 14: return new Metrics(2, 1);
      case 13: return new Metrics(3, 1);
      default: return new Metrics(0, 0);
    }
  }

  int getPageCodeSize(byte pc)
  {
    return fetchPageCodeSize((int)pc);
  }

  /**
   * The setting is read once and cached in a static field shared by every instance. Only "yes",
   * compared in lowercase, adds ids 14 and 13.
   */
  public int[] getComponents()
  {
    if (reportSetting == null)
    {
      reportSetting = Config.getPString("TrueCopyReport", "yes").toLowerCase();
    }

    if (reportSetting.equals("yes"))
    {
      return fullComponentIds;
    }
    else
    {
      return reducedComponentIds;
    }
  }

  public String getVersion()
  {
    // Decodes six bytes at offset 8 using the platform default charset.
    return new String(pc33Data, 8, 6);
  }

  /**
   * For config 2, unit 1, the bit index is 2. The bit is tested in byte 288 and in byte 289.
   */
  private int getFlagCode(int configNo, int unit)
  {
    int i = (configNo - 1) * 2 + (unit - 1);
    boolean fence = (((pc33Data[288] >> i) & 1) == 1);
    boolean fail = (((pc33Data[289] >> i) & 1) == 1);

    if (!fence)
    {
      return 545;
    }
    else if (fail)
    {
      return 34;
    }
    else
    {
      return 33;
    }
  }

  /**
   * Bit unit-1 of byte 928.
   */
  private int getStatusCode(int unit)
  {
    return (((pc33Data[928] >> (unit-1)) & 1) == 1) ? 34 : 33;
  }
}
