/*
 * Decodes a fixed 2864-byte page-33 status block for a disk array model, turning bits and nibbles
 * at fixed offsets into numeric state codes, labels and row/column sizes for each component type.
 * The data comes from a record file, from a raw byte array, or is allocated empty and registered
 * with DataStore under its lock. getComponents chooses which component types to report and resets
 * rowCount. The next getComponentMetrics call then recounts the used rows, and those counts size
 * the rows asked of getComponent and getComponentDescription. Several decoders and labels change
 * with byte 3 of the block, the same byte isDF700h tests.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class PageCode33_DF700 extends PageCode33 {

  /**
   * Size of pc33Data for every constructor and the minimum data length handed to the superclass.
   */
  public static int LENGTH = 2864;
  private static String trueCopyReport = null;
  /**
   * Component type ids handed out by getComponents when the TrueCopyReport setting is "yes".
   */
  private static int[] componentIdsFull = new int[] {1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 14, 15, 16};
  private static int[] componentIdsReduced = new int[] {1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 15, 16}; // without component 14
  // number of rows holding data, recomputed while below 1
  private int rowCount;

  PageCode33_DF700() {
    super((char)0x08); // DF700 page 33 type
    initialize();
  }

  /**
   * Fields are read in the record's layout, so the order of reads must not change: two shorts, 32
   * prefix bytes, LENGTH data bytes, three longs, then 40 bytes that are skipped. Setting rowCount
   * in between reads nothing from the file.
   */
  public PageCode33_DF700(RandomAccessFile raf) throws IOException {
    super((char)0x08); // DF700 page 33 type
    prefixLength = raf.readShort();
    dataLength = raf.readShort();
    pc33Data = new byte[LENGTH];
    prefixData = new byte[32];
    minDataLength = LENGTH;
    raf.readFully(prefixData);
    raf.readFully(pc33Data);
    pageCode30 = raf.readLong();
    pageCode3a = raf.readLong();
    rowCount = -1;
    pageCode3e = raf.readLong();
    raf.readFully(new byte[40]);
  }

  public PageCode33_DF700(byte[] data) {
    super((char)0x08); // DF700 page 33 type
    prefixLength = 0;
    dataLength = 0;
    minDataLength = LENGTH;
    pc33Data = new byte[LENGTH];
    prefixData = new byte[32];
    store(data);
    rowCount = -1;
  }

  PageCode33_DF700(int dummy) {
    super((char)0x08); // DF700 page 33 type
    initialize();
  }

  /**
   * DataStore.lock is held across findSpace and writeRecord so the space found cannot be claimed
   * by another writer before this record is written there.
   */
  private void initialize() {
    synchronized(DataStore.lock) {
      startAddress = DataStore.findSpace(type);
      prefixLength = 0;
      dataLength = 0;
      minDataLength = LENGTH;
      rowCount = -1;
      pc33Data = new byte[LENGTH];
      prefixData = new byte[32];
      DataStore.writeRecord(this);
    }
  }

  /**
   * Each data byte holds two rows: a zero-based even row uses bits 0-3 and an odd row uses bits
   * 4-7. For example, row 2, column 3 becomes row 1, column 2 and reads bit 6 of byte 310. A clear
   * bit gives 33 and a set bit gives 34.
   */
  private int getPairState(int row, int col) {
    row--;
    col--;

    if ((row&1) == 1) col += 4;
    int bit = (pc33Data[310+(row/2)] >> col) & 0x0001;
    return((bit == 0 ? 33 : 34));
  }
  private int getSingleState(int row) {
    row--;
    // Only the low bit of the zero-based row is used, so rows 1 and 3 both read bit 0.
    int bit = (pc33Data[309] >> (row&0x0001)) & 0x0001;
    return((bit == 0 ? 33 : 34));
  }


  /**
   * Rows are 1-based, and columns 3-4 read the byte four further on. Odd columns decode bits 5-7
   * and even columns decode bits 3-4. For example, row 2, column 3 at offset 0x13c reads byte 321
   * and takes the bits 5-7 branch. Bit patterns 0x40 and 0xe0 fall to the default code 3.
   */
  protected int cache700(int row, int col, int offset) {
    if (col > 2) // cache memory # 1-2 / 3-4
	offset += 4;

    byte data = pc33Data[offset-1+row];
    if ((col&0x0001) == 1) {
      switch(data&0x000000e0) {
        case 0x00000000: return 131;
        case 0x00000020: return 32771;
        case 0x00000060: return 2051;
        case 0x00000080: return 4099;
        case 0x000000a0: return 8195;
        case 0x000000c0: return 16387;
        default:         return 3;
      }
    }
    else {
      switch(data&0x00000018) {
        case 0x00000000: return 33;
        case 0x00000008: return 34;
        case 0x00000018: return 545;
        default:         return 1090;
      }
    }
  }

  /**
   * With no pc32Data, or an index past its end (the exception is swallowed), the malfunction flag
   * stays true.
   */
  private int getStatusCode(int row, int col, byte[] pc32Data) {
    row--;
    col--;

    boolean isMalfunction = true;
    try {
      if (pc32Data != null)
        isMalfunction = ((pc32Data[16 + (row*15) + (col)] & 0x0080) != 0x0000 ? true : false);
    } catch (Exception e) {}

    // Each row has 8 bytes from offset 528 holding 15 four-bit states: an even zero-based column
    // takes the high nibble. For example, row 3, column 5 reads the high nibble of byte 546. The
    // mask after the signed shift drops the sign bits.
    int offset = 528 + (row * 8) + (col/2);
    int state = pc33Data[offset];

    if ((col&0x0001) == 0) state = state >> 4;
    state = state & 0x0000000f;

    switch(state) {
      case  0x0000000d: return(33);
      case  0x00000001:
          if (isMalfunction) return(1121); else return(18);
      case  0x00000009: return(97);
      case  0x00000008: return(610);
      case  0x0000000b: return(18);
      default:          return(1633);
    }
  }

  /**
   * Two bit tables lie 32 bytes apart, and the row picks the byte while the column picks the bit.
   * The results are OR-ed together, so both bits set gives 32|2 = 34 and both clear gives 544|1 =
   * 545.
   */
  private int getDualFlag(int row, int col, int offset) {
    row--;
    col--;
    int set0 = ((pc33Data[offset + row] >> col) & 0x0001);
    int set1 = ((pc33Data[offset + 32 + row] >> col) & 0x0001);
    return(((set0 == 1 ? 32 : 544) |
            (set1 == 1 ? 2 : 1)));
  }


  int fetchPageCodeSize(int pageCode) {
    switch(pageCode) {
      case 0x30 : return 0x01e0; // 480 bytes
      // The 0x3a size depends on isDF700h; any page code not listed gives 0.
      case 0x3a : return (isDF700h() ? 4696 : 2356); // 4696 bytes on DF700H, else 2356
      case 0x3e : return 21616; // 21616 bytes
    }
    return 0;
  }


