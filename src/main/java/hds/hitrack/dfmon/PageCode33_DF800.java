/*
 * Reads a fixed 7712-byte status block as a set of component grids whose layout depends on the
 * variant byte at pc33Data[3]. Each constructor allocates pc33Data, and the file and byte-array
 * constructors fill it and then call setDriveMetrics, which scans it to size the variable grids.
 * Callers take ids from getComponents, size each grid with getComponentMetrics, and decode cells
 * with getComponent, which reads bits at fixed offsets. Row and column arguments are 1-based, and
 * most decoders shift them to 0-based before indexing.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class PageCode33_DF800 extends PageCode33 {
    /**
     * Size of pc33Data in every constructor, also used as minDataLength.
     */
    static public int LENGTH = 7712;
    /**
     * Lower-cased TrueCopyReport setting, read on the first getComponents call and then shared by
     * all instances; later config changes are not seen.
     */
    private static String trueCopyReportMode = null;
    /**
     * Id list used when TrueCopyReport is yes; it differs from altComponentIds only in having 16
     * where the other has 17.
     */
    private static int[] componentIds = new int[]{1, 2, 4, 5, 6, 7, 8, 11, 12, 14, 16, 18};
    private static int[] altComponentIds = new int[]{1, 2, 4, 5, 6, 7, 8, 11, 12, 14, 17, 18};
    /**
     * Values of pc33Data[3] that tell variants apart; the switches below match on the same literal
     * values rather than on these names.
     */
    static final int DF800M = 0;
    static final int DF800H = 1;
    static final int DF800S = 2;
    static final int DF800SA = 4;
    static final int DF800HX = 16;
    /**
     * Row counts for the grids of components 5, 4 and 8, set by setDriveMetrics as the highest
     * nonzero index plus one.
     */
    private int rowCount5;
    private int rowCount4;
    private int rowCount8;
    /**
     * Row and column counts for the slot grid of component 7; highColumn ends as either 15 or 30.
     */
    private int lowRow;
    private int highColumn;

    PageCode33_DF800() {
        super('\t');
        // Holding DataStore.lock keeps other holders of the lock from running between findSpace
        // and writeRecord.
        synchronized (DataStore.lock) {
            this.startAddress = DataStore.findSpace(this.type);
            this.prefixLength = 0;
            this.dataLength = 0;
            this.minDataLength = LENGTH;
            this.pc33Data = new byte[LENGTH];
            this.prefixData = new byte[32];
            DataStore.writeRecord(this);
        }
    }

    public PageCode33_DF800(RandomAccessFile file) throws IOException {
        super('\t');
        // Fields are read in fixed record order: two shorts, the 32-byte prefix, LENGTH data
        // bytes, three longs, then 40 skipped bytes; reordering breaks reading stored records.
        this.prefixLength = file.readShort();
        this.dataLength = file.readShort();
        this.pc33Data = new byte[LENGTH];
        this.prefixData = new byte[32];
        this.minDataLength = LENGTH;
        file.readFully(this.prefixData);
        file.readFully(this.pc33Data);
        // Metrics come only from pc33Data, so they must be computed after it is filled.
        this.setDriveMetrics();
        this.pageCode30 = file.readLong();
        this.pageCode3a = file.readLong();
        this.pageCode3e = file.readLong();
        // Consumes the trailing bytes so the file pointer ends past the whole record.
        file.readFully(new byte[40]);
    }

    public PageCode33_DF800(byte[] data) {
        super('\t');
        this.prefixLength = 0;
        this.dataLength = 0;
        this.minDataLength = LENGTH;
        this.pc33Data = new byte[LENGTH];
        this.prefixData = new byte[32];
        this.store(data);
        this.setDriveMetrics();
    }

    /**
     * Item 1 uses bit 0 and item 2 uses bit 1, while items 3 onward skip to bit 4 and up: item 3
     * gives bit 4 and item 6 gives bit 7. Units 1-4 take their presence bit from byte 402 and
     * higher units from byte 407; an absent unit returns 545.
     */
    private int decodeBranchState(int unit, int item) {
        --unit;
        int bit;
        if ((bit = item - 1) > 1) {
            bit += 2;
        }

        int bits = 0;
        if (unit < 4) {
            bits = this.pc33Data[402] >> unit;
        } else {
            bits = this.pc33Data[407] >> unit - 4;
        }

        if ((bits & 1) == 0) {
            return 545;
        } else {
            bits = 0;
            if (unit < 4) {
                bits = this.pc33Data[403 + unit] >> bit;
            } else {
                bits = this.pc33Data[404 + unit] >> bit;
            }

            // Items 3 and 4 (bits 4 and 5) give 36 or 52, and the other items give 33 or 34.
            switch (bit) {
                case 4:
                case 5:
                    return (bits & 1) == 0 ? 36 : 52;
                default:
                    return (bits & 1) == 0 ? 33 : 34;
            }
        }
    }

    /**
     * Reads bit (index-1)&3 of byte 401. Indexes 1 and 2 give 33 when clear and 34 when set; index
     * 3 gives 1 when clear and 33 when set. Index 5 wraps to bit 0.
     */
    private int decodeCtlState(int index) {
        --index;
        int bit = index & 3;
        int bits = this.pc33Data[401] >> bit;
        if (bit < 2) {
            return (bits & 1) == 0 ? 33 : 34;
        } else {
            return (bits & 1) == 0 ? 1 : 33;
        }
    }

    /**
     * Reads the byte at offset-1+index, four bytes further on for items 3 and 4; e.g. index 2,
     * item 3 and offset 416 read byte 421. Odd items map the top three bits and even items map
     * bits 3-4.
     */
    protected int cache800(int index, int item, int offset) {
        if (item > 2) {
            offset += 4;
        }

        byte value = this.pc33Data[--offset + index];
        if ((item & 1) == 1) {
            switch (value & 224) {
                case 128:
                    return 65539;
                case 160:
                    return 32771;
                case 192:
                    return 16387;
                default:
                    return 3;
            }
        } else {
            switch (value & 24) {
                case 0:
                    return 33;
                case 8:
                    return 34;
                case 24:
                    return 545;
                default:
                    return 1090;
            }
        }
    }

    /**
     * A set bit in the bitmap at 6688 (four bytes per row, one bit per column) wins and returns
     * 18. Otherwise the 4-bit code packed at 832 is mapped, with 15 bytes per row and two columns
     * per byte. Code 1 also needs the presence flag, bit 7 of status[16+row*30+column]; a null
     * status, or any exception while reading it, leaves it counted as present.
     */
    private int decodeSlotState(int row, int column, byte[] status) {
        --row;
        --column;
        int nibble = 0;
        int present = 1;

        try {
            if (status != null) {
                present = (status[16 + row * 30 + column] & 128) != 0 ? 1 : 0;
            }
        } catch (Exception e) {
        }

        if ((this.pc33Data[6688 + row * 4 + column / 8] >> column % 8 & 1) != 0) {
            return 18;
        } else {
            nibble = this.pc33Data[832 + row * 15 + column / 2];
            // Even columns sit in the high nibble; the &15 below strips the sign bits the shift
            // keeps from a negative byte.
            if ((column & 1) == 0) {
                nibble >>= 4;
            }

            switch (nibble & 15) {
                case 1:
                    return present != 0 ? 1121 : 18;
                case 8:
                    return 610;
                case 9:
                    return 97;
                case 11:
                    return 18;
                case 13:
                    return 33;
                default:
                    return 1633;
            }
        }
    }

    /**
     * ORs two bit tests: the byte at offset+unit-1 gives 32 when the port bit is set and 544 when
     * clear, and the byte 64 further on gives 2 or 1. Both set gives 34, and neither set gives
     * 545.
     */
    private int decodePortState(int unit, int port, int offset) {
        --unit;
        --port;
        return ((this.pc33Data[offset + unit] >> port & 1) != 0 ? 32 : 544) | ((this.pc33Data[offset + 64 + unit] >> port & 1) != 0 ? 2 : 1);
    }

    /**
     * Only page codes 48, 58 and 62 have a size, and the last two depend on the variant byte; any
     * other code returns 0.
     */
    int fetchPageCodeSize(int pageCode) {
        switch (pageCode) {
            case 48:
                return 1960;
            case 58:
                switch (this.pc33Data[3]) {
                    case 0:
                        return 5296;
                    case 1:
                        return 7056;
                    case 2:
                    case 4:
                        return 3536;
                    default:
                        return 10416;
                }
            case 62:
                switch (this.pc33Data[3]) {
                    case 0:
                        return 103688;
                    case 1:
                        return 138248;
                    case 2:
                    case 4:
                        return 69128;
                    default:
                        return 259208;
                }
            default:
                return 0;
        }
    }

    /**
     * Sends a component id to its decoder with the grid position; ids with no case return 0, and
     * status is only used by slot component 7.
     */
    public int getComponent(int component, int row, int column, byte[] status) {
        switch (component) {
            case 1:
                return this.controller(400);
            case 2:
                return this.decodeBranchState(row, column);
            case 3:
            case 9:
            case 10:
            case 13:
            case 15:
            default:
                break;
            case 4:
                return this.decodePortState(row, column, 560);
            case 5:
                return this.decodePortState(row, column, 432);
            case 6:
                return this.cache800(row, column, 416);
            case 7:
                return this.decodeSlotState(row, column, status);
            case 8:
                return this.decodePortState(row, column, 688);
            case 11:
                return this.decodeCtlState(row);
            case 12:
                return this.decodeHduState(row);
            case 14:
                return this.decodeLinkState(row);
            case 16:
                return this.decodeCtlPortState(row, column);
            case 17:
                return this.decodeRepairState(row, column);
            case 18:
                return this.decodeFlagState(row, column);
        }

        return 0;
    }

    /**
     * Appends a position label to the base name from componentNames; components with no case here
     * use the superclass text instead.
     */
    public String getComponentDescription(int component, int row, int column) {
        int rowIndex = row - 1;
        int columnIndex = column - 1;
        String description = componentNames[component];
        switch (component) {
            case 2:
                // Branch units are shown 0-based: row 3, column 2 gives "-2 [Mount]".
                description = description + "-" + (row - 1);
                switch (column) {
                    case 1:
                        description = description + " [Voltage]";
                        break;
                    case 2:
                        description = description + " [Mount]";
                        break;
                    case 3:
                        description = description + " [Assistant Charging]";
                        break;
                    case 4:
                        description = description + " [Initial Charging]";
                        break;
                    case 5:
                        description = description + " [Interface]";
                        break;
                    case 6:
                        description = description + " [Charge Circuit]";
                }
                break;
            case 4:
            case 5:
            case 8:
                switch (this.pc33Data[3]) {
                    case 1:
                    case 16:
                        // On variants 1 and 16, row 1 is the controller and units start at row 2,
                        // so row 3 is labelled Unit-1.
                        if (row == 1) {
                            description = description + " (Ctrlr/" + columnIndex + ')';
                        } else {
                            description = description + " (Unit-" + (row - 2) + '/' + columnIndex + ')';
                        }
                        break;
                    default:
                        description = description + " (Unit-" + rowIndex + '/' + columnIndex + ')';
                }
                break;
            case 11:
                switch (row) {
                    case 1:
                        description = description + "[CTL-0]";
                        break;
                    case 2:
                        description = description + "[CTL-1]";
                        break;
                    case 3:
                        description = description + "[BK-Less Valid]";
                }
                break;
            case 12:
                switch (row) {
                    case 1:
                        description = description + " #1";
                        break;
                    case 2:
                        description = description + " #2";
                }
                break;
            case 16:
                description = description + " (CTL-" + rowIndex + ", Port " + rowIndex + (char) (65 + columnIndex) + ')';
                break;
            // Here the row picks one of two labels, which replace the base name entirely.
            case 17:
                if (row == 1) {
                    description = "SA SubSystem Replacement - " + columnIndex;
                } else {
                    description = "Repair HDU Insertion - " + columnIndex;
                }
                break;
            default:
                description = super.getComponentDescription(component, row, column);
        }

        return description;
    }

    /**
     * The default is yes, and any other value selects the list with 17 in place of 16.
     */
    public int[] getComponents() {
        if (trueCopyReportMode == null) {
            trueCopyReportMode = Config.getPString("TrueCopyReport", "yes").toLowerCase();
        }

        return "yes".equals(trueCopyReportMode) ? componentIds : altComponentIds;
    }

    int getPageCodeSize(byte pageCode) {
        return this.fetchPageCodeSize(pageCode);
    }

    /**
     * Grids 4, 5, 7 and 8 use the counts from setDriveMetrics, while the rest are fixed or depend
     * on the variant byte; ids without a grid get 0 by 0.
     */
    public Metrics getComponentMetrics(int component) {
        switch (component) {
            case 1:
                return new Metrics(1, 1);
            case 2:
                return new Metrics(6, 6);
            case 3:
            case 9:
            case 10:
            case 13:
            case 15:
            default:
                return new Metrics(0, 0);
            case 4:
                return new Metrics(this.rowCount4, 2);
            case 5:
                switch (this.pc33Data[3]) {
                    case 1:
                    case 16:
                        return new Metrics(this.rowCount5, 4);
                    default:
                        return new Metrics(this.rowCount5, 2);
                }
            case 6:
                switch (this.pc33Data[3]) {
                    case 0:
                        return new Metrics(2, 4);
                    case 2:
                    case 4:
                        return new Metrics(1, 4);
                    default:
                        return new Metrics(4, 4);
                }
            case 7:
                return new Metrics(this.lowRow, this.highColumn);
            case 8:
                return new Metrics(this.rowCount8, 2);
            case 11:
                return new Metrics(3, 1);
            case 12:
                return new Metrics(1, 1);
            case 14:
                return new Metrics(2, 1);
            case 16:
                switch (this.pc33Data[3]) {
                    case 0:
                        return new Metrics(2, 4);
                    case 2:
                    case 4:
                        return new Metrics(2, 2);
                    default:
                        return new Metrics(2, 8);
                }
            case 17:
                return new Metrics(2, 2);
            case 18:
                switch (this.pc33Data[3]) {
                    case 0:
                    case 2:
                    case 4:
                        return new Metrics(2, 1);
                    default:
                        return new Metrics(2, 2);
                }
        }
    }

    /**
     * Variant 1 and any unlisted value share the default name.
     */
    String getReportName() {
        switch (this.pc33Data[3]) {
            case 0:
                return "htdf8mp";
            case 2:
                return "htdf8sp";
            case 4:
                return "htdf8sap";
            case 16:
                return "htdf8hxp";
            default:
                return "htdf8hp";
        }
    }

    /**
     * The version is the 8 bytes from offset 8, decoded with the platform default charset.
     */
    public String getVersion() {
        return new String(this.pc33Data, 8, 8);
    }

    /**
     * Installed bits start at 5744 and failed bits four bytes later, each read from the byte at
     * 2*(ctl-1) with one bit per port. Not installed gives 545; installed gives 34 if failed and
     * 33 if not.
     */
    private int decodeCtlPortState(int ctl, int port) {
        --ctl;
        --port;
        boolean installed = (this.pc33Data[5744 + ctl * 2] >> port & 1) == 1;
        boolean failed = (this.pc33Data[5748 + ctl * 2] >> port & 1) == 1;
        if (!installed) {
            return 545;
        } else {
            return failed ? 34 : 33;
        }
    }

    /**
     * Same scheme as decodeCtlPortState, but with one byte per index at 5752 for installed and
     * 5756 for failed.
     */
    private int decodeFlagState(int index, int bit) {
        --index;
        --bit;
        boolean installed = (this.pc33Data[5752 + index] >> bit & 1) == 1;
        boolean failed = (this.pc33Data[5756 + index] >> bit & 1) == 1;
        if (!installed) {
            return 545;
        } else {
            return failed ? 34 : 33;
        }
    }

    /**
     * A set bit in byte 5760+index-1 gives 34, and a clear bit gives 545.
     */
    private int decodeRepairState(int index, int bit) {
        --index;
        --bit;
        boolean set = (this.pc33Data[5760 + index] >> bit & 1) == 1;
        return set ? 34 : 545;
    }

    // Derives the grid sizes reported by getComponentMetrics from the highest populated entries.
    void setDriveMetrics() {
        int offset = 0;
        int firstRow = 0;
        this.rowCount5 = 0;
        this.rowCount4 = 0;
        this.rowCount8 = 0;
        this.lowRow = 0;
        this.highColumn = 0;
        int rowLimit;
        // The variant byte sets how many rows are scanned and whether the port bytes start one
        // place later (offset 1 for variant 1 and unlisted values).
        switch (this.pc33Data[3]) {
            case 0:
                rowLimit = 24;
                break;
            case 1:
                rowLimit = 32;
                offset = 1;
                break;
            case 2:
                rowLimit = 16;
                break;
            case 4:
                rowLimit = 16;
                break;
            default:
                rowLimit = 60;
                offset = 1;
        }

        // Rows are scanned from the top down, so the first nonzero entry found is the highest. A
        // hit at row 0 leaves the count at 0, the same as no hit, and both end as 1 after the
        // increments below.
        for (int row = rowLimit - 1; row >= 0; --row) {
            for (int column = 29; column >= 0; --column) {
                // Same packing as decodeSlotState: 15 bytes per row, with odd columns in the low
                // nibble.
                int packed = this.pc33Data[832 + row * 15 + column / 2];
                int nibble;
                if ((column & 1) != 0) {
                    nibble = packed & 15;
                } else {
                    nibble = packed >> 4;
                }

                if (nibble != 0 && column > this.highColumn) {
                    this.highColumn = column;
                }

                if (firstRow == 0 && nibble != 0) {
                    firstRow = row;
                }
            }

            if (this.rowCount5 == 0 && this.pc33Data[432 + row + offset] != 0) {
                this.rowCount5 = row;
            }

            if (this.rowCount4 == 0 && this.pc33Data[560 + row + offset] != 0) {
                this.rowCount4 = row;
            }

            if (this.rowCount8 == 0 && this.pc33Data[688 + row + offset] != 0) {
                this.rowCount8 = row;
            }
        }

        ++this.rowCount5;
        ++this.rowCount4;
        ++this.rowCount8;
        this.lowRow = firstRow + 1;
        // The column count snaps to one of two widths: a highest used column of 9 gives 15, and 20
        // gives 30.
        if (this.highColumn <= 15) {
            this.highColumn = 15;
        } else {
            this.highColumn = 30;
        }

    }

    /**
     * Each store recomputes the metrics so grid sizes follow the new data.
     */
    public void store(byte[] data) {
        super.store(data);
        this.setDriveMetrics();
    }

    /**
     * Index 1 or 2 selects bit 0 or 1 of byte 1696; set gives 34 and clear gives 33.
     */
    private int decodeLinkState(int index) {
        return ((this.pc33Data[1696] >> index - 1 & 1) == 1) ? 34 : 33;
    }

    /**
     * Only the low bit of index-1 is used, so indexes 1 and 3 read the same bit of byte 412.
     */
    private int decodeHduState(int index) {
        --index;
        return (this.pc33Data[412] >> (index & 1) & 1) == 0 ? 33 : 34;
    }
}
