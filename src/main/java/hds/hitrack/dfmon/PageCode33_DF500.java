/*
 * Decodes a 464-byte status page covering controller, battery, power, fan, cache, drive, enclosure
 * and loop states. The constructors mirror the 251-byte variant's, and each sets minDataLength to
 * 464 so store can check the packet length. Drive decoding may consult separate drive data passed
 * to getComponent. fetchPageCodeSize gives the linked record sizes that getPageCodePointer relies
 * on.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class PageCode33_DF500 extends PageCode33 {
public static int LENGTH = 464;

	private int[] componentIds = {
		CONTROLLER,
		BATTERY,
		PS,
		FAN,
		CACHE,
		DRIVE,
		ENCLOSURE,
		LOOP
	};

	// Constructor for a blank information set
	PageCode33_DF500() {
		super((char)4);
		this.startAddress = DataStore.findSpace(type);
		prefixLength = 0;
		dataLength = 0;
		pc33Data = new byte[LENGTH];
		prefixData = new byte[PageCode33.PREFIX_LENGTH];
		DataStore.writeRecord(this);
		minDataLength = 464;
	}

	// Constructor for an 'old' information set
	public PageCode33_DF500(RandomAccessFile dataStore) throws IOException {
		// Unpack some bytes
		super((char)4);
		prefixLength = dataStore.readShort();
		dataLength = dataStore.readShort();
		pc33Data = new byte[LENGTH];
		prefixData = new byte[PageCode33.PREFIX_LENGTH];
		dataStore.readFully(prefixData);
		dataStore.readFully(pc33Data);
		minDataLength = 464;
		// Same revision-dependent layout as dataStoreWrite.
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

	public PageCode33_DF500(byte[] arg) {
		// Constructor for a 'new' incoming information packet
		super((char)4);
		prefixLength = 0;
		dataLength = 0;
		minDataLength = 464;
		pc33Data = new byte[LENGTH];
		prefixData = new byte[PageCode33.PREFIX_LENGTH];
		store(arg);
	}

	/**
	 * Bit data-1 of byte 4 set means an error, e.g. column 3 tests bit 2.
	 */
	private int batteryCondition(int data)	{
		return ((pc33Data[4] >> (data-1)) & 1) == 0
			? INSTALLED|NORMAL : INSTALLED|ERROR;
	}

	/**
	 * The optional hdData holds ten bytes per row after an 8-byte offset, and bit 7 clear there
	 * marks a drive absent, which turns nibble code 1 into a blocked error. Page nibbles come from
	 * five bytes per row at offset 48, e.g. row 1 col 4 reads the low nibble of pc33Data[49].
	 */
	private int driveCondition(int row0, int col0, byte[] hdData)	{
		row0--; col0--;			// shift to a proper index
		int isDrivePresent = 1;
		try {
			if (hdData != null)
				isDrivePresent =
					((((short)hdData[row0*10+col0+8]) & 128) != 0)
					 ? 1 : 0;
		}
		catch (Exception e) {
			// Index out of range: assume the drive is present
		}
		int pos = 48+row0*5;
		pos += col0/2;
		int valByte = pc33Data[pos];
		if ((col0 & 1) == 0) valByte >>= 4;		// Even columns are in the high nibble
		switch(valByte & 0x0F) {
		case 1:		return isDrivePresent != 0
				? UNDEFINED|INSTALLED|NORMAL : DRIVE_BLOCKED|ERROR;
		case 8:		return NOT_INSTALLED|DEFINED|ERROR;
		case 9:		return INSTALLED|DEFINED|NORMAL;
		case 11:	return DRIVE_BLOCKED|ERROR;
		case 13:	return INSTALLED|NORMAL;
		default:	return UNDEFINED|NOT_INSTALLED|NORMAL;
		}
	}

	/**
	 * Normal only when bit 0 of byte 6 is set and bit 0 of byte 7 is clear; every other pattern is
	 * reported as an error.
	 */
	private int fanCondition()	{
		boolean isFanOK = (pc33Data[6] & 1) == 1;
		boolean isDriveOK = (pc33Data[7] & 1) == 1;
		if (isFanOK && !isDriveOK) return INSTALLED|NORMAL;
		return NOT_INSTALLED|ERROR;
	}

	/**
	 * 0x3E returns 0, so getPageCodePointer never creates a record for it.
	 */
	int fetchPageCodeSize(int pageCode) {
		// Byte size of the given page code
		switch(pageCode) {
		case 0x30: return 112;
		case 0x3A: return 336;
		case 0x3E: return 0;
		default: return 0;
		}
	}

	/**
	 * Unknown component types return 0.
	 */
	public int getComponent(int componentType, int row, int col, byte[] hdData) {
		switch(componentType) {
		case CONTROLLER:return controller(3);
		case BATTERY:	return batteryCondition(col);
		case PS:		return unitCondition(row,col,16);
		case FAN:		return fanCondition();
		case CACHE:		return cache350(row, col, 8);
		case DRIVE:		return driveCondition(row, col, hdData);
		case ENCLOSURE:	return unitCondition(row,col,24);
		case LOOP:		return loopCondition(row, col);
		}
		return 0;
	}

	public int[] getComponents() {
		return componentIds;
	}
	
	public Metrics getComponentMetrics(int type) {
		switch (type) {
		case BATTERY:	return new Metrics(1,6);
		case CONTROLLER: return new Metrics(1,1);
		case CACHE:		return new Metrics(4,2);
		case DRIVE:		return new Metrics(10,10);
		case ENCLOSURE:	return new Metrics(10,2);
		case FAN:		return new Metrics(1,1);
		case LOOP:		return new Metrics(2,2);
		case PS:		return new Metrics(10,2);
		}
		return new Metrics(0,0);
	}

	int getPageCodeSize(byte pageCode) {
		return fetchPageCodeSize(pageCode);
	}
	
	public String getVersion() {
		return new String(pc33Data,392,6);
	}
	
	/**
	 * Bit (row-1)*2+(col-1) of byte 32 marks presence and the same bit of byte 33 marks an error,
	 * e.g. row 2 col 1 uses bit 2.
	 */
	private int loopCondition(int row0, int col0)	{
		int i = (row0-1)*2 + (col0-1);		//Find the bit number
		boolean b1 = ((pc33Data[32] >> i) & 1) == 1;
		boolean b2 = ((pc33Data[33] >> i) & 1) == 1;
		if (!b1)
			return NOT_INSTALLED|NORMAL;
		if (b2)
			return INSTALLED|ERROR;
		return INSTALLED|NORMAL;
	}

	/**
	 * Rows count down from 16: offset 16-row picks a byte per four rows from sampleAddr and a bit
	 * pair within it, and the byte four further on flags errors. E.g. row 1 col 1 with sampleAddr
	 * 16 gives offset 15, bytes 19 and 23, bit 0.
	 */
	private int unitCondition(int row, int col, int sampleAddr) {
		// Pick a value given the row and column specifiers.
		col--;						// Convert to proper base

		int offset = 16-row;
		int r = col;
		int bt = 2 * (offset%4);
		int addr_wt = sampleAddr + (offset/4);
		int addr_bk = addr_wt + 4;
		int WtData = pc33Data[addr_wt];
		int BkData = pc33Data[addr_bk];
		int wt1 = ((WtData >> (6 - bt + r)) & 1) == 1 ? 1 : 0;
		int bk1 = ((BkData >> (6 - bt + r)) & 1) == 1 ? 1 : 0;

		if (wt1 == 0)
			return NOT_INSTALLED|NORMAL;
		else if (bk1 == 1)
			return INSTALLED|ERROR;
		else
			return INSTALLED|NORMAL;
	}
}