// External methods

  public int getComponent(int deviceType, int row, int column, byte[] pc32Data) {
    // Device type ids not listed here return 0.
    switch(deviceType) {
      case 1: return(controller(308));
      case 10: return(getControllerState(row, column));
      case 6: return(cache700(row, column, 0x013c));
      case 14: return(getFlagState(row));
      case 11: return(getSingleState(row));
      case 4: return(getDualFlag(row, column, 0x0188));
      case 5: return(getDualFlag(row, column, 0x0148));
      case 12: return(getLinkState(row));
      case 8: return(getDualFlag(row, column, 0x01c8));
      case 7: return(getStatusCode(row, column, pc32Data));
      case 2: return(getPairState(row, column));
      case 13: return(nas(row, column, 0x0182));
      case 15: return(getSlotState(row,column));
      case 16: return(getSensorState(row,column));
    }
    return(0);
  }

  public String getComponentDescription(int deviceType, int row, int column) {
    int controller = row - 1;
    int hostport = column - 1;
    int type = deviceType;
    String name = componentNames[type];
    switch(type) {
      case 2: {
        String desc = name + "-" + controller;
        switch(column) {
          case 1: desc += " [Voltage]"; break;
          case 2: desc += " [Mount]"; break;
          case 3: desc += " [Switch]"; break;
          case 4: desc += " [Charging]"; break;
        }
        return(desc);
      }
      case 11:
        if(row==1)return(name+"[CTL-0]");
        if(row==2)return(name+"[CTL-1]");
        return(name);
      // When byte 3 is 1, row 1 is the controller and unit numbers start at row 2. For example,
      // row 3 gives Unit-1, while without that byte it would be Unit-2.
      case 4: if(pc33Data[3]==1){
                            if(row==1)return(name + " (Ctlr/" + hostport + ")");
                            return(name + " (Unit-" + (row-2) + '/' + hostport + ')');
			  }
			  return(name + " (Unit-" + controller + '/' + hostport + ')');
      case 5: if(pc33Data[3]==1){
                                if(row==1)return(name + " (Ctlr/" + hostport + ')');
                              return(name + " (Unit-" + (row-2) + '/' + hostport + ')');
			    }
			    return(name + " (Unit-" + controller + '/' + hostport + ')');
      case 12: if(row==1)return(name+" #1");
                            if(row==2)return(name+" #2");
                            return(name);
      case 8: if(pc33Data[3]==1){
                                if(row==1)return(name + " (Ctlr/" + hostport + ')');
                                return(name + " (Unit-" + (row-2) + '/' + hostport + ')');
                              }
                              return(name + " (Unit-" + controller + '/' + hostport + ')');
      // The suffix after "NNC" depends on the column count in byte 1908. Rows 1 and 2 are the
      // alarms, and the later rows are split by the counts in bytes 1909-1912 into DIMM, PS, FAN
      // and Host Connector, in the same order getSlotState walks them.
      case 15:
        String strdot = "NNC";
        switch(pc33Data[1908]) {
          case 2: strdot += (hostport==0?'0':'2'); break;
          case 4: strdot += hostport; break;
          default: strdot += '-'; strdot += hostport;
        }
        strdot += ' ';
        switch(controller) {
          case 0: return strdot+"Alarm";
          case 1: return strdot+"Partial Alarm";
        }
        int nn = controller - 2;
        // DIMMs alternate A and B, so with at least four DIMMs, nn = 3 gives "DIMM B1".
        if (nn < pc33Data[1909]) return strdot + "DIMM " + ((nn&1)==0?'A':'B') + (nn/2);
        nn -= pc33Data[1909];
        if (nn < pc33Data[1910]) { if (nn==0) return strdot + "PS"; else return strdot + "PS-" + nn; }
        nn -= pc33Data[1910];
        if (nn < pc33Data[1911]) { if (nn==0) return strdot + "FAN"; else return strdot + "FAN-" + nn; }
        nn -= pc33Data[1911];
        if (nn < pc33Data[1912]) { if (nn==0) return strdot + "Host Connector"; else return strdot + "Host Connector" + nn; }
        return strdot + " UNKNOWN-" + nn;
      case 16: return(name + " (CTL-"+controller+", Port "+controller+(char)('A'+hostport)+')');

    }
    return super.getComponentDescription(deviceType, row, column);
  }

  public int getComponents()[] {
    rowCount = 0;
    if (trueCopyReport == null) {
      trueCopyReport = Config.getPString("TrueCopyReport", "yes").toLowerCase();
    }
    if (trueCopyReport.equals("yes")) {
      return componentIdsFull;
    }
    return componentIdsReduced;
  }

  int getPageCodeSize(byte pc) {
    return fetchPageCodeSize(pc);
  }

  public Metrics getComponentMetrics(int deviceType) {
    // rowCount becomes one more than the last of 32 rows whose 8 status bytes at 528 are not all
    // zero. For example, if rows 0 and 5 hold data, rowCount is 6. An all-zero block leaves it at
    // 0, so the scan repeats on every call.
    if (rowCount < 1) {
	rowCount = 0;
      int y = 0;
      for (int x = 0; x < 32; x++) {
        boolean gotOne = false;
        for (y = 0; !gotOne && y < 8; y++) {
          if (pc33Data[528+(x*8)+y] != 0x00) {
	    gotOne = true;
          }
        }
        if (gotOne) rowCount = x+1;
      }
    }
    int ctlr0offset = (pc33Data[3] == 1 ? 1 : 0); // DF700H has an extra row
    switch(deviceType) {
      case 1: return(new Metrics(1, 1));
      case 2: return(new Metrics(pc33Data[3] == 1 ? 4 : 2, 4));
      case 6: {
          switch ((int)pc33Data[3]) {
            case 2:
            case 4:
              return(new Metrics(1, 4));
            default:
              return(new Metrics(pc33Data[3] == 0 ? 2 : 4, 4));
	  }
      }
      case 14: return(new Metrics(2, 1));
      case 10: {
          switch ((int)pc33Data[3]) {
            case 1:
              return(new Metrics(4, 2));
            case 4:
              return(new Metrics(1, 2));
            default:
              return(new Metrics(2, 2));
          }
      }
      case 4: return(new Metrics(rowCount + ctlr0offset, 2));
      case 5: return(new Metrics(rowCount + ctlr0offset, 2));
      case 12: return(new Metrics(2, 1));
      case 8: return(new Metrics(rowCount + ctlr0offset, 2));
      // The 15 here matches the 15 nibble columns per row decoded by getStatusCode.
      case 7: return(new Metrics(rowCount, 15));
      case 11: return(new Metrics(2, 1));
      case 13: return(new Metrics(3, 1));
      case 16: return(new Metrics(2, 4));
      // The row total is the two alarm rows plus the four group counts, and the column count comes
      // from byte 1908.
      case 15: int num = 2; // 2=Alarm,Partial Alarm
              for (int x = 1909; x <= 1912; x++) {
                       num += pc33Data[x];
              }
              return(new Metrics(num, pc33Data[1908]));
    }
    return(new Metrics(0,0));
  }

  public String getVersion() {
    // Eight bytes from offset 8, turned into characters with the platform default charset.
    return new String(pc33Data, 8, 8);
  }

