/*
 * Decodes a 251-byte status page whose battery, controller, AC, power, fan, cache and drive states
 * sit at fixed offsets. Three constructors build a blank record placed in the data store, a record
 * read back from the store, or a fresh packet split by store. Each condition helper reads bits at
 * a fixed page offset and returns a detail flag combined with NORMAL or ERROR.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class PageCode33_DF300 extends PageCode33 {
	public final static int LENGTH = 251;

	/**
	 * Components walked by compare; AC (3) is not among them.
	 */
	private static final int[] componentIds = {
		1,
		2,
		4,
		5,
		6,
		7
	};
	private static final int[] spareComponentIds = {
		1, 2, 4, 5, 6, 7
	};
	private static final int[] allComponentIds = {
		1, 2, 3, 4, 5, 6, 7
	};

	// Constructor for a blank information set
	public PageCode33_DF300() {
		super((char)3);
		// Space is reserved and the empty record written at once, so the record has a store
		// address from the start.
		this.startAddress = DataStore.findSpace(type);
		prefixLength = 0;
		dataLength = 0;
		pc33Data = new byte[LENGTH];
		prefixData = new byte[PageCode33.PREFIX_LENGTH];
		DataStore.writeRecord(this);
	}

	// Constructor for an 'old' information set
	public PageCode33_DF300(RandomAccessFile dataStore) throws IOException {
		super((char)3);
		prefixLength = dataStore.readShort();
		dataLength = dataStore.readShort();
		pc33Data = new byte[LENGTH];
		prefixData = new byte[PageCode33.PREFIX_LENGTH];
		dataStore.readFully(prefixData);
		dataStore.readFully(pc33Data);
		// Older stores lack the linked addresses; revision 520 adds the third address and 40
		// filler bytes, matching dataStoreWrite.
		if (currentRevision >= 519) {
			pageCode30 = dataStore.readLong();
			pageCode3a = dataStore.readLong();
		}
		if (currentRevision >= 520) {
			pageCode3e = dataStore.readLong();
			byte[] filler = new byte[40];
			dataStore.readFully(filler);
		}
	}

	// Constructor for a 'new' incoming information packet
	public PageCode33_DF300(byte[] arg) {
		super((char)3);
		prefixLength = 0;
		dataLength = 0;
		pc33Data = new byte[LENGTH];
		prefixData = new byte[PageCode33.PREFIX_LENGTH];
		store(arg);
	}

	/**
	 * Reads byte 8; data 1 tests bits 0 and 2, and any other value tests the bits one higher. Both
	 * bits set means normal and only the low bit set means an error, e.g. 0x01 gives
	 * INSTALLED|ERROR.
	 */
	private int acCondition(int data)	{
		int retVal = SIZEDATA;
		int val = 0;

		val = pc33Data[8];
		if (data != 1)
		    val = val >> 1;

		switch(val & 5)	{	/* 00000101 */
			case 1:	retVal = INSTALLED|ERROR;	break;
		        case 5:	retVal = INSTALLED|NORMAL;		break;
			default:	retVal = NOT_INSTALLED|NORMAL;	break;
		}
		return retVal;
	}

	private int batteryCondition()	{
		int retVal = 0;

		// Bit 0 selects ERROR and bit 1 adds BACKUP_AVAILABLE.
		switch (pc33Data[2] & 3)	{
			case 0:		retVal = NORMAL;		break;
			case 1:		retVal = ERROR;  		break;
			case 2:		retVal = BACKUP_AVAILABLE|NORMAL;break;
			case 3:		retVal = BACKUP_AVAILABLE|ERROR;break;
		}
		return retVal;
	}

	/**
	 * Uses the low six bits of byte 10 shifted right by col-1. Row 1 tests bits 0 and 2, e.g. 0x04
	 * gives INSTALLED|NORMAL.
	 */
	private int shiftedStatus(int row, int col)	{
		int valByte = 0;
		int retVal = SIZEDATA;
		valByte = (pc33Data[10] & 63) >> (col-1);

		if(row == 1)	{
			switch (valByte & 5)	{
				case 4:	retVal = INSTALLED|NORMAL;			break;
				case 5: retVal = INSTALLED|ERROR;	break;
				default: retVal = NOT_INSTALLED|NORMAL;	break;
			}
		}	else	{
			switch (valByte & 20)	{
				case 4:  retVal = INSTALLED|NORMAL;		break;
				case 17: retVal = INSTALLED|ERROR;	break;
				default: retVal = NOT_INSTALLED|NORMAL;	break;
			}
		}

		return retVal;
	}

	/**
	 * A number above 3 gives 14 (LOGIC_ERROR). Otherwise offset 0 returns the raw byte at
	 * 8+2*number, and any other offset checks bit 4 of byte 7+2*number.
	 */
	private int pathStatus(int number, int offset)	{
		int bits = 0;
		int offBase = 7;
		if (number > 3)	{
			bits = 14;
		}	else	{
			if (offset == 0)	{
				bits = pc33Data[offBase+(2*number)+1];
			}	else	{
				bits = ((int)pc33Data[offBase+(2*number)] & 16) == 16
						? NOT_INSTALLED : INSTALLED;
			}
		}
		return bits;
	}

	/**
	 * Each row takes three bytes from offset 15, with two drives per byte, e.g. row 2 col 3 reads
	 * the high nibble of pc33Data[19].
	 */
	private int driveCondition(int row0, int col0)	{
		row0--; col0--;			// shift to a proper index
		int pos = 15+row0*3;
		pos += col0/2;
		int valByte = pc33Data[pos];
		if ((col0 & 1) == 0)	valByte >>= 4;		// Even columns are in the high nibble
		switch(valByte & 15) {
		case 1:		return UNDEFINED|INSTALLED|NORMAL;
		case 8:		return NOT_INSTALLED|DEFINED|NORMAL;
		case 9:		return INSTALLED|DEFINED|NORMAL;
		case 11:	return DRIVE_BLOCKED|ERROR;
		case 13:	return INSTALLED|NORMAL;
		default:	return UNDEFINED|NOT_INSTALLED|NORMAL;
		}
	}

	/**
	 * The version is six bytes from offset 191, decoded with the platform default charset.
	 */
	public String getVersion() {
		return new String(pc33Data,191,6);
	}

	/**
	 * Bit row-1 of byte 5 marks the fan present, and the same bit of byte 6 marks an error.
	 */
	private int fanCondition(int row0)	{
		int fanA = pc33Data[5] >> (row0-1);
		int fanB = pc33Data[6] >> (row0-1);
		if ((fanA & 1) != 0)	{
			if ((fanB & 1) != 0)	{
		            return INSTALLED|ERROR;
			}	else	{
		            return INSTALLED|NORMAL;
			}
		}
		return NOT_INSTALLED|NORMAL;
	}

	public int[] getComponents() {
		return componentIds;
	}
	
	public Metrics getComponentMetrics(int type) {
		Metrics result = new Metrics(0,0);
		switch (type) {
		case BATTERY:	return new Metrics(1,1);
		case CONTROLLER: return new Metrics(1,1);
		case AC:		return new Metrics(2,2);
		case PS:		return new Metrics(1,8);
		case FAN:		return new Metrics(1,4);
		// Cache rows come from page byte 7, so the row count depends on the received data.
		case CACHE:		return new Metrics(pc33Data[7],2);
		case DRIVE:		return new Metrics(5,5);
		}
		return result;
	}
	
	/**
	 * Maps each component to its helper; AC and PS pass the row as the selector, and unknown types
	 * give 0.
	 */
	public int getComponent(int type, int row, int col, byte unused) {
		switch (type) {
		case BATTERY:	return batteryCondition();
		case CONTROLLER: return controller(2);
		case AC:		return acCondition(row);
		case PS:		return powerCondition(row);
		case FAN:		return fanCondition(row);
		case CACHE:		return cache350(row, col, 202);
		case DRIVE:		return driveCondition(row, col);
		}
		return 0;
	}

	/**
	 * Bit data-1 of byte 3 marks presence and the same bit of byte 4 marks normal operation;
	 * present without that bit is an error.
	 */
	private int powerCondition(int data)	{
		int powerA = pc33Data[3] >> (data-1);
		int powerB = pc33Data[4] >> (data-1);
		if ((powerA & 1) == 0) {
			return NOT_INSTALLED|NORMAL;
		}	else	{
			if ((powerB & 1) == 1) {
				return INSTALLED|NORMAL;
			}	else	{
				return INSTALLED|ERROR;
			}
		}
	}
}
