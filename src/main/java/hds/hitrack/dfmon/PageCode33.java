/*
 * Decodes one status page and keeps it as a data store record. store(byte[]) splits an incoming
 * packet into a header prefix and a page body that starts at the first 0x33 byte. Subclasses
 * supply the component list, the rows and columns per component and the decoding of each cell,
 * returning an int whose low nibble is NORMAL or ERROR and whose higher bits carry details.
 * compare walks every cell of the new page against the previously stored page, collects text for
 * failed components, hands the new buffers to the old record and writes it. The record also holds
 * the addresses of linked byte records for page codes 0x30, 0x3A and 0x3E, which are created on
 * demand and deleted along with this one.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

class PageCode33 extends DataStoreEntry {
	/**
	 * Added to small offsets so that each log call here has its own code, e.g. logBase+500 gives
	 * 90500.
	 */
	private static final int logBase = 90000;	// Base for log message codes

	// Dimension 1: Index to the components we handle
	public static final int CONTROLLER = 1;
	public static final int BATTERY = 2;
	public static final int AC = 3;
	public static final int PS = 4;
	public static final int FAN = 5;
	public static final int CACHE = 6;
	public static final int DRIVE = 7;
	public static final int ENCLOSURE = 8;
	public static final int MICROCODE = 9;
	public static final int LOOP = 10;
	public static final int BK = 11;
	public static final int UPS = 12;
	public static final int NAS = 13;
	public static final int TRUECOPY = 14;
	public static final int NNC = 15;
	public static final int HOSTPORT = 16;
	public static final int SASPECIFICS = 17;
	public static final int IFBOARD = 18;
	/**
	 * Indexed by the component constants above, with slot 0 as a placeholder, so CONTROLLER (1)
	 * maps to "controller".
	 */
	public static final String[] componentNames = { "0", "controller", "battery",
		"ac", "power", "fan", "cache", "drive", "enclosure", "microcode",
		"loop", "BK Voltage", "UPS", "NAS", "True-Copy", "NNC", "HostPort",
		"DF800SA", "I/F Board" };
	
	// Special codes
	public static final int ERROR_MASK = 0x0F;
	/**
	 * A component state keeps one of these codes in its low nibble (ERROR_MASK), and compare
	 * treats only ERROR there as a failure.
	 */
	public static final int NORMAL = 1;
	public static final int ERROR = 2;
	public static final int SIZEDATA = 3;
	public static final int SPECIAL = 4;
	public static final int LOGIC_ERROR = 14;
	
	// Dimension 2: Bits set in the failure flag bits
	public static final int DETAIL_MASK = 0x0FF0;
	/**
	 * Detail flags sit in bits 4-11 of a state. NOT_INSTALLED and UNDEFINED include the INSTALLED
	 * and DEFINED bits, so a test for INSTALLED alone also matches NOT_INSTALLED.
	 */
	public static final int DRIVE_BLOCKED = 0x0010;
	public static final int INSTALLED = 0x0020;
	public static final int DEFINED = 0x0040;
	public static final int STANDBY = 0x0080;
	public static final int NOT_INSTALLED = 0x0220;
	public static final int UNDEFINED = 0x0440;

	// Dimension 3: Switch value (combination of enums)
	public static final int DETACHED = 0x30;
	/**
	 * Shifting these right by 4 gives an index into textCodes, e.g. DETACHED 0x30 gives index 3,
	 * "Detached".
	 */
	public static final int RECOVERING = 0x40;
	public static final int SINGLE = 0x60;
	public static final int BACKUP_AVAILABLE = 0x70;
	public static final int BLOCKED = 0xC0;
	
	// Dimension 4: Size and special codes
	public static final int SIZEMULTIPLE = 0x10;	// Multiplier
	public static final int SPECIAL0 = 0x20;
	public static final int SPECIAL1 = 0x30;
	
	/**
	 * Size of the prefixData buffer, 32 bytes; store copies no more header bytes than this.
	 */
	protected static final int PREFIX_LENGTH = 0x20;
	
	// Table of general error codes; indexed by the detail bits (code >> 4)
	public static final String[] textCodes = { "","Blocked","Defined Not Installed",
		"Detached","Recovering","Standby","Single","Backup Available",
		"Installed","Not Installed" };

	/**
	 * Selects the controller status offset in compare and, for 0xC0, the extra drive metrics step.
	 */
	protected int deviceType;
	protected int minDataLength;	/* Expected packet size */
	protected boolean storeGood;	/* Result of the packet size and record size check */
	protected DeviceDF device;		// A reference to our 'parent' device
	protected String failText = "No Error";
	protected String triggerText;
	/**
	 * Copied into the previous record by compare along with the data buffers.
	 */
	char fromPort;
	/**
	 * Page body beginning with the 0x33 byte; subclasses size it and read component bits from
	 * fixed offsets.
	 */
	protected byte[]  pc33Data;
	protected byte[]  prefixData;
	/**
	 * Counts of bytes copied by store, written to the data store ahead of the buffers.
	 */
	protected short prefixLength;
	protected short dataLength;
	
	/**
	 * Data store addresses of linked records for page codes 0x30, 0x3A and 0x3E; 0 means no
	 * record.
	 */
	protected long pageCode30 = 0;
	protected long pageCode3a = 0;
	protected long pageCode3e = 0;

	PageCode33(char entryType) {
		super(entryType);
		minDataLength = 0;
	}

	/**
	 * With the high bit clear the controller is installed and normal; otherwise bits 5-6 pick the
	 * state, e.g. 0xE0 gives DETACHED|ERROR (0x32). High bit set with those bits clear gives plain
	 * NORMAL.
	 */
	protected int controller(int bit) {
		int data = pc33Data[bit];
		if ((data & 0x80) == 0) return INSTALLED|DEFINED|NORMAL;
		switch (data & 0x60) {
		case 0x20:	return STANDBY;
		case 0x40:	return RECOVERING;
		case 0x60:	return DETACHED|ERROR;
		}
		return NORMAL;
	}

	/**
	 * Cache uses one byte per row at bit-1+row, so row 2 with bit 8 reads pc33Data[9]. Column 1
	 * reports a size, and other columns report the install state from bits 3-4.
	 */
	protected int cache350(int row, int col, int bit) {
		int data = pc33Data[bit-1+row];
		if (col == 1) {
			// Size code in the high bits, SIZEDATA in the low bits
			switch(data & 0xE0) {
			// Every size result ends in 3 (SIZEDATA), so compare never counts it as ERROR. Codes
			// 0x40 and 0xE0 give SIZEDATA with no size part.
			case 0x00:	return 0x0083;
			case 0x20:	return 0x0203;
			case 0x60:	return 0x0803;
			case 0x80:	return 0x1003;
			case 0xA0:	return 0x2003;
			case 0xC0:	return 0x4003;
			default:	return SIZEDATA;
			}
		}
		switch(data & 0x18) {
		case 0x00:	return INSTALLED|NORMAL;
		case 0x08:	return INSTALLED|ERROR;
		case 0x18:	return NOT_INSTALLED|NORMAL;
		// Pattern 0x10 is the only case left here.
		default:	return UNDEFINED|ERROR;
		}
	}
	
	/**
	 * Returns true only when some cell is in ERROR now and was not in ERROR in pc, so a failure
	 * that persists does not trigger again. failText names every failed component and triggerText
	 * only the newly failed cells. It ends by moving this page's buffers into pc and writing pc,
	 * so pc holds the new state afterwards.
	 */
	public boolean compare(PageCode33 pc, DevicePort port, byte[] hdData, byte hdUpdateData[]) {
		int[] componentIds = getComponents();
		int bit = 2;							// Offset into status
		boolean updateFailed = false;
		int previous = NORMAL;
		StringBuffer whatFailed = new StringBuffer();
		StringBuffer whatSet = new StringBuffer();
		failText = "No Error";

		// Offset of the controller status depends on the device type
		switch (deviceType) {
		// Device types not listed keep offset 2; e.g. 0xB0 reads the controller byte at 0x134.
		case 0x40: bit = 3; break;
		case 0x90:
		case 0xA0: bit = 0xB0; break;
		case 0xB0: bit = 0x134; break;
		case 0xC0: bit = 0x190; break;
		}
		// Take the controller state bits from the port
		if ((port.getStatus() & 0x200) != 0) {
			// With port status bit 0x200 set, pc's controller byte keeps its low five bits and
			// takes bits 5-7 from the port.
			pc.pc33Data[bit] &= 0x01F;
			pc.pc33Data[bit] |= (port.getController() & 0x0E0);
		}
		// The port then records this new page's controller byte, whichever branch ran above.
		port.setController(pc33Data[bit]);

		for (int ix = 0; ix < componentIds.length; ix++) {		//For each component of the Storage
			int component = componentIds[ix];

			StringBuffer nameBuf;
			boolean isFirst = true;
			Metrics dim = getComponentMetrics(component);
			for (int r = 1; r <= dim.row; r++) {
			for (int c = 1; c <= dim.col; c++) {
				int state = getComponent(component, r, c, hdUpdateData);
				if ((state & ERROR_MASK) == ERROR) {
					// A component name is added once, with its first letter capitalised (e.g.
					// "Drive"), however many of its cells fail.
					if (isFirst) {			// Only once
						isFirst = false;
						if (whatFailed.length() > 0) whatFailed.append(", ");
						nameBuf = new StringBuffer(componentNames[component]);
						nameBuf.setCharAt(0, Character.toUpperCase(nameBuf.charAt(0)));
						whatFailed.append(nameBuf);
					}

					// The old state is read from pc only when pc's first page byte is 51 (0x33),
					// as store leaves it; otherwise the error counts as new.
					previous = NORMAL;		// Say "not the same"
					if (pc == null) previous = NORMAL;
					else if (pc.getData()[0] != 51) previous = NORMAL;
					else previous = (pc.getComponent(component, r, c, hdData) & ERROR_MASK);
					if (previous != ERROR) {
						updateFailed = true;
						if (whatSet.length() > 0) whatSet.append(", and ");
						whatSet.append(getComponentDescription(component, r, c));
					}
				}
			}}
		}
		// Only references are assigned, so pc and this object share the same buffers from here on.
		pc.prefixData = prefixData;
		pc.pc33Data = pc33Data;
		pc.prefixLength = prefixLength;
		pc.dataLength = dataLength;
		pc.fromPort = fromPort;
		switch (deviceType) {
			// For device type 0xC0, pc must be a PageCode33_DF800, or the cast throws
			// ClassCastException.
			case 0xC0:
			((PageCode33_DF800)pc).setDriveMetrics();
		}
		DataStore.writeRecord(pc);
		if (whatFailed.length() > 0) failText = whatFailed.toString();
		if (whatSet.length() > 0) triggerText = whatSet.toString();
		return updateFailed;
	}
	
	/**
	 * Layout is prefixLength, dataLength, prefix bytes, page bytes, the three linked addresses and
	 * 40 zero bytes. The reading constructors follow this order and read the addresses only for
	 * revision 519 and later, and the third address and filler only for 520 and later.
	 */
	public void dataStoreWrite(RandomAccessFile dataStore) throws IOException {
		dataStore.writeShort(prefixLength);
		dataStore.writeShort(dataLength);
		dataStore.write(prefixData);
		dataStore.write(pc33Data);
		dataStore.writeLong(pageCode30);	// Revision 519
		dataStore.writeLong(pageCode3a);
		dataStore.writeLong(pageCode3e);	// Revision 520
		byte[] filler = new byte[40];
		dataStore.write(filler);
	}
  
	/**
	 * Deletes each linked record that still resolves and clears its address, then deletes this
	 * record itself.
	 */
	public void delete() {
		ByteRecord obj = null;
		obj = (ByteRecord)DataStore.getSpecific(pageCode30);
		if (obj != null) obj.delete();
		pageCode30 = 0;
		obj = (ByteRecord)DataStore.getSpecific(pageCode3a);
		if (obj != null) obj.delete();
		pageCode3a = 0;
		obj = (ByteRecord)DataStore.getSpecific(pageCode3e);
		if (obj != null) obj.delete();
		pageCode3e = 0;
		super.delete();
	}

	/**
	 * Subclasses return the expected byte size per page code. The base logs and returns 0, which
	 * getPageCodePointer treats as having no such page.
	 */
	int fetchPageCodeSize(int pageCode) {
		// Fetch the number of bytes in this page code
		LogEntry.add(logBase+601, "BASE PageCode33.fetchPageCodeSize()");
		return 0;
	}
	
	/**
	 * The single id 0 gets 0x0 metrics, so compare's cell loops do nothing for the base class.
	 */
	public int[] getComponents() {
		int[] componentSet = new int[1];
		componentSet[0] = 0;
		return componentSet;
	}
	
	/**
	 * Decodes one cell, with row and col starting at 1; hdData is extra data that some subclasses
	 * consult.
	 */
	public int getComponent(int type, int row, int col, byte[] hdData) {
		return 0;
	}
  
	public int getComponent(int type, int row, int col) {
		return getComponent(type, row, col, null);
	}

	/**
	 * Row and col are 1-based but printed 0-based, e.g. drive row 3 col 2 gives "drive[ Unit: 2
	 * HDU: 1]". Battery text depends only on the column.
	 */
	public String getComponentDescription(int type, int row, int col) {
		// Compose a useful text which describes this component
		int r1 = row - 1;
		int c1 = col - 1;
		String txt = componentNames[type];
		switch (type) {
		case 2:
			switch (col) {
				case 1:	return txt + "[Voltage Condition]";
				case 2:	return txt + "[Mount Condition]";
				case 3: return txt + "[SW Condition]";
				case 4:	return txt + "[Charging Condition]";
				case 5:	return txt + "[BK Voltage Condition #0]";
				case 6:	return txt + "[BK Voltage Condition #1]";
				default:return txt + "*UNKNOWN [" + col + "]";
			}

			// Detailed and parameterized components
		case 4:	return txt + " (Unit: " + c1 + "/" + r1 + ")";
		case 6:	return txt + " [" + r1 + "]";
		case 7:	return txt + "[ Unit: " + r1 + " HDU: " + c1 + "]";
		case 8:	return txt + " (Unit: " + c1 + "/" + r1 + ")";
		case 10:return txt + " (Path: " + r1 + ", Loop: " + c1 + ")";
		case 14:return txt + " (Path: " + r1 + ")";

			// Normal components
		default: return txt;
		}
	}
	
	public Metrics getComponentMetrics(int types) {
		return new Metrics(0,0);
	}
	
	/**
	 * String.hashCode is fixed by the language, so this returns the same constant on every call.
	 */
	public int getErrorCode() {
		// The base class has no error code of its own
		return "hashCode".hashCode();
	}
	
	/**
	 * Shifts away the status nibble to index textCodes, e.g. 0x32 (DETACHED|ERROR) gives
	 * "Detached". A shifted value of 10 or more throws ArrayIndexOutOfBoundsException.
	 */
	public String getErrorText(int errorCode) {
		return textCodes[errorCode >> 4];
	}
	
	public String getFailText() { return failText; }

	public byte[] getData() { return pc33Data; }

	int getPageCodeSize(byte pageCode) {
		return 0;
	}

	public byte[] getPrefixData() { return prefixData; }

	/**
	 * Returns the linked record for page code 0x30, 0x3A or 0x3E, creating it when it is absent or
	 * when its length differs from fetchPageCodeSize. Any other code, or an expected size below 1,
	 * yields null.
	 */
	public ByteRecord getPageCodePointer(int pageCode) {
		long storageAddress = 0;
		ByteRecord rec;
		switch(pageCode) {
		case 0x30: storageAddress = pageCode30; break;
		case 0x3A: storageAddress = pageCode3a; break;
		case 0x3E: storageAddress = pageCode3e; break;
		default:
			return null;
		}
		rec = null;
		int expSize = fetchPageCodeSize(pageCode);
		if (storageAddress != 0) {
			rec = (ByteRecord)DataStore.getSpecific(storageAddress);
			// A size mismatch is logged and the old record is deleted, so that a record of the new
			// size is built below.
			if (rec.getLength() == expSize) return rec;
			LogEntry.add(logBase+500,
				"PageCode"+Util.fmtHexValue(pageCode,2)+
				" size change from "+rec.getLength()+" to "+expSize);
			rec.delete();
			storageAddress = 0;
		}
		if (expSize < 1) {
			LogEntry.add(logBase+602,
				"LOGIC ERROR! Bad fetchPageCodePointer: 0x"+
				Util.fmtHexValue(pageCode,2));
			return null;
		}
		// Allocation and recording the new address happen under the data store lock, and this
		// record is rewritten so the address persists.
		synchronized (DataStore.lock) {
			rec = new ByteRecord(expSize);
			storageAddress = rec.getStartAddress();
			switch(pageCode) {
			case 0x30: this.pageCode30 = storageAddress; break;
			case 0x3A: this.pageCode3a = storageAddress; break;
			case 0x3E: this.pageCode3e = storageAddress; break;
			default:
				return null;
			}
			DataStore.writeRecord(this);
		}
		return rec;
	}

	public String getTriggerText() { return triggerText; }

	public String getVersion() {
		// If this page code has its version number, this is
		// what returns it; see child classes with this method name
		return "";
	}

	public boolean isStoreGood() {
		return this.storeGood;
	}
	
	/**
	 * Row 1-4 picks a byte after bit, and col 1-8 picks a bit in it; values out of range fall back
	 * to index 0. E.g. row 2 col 3 reads bit 2 of pc33Data[bit+1], where a set bit means ERROR.
	 */
	protected int nas(int row, int col, int bit) {
		if (--row < 0 || row > 3) row = 0;
		if (--col < 0 || col > 7) col = 0;
		int data = ((pc33Data[bit+row] >> col) & 1);
		if (data == 0) return INSTALLED|NORMAL;
		else return INSTALLED|ERROR;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Logs this record's address and each linked record whose address is positive.
	 */
	void showStorage(String msg) {
		LogEntry.add(logBase+201, "  "+this.showAddress()+" "+msg);
		if (pageCode30 > 0) LogEntry.add(logBase+202,
			"  0x"+Util.fmtHexValue(pageCode30,8)+ " PageCode 30");
		if (pageCode3a > 0) LogEntry.add(logBase+203,
			"  0x"+Util.fmtHexValue(pageCode3a,8)+ " PageCode 3A");
		if (pageCode3e > 0) LogEntry.add(logBase+204,
			"  0x"+Util.fmtHexValue(pageCode3e,8)+ " PageCode 3E");
	}

	/**
	 * Bytes from index 4 up to the first 0x33 byte go to prefixData, and that byte and the rest go
	 * to pc33Data, so pc33Data[0] is 0x33 when one was found. storeGood requires at least
	 * minDataLength bytes and a count in bytes 1-2 equal to minDataLength-3, e.g. 461 for a
	 * 464-byte page.
	 */
	public void store(byte[] data) {
		int posData = 0;
		// Skip over the request header
		int dx = 4;
		// If prefixData fills first, the remaining header bytes land in pc33Data instead.
		while (dx < data.length && dx < prefixData.length && data[dx] != 0x33) {
			prefixData[posData++] = data[dx++];
			prefixLength += 1;
		}
		// Collect the interesting part
		posData = 0;
		while (dx < data.length && posData < pc33Data.length) {
			pc33Data[posData++] = data[dx++];
			dataLength += 1;
		}
		this.storeGood = ( posData >= minDataLength &&
			Util.byteArrayToNumber(pc33Data,1,2)+3 == minDataLength );
	}

	/**
	 * Patches one page byte and logs it; a missing buffer or an index past the end is ignored.
	 */
	void store(int where, byte what) {
		if (pc33Data == null || where >= pc33Data.length) return;
		pc33Data[where] = what;
		LogEntry.add(logBase+403, "Store 0x"+Util.fmtHexValue(what,2)+" at "+where);
	}
	
	/**
	 * Page codes other than the three listed are ignored.
	 */
	public void storePageCodePointer(int pageCode, long storageAddress) {
		switch(pageCode) {
		case 0x30: pageCode30 = storageAddress; break;
		case 0x3A: pageCode3a = storageAddress; break;
		case 0x3E: pageCode3e = storageAddress; break;
		}
	}
}