// Internal methods

  private int getSensorState(int row, int column) {
    int bit = column-1;
    // For rows 1 and 2, the installed bits are in bytes 0x6c0-0x6c1 and the failure bits in
    // 0x6c2-0x6c3. A missing part reports 545 before its failure bit is checked.
    boolean installed = (((pc33Data[(0x06bf)+row] >> bit) & 0x01) == 1);
    boolean failure = (((pc33Data[(0x06c1)+row] >> bit) & 0x01) == 1);
    if (installed == false) return(545);
    if (failure) return(34);
    return(33);
  }

  boolean isDF700h() {
    if (pc33Data != null) {
      return(pc33Data[3] == 1);
    }
    else
    if (device != null) {
      // With no data block, the status bit 0x00100000 of the attached device answers instead.
      return((device.getStatus()&0x00100000) != 0);
    }
    return(false);
  }

  private int getControllerState(int row, int column) {
    // Two columns per row are packed into one byte. For example, row 2, column 1 tests bit 2 of
    // 0x208 for installed and of 0x209 for failure.
    int bit = ((row-1)*2)+(column-1);
    boolean installed = (((pc33Data[(0x0208)] >> bit) & 0x01) == 1);
    boolean failure = (((pc33Data[(0x0209)] >> bit) & 0x01) == 1);
    if (installed == false) return(545);
    if (failure) return(34);
    return(33);
  }

  private int getSlotState(int row, int column) {
    int start = 1844;
    // Column 1 uses the group tables from 1844, and any other column uses those from 1876.
    if (column > 1) start = 1876;
    row--;
    int pos = 0;
    switch (row) {
      case 0: pos = 1840; break;
      case 1: pos = 1841; break;
      default: row -= 2;
    }
    // For rows 1 and 2, one bit of byte 1840 or 1841 is read: bit 0, except when byte 1908 is 2
    // and the column is above 1, which reads bit 2.
    if (pos > 0) { int offset;
      int num1 = pc33Data[pos];
      if (pc33Data[1908] == 2) {
        if (column > 1)
          num1 = num1 >> 2;
        else
          num1 = num1 >> (column-1);
      }
      num1 = num1 & 1;
      offset = 34;
      if (num1==0)offset = 33;
      return(offset);
    }
    int offset = 0;
    int num1, num2;
    // The remaining rows walk the groups counted in bytes 1909-1912, each with a pair of bytes for
    // installed and state. For example, with 4 DIMMs, row 7 becomes index 4, which passes the DIMM
    // group and reads bit 0 of bytes start+2 and start+3. A row past every group gives 544.
    for (int x = 1909; x <= 1912; x++) {
      if (row < pc33Data[x]) {
        num1 = (int)pc33Data[start + offset];
        num2 = (int)pc33Data[start + offset + 1];
        num1 = (num1 >> row);
        num2 = (num2 >> row);
        num1 = num1 & 1;
        num2 = num2 & 1;
        if (num1 == 0) return(545);
        if (num2 == 0) return(33);
        return(34);
      }
      row -= pc33Data[x];
      offset += 2;
    }
    return(544);
  }

  @Override
  public void store(byte [] pc33Data) {
    super.store(pc33Data);
  }

  private void checkIntegrity() throws Exception {
  }

  private int getFlagState(int row) {
    // One bit per row in byte 1696, with row 1 at bit 0.
    boolean bit = (((pc33Data[1696] >> (row-1)) & 0x00000001) == 1);
    if (bit) return 34;
    return(33);
  }

  private int getLinkState(int row) {
    row--;
    // As in getSingleState, only the low bit of the zero-based row picks the bit of byte 312.
    int bit = (pc33Data[312] >> (row&0x0001)) & 0x0001;
    return((bit == 0 ? 33 : 34));
  }

}
