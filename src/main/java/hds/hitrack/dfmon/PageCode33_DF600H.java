/*
 * Decodes the larger 1696-byte page in the same way as the smaller variant, and adds controller
 * and secondary entries per configuration and readable component descriptions. Unlike the smaller
 * variant, the number of units for several grids comes from the page itself. getComponentMetrics
 * reads it lazily into unitCount on first use, and that value then stays cached for the object's
 * lifetime. The constructors follow the same three paths, except that the new-record path holds
 * DataStore.lock and the stream path always reads the first two trailing longs.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class PageCode33_DF600H
  extends PageCode33
{
  /**
   * Set to -1 until getComponentMetrics reads byte 120. Values outside 1 to 30 are stored as 30.
   */
  private int unitCount;

  public static int LENGTH = 1696;

  private static String reportSetting = null;

  private static int[] fullComponentIds =
    {1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14};

  private static int[] reducedComponentIds =
    {1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13};

  /**
   * Configuration 1 uses bits 0 to 3, and later configurations are shifted by 4. For example,
   * config 2, unit 2 tests bit 5.
   */
  private int getSwitchCode(int config, int unit)
  {
    if (config > 1)
      unit += 4;

    //--- return 0x22 if switch is ON
    //    return to "NORMAL" if switch is OFF
    return ((pc33Data[177] >> (unit-1)) & 1) == 0 ? 33 : 34;
  }

  private int getControllerCode(int cfgNo)
  {
    // The mask limits the bit to 0 or 1, so cfgNo 3 tests the same bit as cfgNo 1.
    return ((pc33Data[176] >> ((cfgNo-1) & 1)) & 1) == 0 ? 33 : 34;
  }

  private int getSecondaryCode(int cfgNo)
  {
    return ((pc33Data[178] >> ((cfgNo-1) & 1)) & 1) == 0 ? 33 : 34;
  }

  /**
   * The first argument selects the byte and the second selects the group. Groups above 2 read 4
   * bytes further on, so group 3, first argument 2, with reg 0xb4 reads byte 0xb9.
   */
  protected int cache600H(int unit, int group, int reg)
  {
    if (group > 2)
      reg += 4;

    int i = pc33Data[reg - 1 + unit];
    if ((group & 1) == 1)
    {
      // Odd groups decode the top three bits. The patterns 0x40 and 0xe0 fall through to 3.
      switch(i & 0xe0)
      {
      case 0x00: return 131;
      case 0x20: return 515;
      case 0x60: return 2051;
      case 0x80: return 4099;
      case 0xa0: return 8195;
      case 0xc0: return 16387;
      default:   return 3;
      }
    }
    else
    {
      // Even groups decode bits 3 and 4, and the pattern 0x10 gives 1090.
      switch(i & 0x18)
      {
      case 0x00: return 33;
      case 0x08: return 34;
      case 0x18: return 545;
      default:   return 1090;
      }
    }
  }

  /**
   * This decoder matches the smaller variant's cell decoder, except that the voltage flags start
   * at offset 16 and the cell states start at offset 400.
   */
  private int getCellCode(int unit, int cell, byte[] code30)
  {
    int voltOk = 1;
    unit--;
    cell--;

    try
    {
      if (code30 != null)
      {
        int fdo = ((((short)code30[16+15*unit+cell]) & 0x80) != 0) ? 1 : 0;
        voltOk = fdo;
      }
    }
    catch (Exception e) {}

    int cellOffset = 400 + unit * 8 + cell / 2;
    int i = pc33Data[cellOffset];
    if ((cell & 1) == 0)
    {
      i >>= 4;
    }

    switch(i & 0xf)
    {
    case 1: cell = voltOk != 0 ? 1121 : 18; break;
    case 8: cell = 610; break;
    case 9: cell = 97; break;
    case 11: cell = 18; break;
    case 13: cell = 33; break;
    default: cell = 1633; break;
    }

    return cell;
  }

  /**
   * Combines two bit tests. The register at reg+configNo gives 32 or 544, and the one 32 bytes
   * later adds 2 or 1. Both bits set gives 34, and a clear first bit with a set second bit gives
   * 546.
   */
  private int getPortCode(int configNo, int unit, int reg)
  {
    configNo--;
    unit--;
    return (((pc33Data[reg + configNo] >> unit) & 1) != 0 ? 32 : 544) |
      (((pc33Data[reg + 32 + configNo] >> unit) & 1) != 0 ? 2 : 1);
  }

  int fetchPageCodeSize(int pc)
  {
    switch (pc)
    {
    case 0x0030: return 480;
    case 0x003a: return 1456;
    case 0x003e: return 21616;
    default:     return 0;
    }
  }

  int getPageCodeSize(byte pc)
  {
    return fetchPageCodeSize((int)pc);
  }

  /**
   * For port ids, configNo 1 is labelled as the controller unit. For example, envId 4, config 3,
   * unit 2 produces " (Unit- 1/1)".
   */
  public String getComponentDescription(int envId, int configNo, int unit)
  {
    int i = configNo - 1;
    int j = unit - 1;
    String k = componentNames[envId];

    switch (envId)
    {
    case 2:
      switch (configNo)
      {
      case 1: k += "-0"; break;
      case 2: k += "-1"; break;
      default: break;
      }
      switch(unit)
      {
      case 1: k += " [Voltage]"; break;
      case 2: k += " [Mount]"; break;
      case 3: k += " [Switch]"; break;
      case 4: k += " [Charging]"; break;
      default: break;
      }
      break;

    case 4:
    case 5:
    case 8:
      if (configNo == 1)
        k += " (Ctl-Unit/" + j + ')';
      else
        k += " (Unit- " + j + '/' + (configNo - 2) + ')';
      break;

    // Ids 11 and 12 return early. Any other id not listed takes the superclass description, which
    // replaces the name from componentNames.
    case 11: //-- Controller Power
      switch(configNo)
      {
      case 1: return k + "[CTL-0]";
      case 2: return k + "[CTL-1]";
      default: return k;
      }

      case 12:
        switch(configNo)
        {
        case 1: return k + " #1";
        case 2: return k + " #2";
        default: return k;
        }
    default:
      k = super.getComponentDescription(envId, configNo, unit); break;
    }
    return k;
  }

  PageCode33_DF600H()
  {
    super((char)0x07);

    // Holding the lock makes finding space and writing the record one step for anyone else who
    // takes DataStore.lock.
    synchronized (DataStore.lock)
    {
      startAddress = DataStore.findSpace(type);
      prefixLength = 0;
      dataLength = 0;
      minDataLength = LENGTH;

      unitCount = -1;

      pc33Data = new byte[LENGTH];
      prefixData = new byte[32];

      DataStore.writeRecord(this);
    }
  }

  public PageCode33_DF600H(RandomAccessFile raf)
    throws IOException
  {
    super((char)0x07);

    prefixLength = raf.readShort();
    dataLength = raf.readShort();
    pc33Data = new byte[LENGTH];
    prefixData = new byte[32];
    minDataLength = LENGTH;

    raf.readFully(prefixData);
    raf.readFully(pc33Data);
    // Unlike the smaller variant, these two longs are read whatever the revision.
    pageCode30 = raf.readLong();
    pageCode3a = raf.readLong();
    unitCount = -1;

    if (currentRevision >= 0x208)
    {
      pageCode3e = raf.readLong();
      raf.readFully(new byte[40]);
    }
  }

  public PageCode33_DF600H(byte[] data)
  {
    super((char)0x07);

    prefixLength = 0;
    dataLength = 0;
    minDataLength = LENGTH;

    pc33Data = new byte[LENGTH];
    prefixData = new byte[32];

    store(data);

    unitCount = -1;
  }

  public int getComponent(int envId, int configNo, int unit, byte[] code30)
  {
    switch (envId)
    {
    case 1: return controller(0xb0);
    case 2: return getSwitchCode(configNo, unit);
    case 4: return getPortCode(configNo, unit, 0x100);
    case 5: return getPortCode(configNo, unit, 0xc0);
    case 6: return cache600H(configNo, unit, 0xb4);
    case 7: return getCellCode(configNo, unit, code30);
    case 8: return getPortCode(configNo, unit, 0x140);
    case 10: return getFlagCode(configNo, unit);
    case 14: return getStatusCode(configNo);
    case 11: return getControllerCode(configNo);
    case 12: return getSecondaryCode(configNo);
    case 13: return nas(configNo, unit, 0x182);
    default: return 0;
    }
  }

  public Metrics getComponentMetrics(int envId)
  {
    if (unitCount < 0)
    {
      unitCount = pc33Data[120];
      if (unitCount < 1 || unitCount > 30)
      {
        unitCount = 30;
      }
    }

    switch(envId)
    {
    case 1: return new Metrics(1, 1);
    case 2: return new Metrics(2, 4);
    // Port grids get one row more than unitCount, matching the controller row that descriptions
    // label as config 1. The cell grid has one row per unit.
    case 4: return new Metrics(unitCount + 1, 2);
    case 5: return new Metrics(unitCount + 1, 2);
    case 6: return new Metrics(4, 4);
    case 7: return new Metrics(unitCount, 15);
    case 8: return new Metrics(unitCount + 1, 2);
    case 10: return new Metrics(4, 2);
    case 14: return new Metrics(2, 1);
    case 13: return new Metrics(3, 1);
    case 11: return new Metrics(2, 1);
    case 12: return new Metrics(2, 1);
    default: return new Metrics(0, 0);
    }
  }

  /**
   * The reduced list omits only id 14.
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
    // Decodes six bytes at offset 112 using the platform default charset.
    return new String(pc33Data, 112, 6);
  }

  private int getFlagCode(int configNo, int unit)
  {
    // The fence and fail bits are read from bytes 384 and 385.
    int i = (configNo - 1) * 2 + (unit - 1);
    boolean fence = (((pc33Data[384] >> i) & 1) == 1);
    boolean fail = (((pc33Data[385] >> i) & 1) == 1);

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

  private int getStatusCode(int configNo)
  {
    // Bit configNo-1 of byte 1632.
    return (((pc33Data[1632] >> (configNo-1)) & 1) == 1) ? 34 : 33;
  }
}
