/*
 * Keeps typed records in one random-access file: a fixed 32-byte header (count, two revision
 * chars, three timestamps) followed by records that start with a type char, carry a body written
 * and read by the entry class, and end with the EOR marker. initialise must run first. It creates
 * the lock, opens or creates the file, checks the revision, then reads the non-deleted records
 * into a linked list of Cache nodes sorted by file address, with a parallel address index for
 * binary search. Writers get an address from findSpace, which reuses a deleted slot of the same
 * type or appends at end of file. They then call writeRecord, which writes the record and inserts
 * or updates its cache node. Readers walk the list with getNext or look up one address with
 * getSpecific, which falls back to reading the file; these I/O paths share one file pointer and
 * synchronize on lock.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;

final class DataStore {
	
	/**
	 * The store file, opened in "rw" mode by initialise and reopened by archiveOldVersion;
	 * readEntry and writeRecord both move its single file pointer.
	 */
	private static RandomAccessFile file;
	
	/**
	 * Head of a singly linked list of Cache nodes in ascending start-address order. initialise
	 * appends nodes in file order and insertCache splices new ones into place, which is what lets
	 * rebuildAddressList produce a sorted array for binary search.
	 */
	private static Cache cacheHead = null;  
	
	/**
	 * Last node appended while initialise loads the file; clearCache resets it to null.
	 */
	private static Cache lastCache = null;  

	/**
	 * When false, insertCache and rebuildAddressList return at once, so newly written entries stay
	 * out of the list and getSpecific falls back to reading the file for addresses missing from
	 * the index.
	 */
	private static boolean cacheEnabled =  true;
	
	private static char scratchChar;	
	
	/**
	 * First int of the header; set to 1 when the store is initialised and written back by
	 * writeHeader.
	 */
	private static int headerCount;  	

	/**
	 * Offset of the first record, just past the header: 4 + 2 + 2 + 8 + 8 + 8 = 32 bytes.
	 * writeRecord refuses any entry whose start address is below it.
	 */
	private static long dataStartAddress; 
	
	/**
	 * Written into the header together with minorRevision and compared on open. initialise
	 * converts a '1'/'2' store, archives one with the same major but another minor, and passes
	 * anything else to HitDFmon.fatal.
	 */
	static final char majorRevision = '2';
	
	static final char minorRevision = 'D';
	

	/**
	 * Time of the last backup in seconds since the epoch, compared with backupInterval by
	 * isBackupDue.
	 */
	private static long lastBackupTime;
	
	/**
	 * Seconds between backups, read from the BackupRewrite setting.
	 */
	private static long backupInterval;
	
	private static Date createTimestamp;
	

	private static String fileStorePath;
	
	private static String tempStorePath;
	
	/**
	 * Written in the header next to createTimestamp; a new store sets it equal to createTimestamp.
	 */
	private static Date lastUpdateTimestamp;
	
	/**
	 * Created by initialise, which must therefore run before any method that synchronizes on it.
	 */
	static Object lock;
	
	
	/**
	 * Epoch zero for a newly created store; setReportDate changes it and rewrites the header at
	 * once.
	 */
	private static Date dailyReportTimestamp;
	
	
	
	/**
	 * Start addresses of the non-deleted cache nodes in list order, hence ascending. cacheIndex
	 * holds the node at the same index, so a binary-search hit maps straight to its entry; both
	 * are null after clearCache.
	 */
	private static long[] startAddresses = null;

	private static Cache[] cacheIndex = null;






	/**
	 * Marker written after every record by writeRecord; readEntry expects it straight after the
	 * body and scans forward to it if it is not there.
	 */
	static final byte[] EOR = {69, 79, 82};
	
	
	private static final int BUFFER_SIZE = 16000;
	
	/**
	 * The cast keeps the low 14 bits (0x3FFF), so the deleted flag and the top bit are dropped
	 * before a type is matched; for example 0x4022 & TYPE_MASK gives 0x0022.
	 */
	static final char TYPE_MASK = (char) ~0xC000;
	
	/**
	 * Record type codes, stored as the first char of each record; readEntry picks the entry class
	 * from them and describeType names them.
	 */
	static final char TYPE_OLDDEVICE = 0x0001;
	
	static final char TYPE_IPADDRESS = 0x0002;

	static final char TYPE_PAGECODE300 = 0x0003;
	
	static final char TYPE_PAGECODE500 = 0x0004;
	
	static final char TYPE_BYTERECORD = 0x0005;
	
	static final char TYPE_PAGECODE600 = 0x0006;
	
	static final char TYPE_PAGECODE600H = 0x0007;
	
	static final char TYPE_PAGECODE700 = 0x0008;
	
	static final char TYPE_PAGECODE800 = 0x0009;
	
	static final char TYPE_FCCONNUNIT = 0x0010;
	
	static final char TYPE_FCCONNREV = 0x0011;
	
	static final char TYPE_FCCONNSENSOR = 0x0012;
	

	static final char TYPE_EF6000SYS = 0x0020;
	
	static final char TYPE_EF6000FRU = 0x0021;
	
	static final char TYPE_EF6000PORT = 0x0022;
	
	static final char TYPE_ES1000PORT = 0x0023;
	
	static final char TYPE_BROCADESYS = 0x0030;
	
	static final char TYPE_BROCADESENSOR = 0x0031;
	
	static final char TYPE_BROCADEPORT = 0x0032;
	
	static final char TYPE_NETAPPMAIN = 0x0040;
	
	static final char TYPE_CISCOSYS = 0x0050;
	
	static final char TYPE_CISCOMDSFRU = 0x0051;
	
	static final char TYPE_ENTITYMIB	= 0x0052;		
	
	static final char TYPE_CISCOSENSOR = 0x0053;
	
	static final char TYPE_CISCOTHRESHOLD = 0x0054;
	
	static final char TYPE_CISCOPORT = 0x0055;
		
	static final char TYPE_MCDEOSSYS = 0x0070;
	
	static final char TYPE_MCDEOSBOARD = 0x0071;
	
	static final char TYPE_MCDEOSFRU = 0x0072;
	
	static final char TYPE_MCDEOSTEMP = 0x0074;
	
	static final char TYPE_MCDEOSPORT = 0x0075;
	
	
	static final char TYPE_ADICSYS = 0x0080;
	
	static final char TYPE_ADICDRIVE = 0x0081;
	
	static final char TYPE_ADICPARTITION = 0x0082;

	static final char TYPE_ADICI2KSYS = 0x0084;
	
	static final char TYPE_ADICI2KCOMPONENT = 0x0085;
	
	
	static final char TYPE_NISHANSYS = 0x0090;

	static final char TYPE_NISHANVOLTAGE = 0x0091;

	static final char TYPE_NISHANFAN = 0x0092;
	
	static final char TYPE_NISHANPS = 0x0093;

	static final char TYPE_NISHANCARD = 0x0094;
	
	static final char TYPE_NISHANPORT = 0x0095;
	

	static final char TYPE_ARCHIVASSYS = 0x00A0; 
	static final char TYPE_ARCHIVASNODE = 0x00A1;
	static final char TYPE_ARCHIVASSTORAGE = 0x00A2;
	
	static final char TYPE_TITANSYS = 0x00A5; 
	static final char TYPE_TITANFAN = 0x00A6;
	static final char TYPE_TITANTEMP = 0x00A7;
	static final char TYPE_TITANPOWER = 0x00A8;
	static final char TYPE_TITANPNODE = 0x00A9;
	static final char TYPE_TITANVNODE = 0x00AA;
	static final char TYPE_TITANSYSDRIVE = 0x00AB;
	static final char TYPE_TITANLICENSE = 0x00AC;

	
	
	static final char TYPE_SWHIRSA = 0x0131;

	static final char TYPE_SWC2NAS = 0x0132;

	

	static final char TYPE_DEVICEDF = 0x0101;

	static final char TYPE_DEVICEFIBRE = 0x0102;

	/**
	 * readEntry reads this code with the same class as TYPE_SWHIRSA.
	 */
	static final char TYPE_DEVICESOFTWARE = 0x0103;  
	
	/**
	 * Flag bit OR'd into a stored type char to mark the record deleted; TYPE_MASK strips it, and
	 * readEntry passes its presence to setAddress.
	 */
	static final char TYPE_DELETED = 0x4000;
	

	/**
	 * Every member is static; the private constructor keeps the class from being instantiated.
	 */
	private  DataStore() {
		}

	


	/**
	 * Walks the address-ordered list to the first node whose address is at least the entry's. An
	 * equal address swaps the new entry into that node and returns without a rebuild, since the
	 * index stores nodes and no address was added. Otherwise a new node is spliced in before the
	 * larger one. Example: with nodes at 32, 120 and 300, inserting 200 leaves previousWalker at
	 * 120 and cacheWalker at 300, giving 32, 120, 200, 300.
	 */
	private static void insertCache(DataStoreEntry dse) {

		 if (!cacheEnabled) return;

		Cache cacheWalker;
		
		long theAddress = dse.getStartAddress();
		long val;

		Cache previousWalker = null;
		cacheWalker = cacheHead;
		while (cacheWalker != null) {

			val = cacheWalker.getDse().getStartAddress();
			if (val == theAddress) {

				cacheWalker.replace(dse);


				// Links the entry back to its node so writeRecord and getNext can reach the node
				// through dse.getCache().
				dse.storeCache(cacheWalker);

				return;
				}

			if (val > theAddress) break;

			previousWalker = cacheWalker;
			cacheWalker = cacheWalker.getNext();

			}

		Cache newCache = new Cache(dse);
		
		// A null previousWalker means the list is empty or the new address is smaller than every
		// cached one, so the node becomes the head.
		if (previousWalker == null) {
			cacheHead = newCache;
			} else
			previousWalker.setNext(newCache);

		newCache.setNext(cacheWalker);
		
		rebuildAddressList();
		}


	/**
	 * Returns the previous setting so a caller can restore it afterwards. Turning the cache on
	 * rebuilds the index, because the index is not maintained while the cache is off.
	 */
	static boolean cacheEnable(boolean state) {
		
		boolean old = cacheEnabled;
		cacheEnabled = state;
		
		if (state) rebuildAddressList();
		
		return old;
		}

	
	
	/**
	 * Drops every cached node and the address index; getSpecific then reads from the file until
	 * nodes are inserted again.
	 */
	private static void clearCache() {
		if (Config.debug(0x10))
			LogEntry.add(16421, "Clearing Cache");
		
		Cache cacheWalker = cacheHead;
		Cache t;
		
		while (cacheWalker != null) {
			// The next link is taken before clear() so the walk goes on whatever clear() does to
			// the node.
			t = cacheWalker.getNext();
			cacheWalker.clear();

			cacheWalker = t;
			}
		
		lastCache = null;
		cacheHead = null;
		
		startAddresses = null;
		cacheIndex	= null;
		}

	/**
	 * Returns at once if the store was never opened. Otherwise clears the cache and closes the
	 * file under the lock; an IOException from close is ignored, and the file field keeps its
	 * reference.
	 */
	static void close() {
                if (file == null) return;

		synchronized (lock) {
			try {
				clearCache();
				file.close();

				}

			catch (IOException ioe) {

				
				}
				


			}


		}

	/**
	 * Closes the file without taking the lock or clearing the cache, sets the field to null, and
	 * swallows any exception.
	 */
	static void quickClose() {
		if (file == null) return;

		try {
			file.close();
			file = null;
			}
		catch(Exception ignoreAll) {}
		}

	/**
	 * Builds startAddresses and cacheIndex in two passes over the list. The first pass counts
	 * non-deleted nodes to size the arrays, and the second fills them in list order. Because the
	 * list is in ascending address order, the array comes out sorted, as Arrays.binarySearch in
	 * getSpecific requires. Example: nodes at 32, 120 (deleted) and 300 give startAddresses {32,
	 * 300}.
	 */
	private static void rebuildAddressList() {



	if (!cacheEnabled) return;
		
	synchronized (lock) {


		Cache	cacheWalker = cacheHead;
		int		i = 0;
		while (cacheWalker != null) {
			if (!cacheWalker.isDeleted()) i++;
			cacheWalker = cacheWalker.getNext();
			}
		if (Config.debug(0x10))
				LogEntry.add(16422,"Create Address List: "+i);
			
		startAddresses = new long[i];
		cacheIndex = new Cache[i];
	
		cacheWalker = cacheHead;
		i = 0;
		long			beginAdd;
		DataStoreEntry	ds;
		while (cacheWalker != null) {

			if (cacheWalker.isDeleted()) {
				if (Config.debug(0x10))
					LogEntry.add(16426, "DSE at "+cacheWalker.getDse().getStartAddress()+" is deleted");
			
				cacheWalker = cacheWalker.getNext();
				continue;
				}
		
			ds = cacheWalker.getDse();
			cacheIndex[i] = cacheWalker;
			startAddresses[i] = ds.getStartAddress();
				
			++i;
			
			cacheWalker = cacheWalker.getNext();
			}

		}
		
	}

	

	/**
	 * Builds a readable label for a stored type char. "(deleted) " is prefixed when the deleted
	 * bit is set, the masked type selects the name, and codes without a case give "unknown".
	 * Example: 0x4022 gives "(deleted) MCD-EF6000-PORT".
	 */
	private static String describeType(int theType) {
		String pre = "";
		if ((theType & TYPE_DELETED) != 0) pre = "(deleted) ";

		String which = "unknown";
		switch (theType & TYPE_MASK) {
			case TYPE_OLDDEVICE	:
				which = "Old Device";
				break;
			case TYPE_IPADDRESS :
				which = "DevicePort";
				break;
			case TYPE_PAGECODE300 :
				which = "PageCode-300";
				break;
			case TYPE_PAGECODE500 :
				which = "PageCode-500";
				break;
			case TYPE_BYTERECORD :
				which = "Byte-Record";
				break;
			case TYPE_PAGECODE600 :
				which = "PageCode-600";
				break;
			case TYPE_PAGECODE600H :
				which = "PageCode-600H";
				break;
			case TYPE_PAGECODE700 :
				which = "PageCode-700";
				break;
			case TYPE_PAGECODE800 :
				which = "PageCode-800";
				break;
				
			
				
			case TYPE_FCCONNUNIT :
				which = "FC-ConnUnit";
				break;
			case TYPE_FCCONNREV :
				which = "FC-ConnRevision";
				break;
			case TYPE_FCCONNSENSOR :
				which = "FC-ConnSensor";
				break;

		
		
			case TYPE_EF6000SYS :
				which = "MCD-EF6000-SYS";
				break;
			case TYPE_EF6000FRU :
				which = "MCD-EF6000-FRU";
				break;
			case TYPE_EF6000PORT :
				which = "MCD-EF6000-PORT";
				break;
			case TYPE_ES1000PORT :
				which = "MCD-ES1000-PORT";
				break;
			case TYPE_BROCADESYS :
				which = "Brocade-System";
				break;
			case TYPE_BROCADESENSOR :
				which = "Brocade-Sensor";
				break;
			case TYPE_BROCADEPORT :
				which = "Brocade-Port";
				break;
			case TYPE_NETAPPMAIN :
				which = "NetApp-Main";
				break;

		
			case TYPE_CISCOSYS :
				which = "Cisco-System";
				break;
			case TYPE_CISCOMDSFRU :
				which = "Cisco-FRU";
				break;
			case TYPE_ENTITYMIB :
				which = "Entity-MIB";
				break;
			
			case TYPE_CISCOSENSOR :
				which = "Cisco-Sensor";
				break;
			case TYPE_CISCOTHRESHOLD :
				which = "Cisco-Threshold";
				break;
			case TYPE_CISCOPORT :
				which = "Cisco-Port";
				break;		

			case TYPE_MCDEOSSYS :
				which = "MCD E/OSn Sys";
				break;
				
			case TYPE_MCDEOSBOARD :
				which = "MCD E/OSn Board";
				break;
					
			case TYPE_MCDEOSFRU :
				which = "MCD E/OSn FRU";
				break;
				
			case TYPE_MCDEOSTEMP :
				which = "MCD E/OSn Board Temp";
				break;
				
			case TYPE_MCDEOSPORT :
				which = "MCD E/OSn Port";
				break;		
			case TYPE_ADICSYS :
				which = "ADIC-System";
				break;
			
			case TYPE_ADICDRIVE :
				which = "ADIC-Drive";
				break;
			
			case TYPE_ADICPARTITION :
				which = "ADIC_Partition";
				break;
			case TYPE_NISHANSYS :
				which = "MCD IPS Sys";
				break;
		
			case TYPE_NISHANVOLTAGE :
				which = "MCD IPS Voltage";
				break;
			
			case TYPE_NISHANFAN :
				which = "MCD IPS Fan";
				break;
	
			case TYPE_NISHANPS :
				which = "MCD IPS PS";
				break;
	
			case TYPE_NISHANCARD :
				which = "MCD IPS Card";
				break;

			case TYPE_NISHANPORT :
				which = "MCD IPS Port";
				break;
				
			case TYPE_ARCHIVASSYS :
				which = "Archivas-System";
				break;

			case TYPE_ARCHIVASNODE :
				which = "Archivas-Node";
				break;

			case TYPE_ARCHIVASSTORAGE :
				which = "Archivas-Storage";
				break;
				
			case TYPE_TITANSYS :
				which = "Titan Sys";
				break;

			case TYPE_TITANFAN :
				which = "Titan Fan";
				break;
				
			case TYPE_TITANTEMP :
				which = "Titan Temperature";
				break;						
				
			case TYPE_TITANPOWER :
				which = "Titan Power";
				break;			
				
			case TYPE_TITANPNODE :
				which = "Titan Cluster PNode";
				break;	

			case TYPE_TITANVNODE :
				which = "Titan Cluster VNode";
				break;
		
			case TYPE_TITANSYSDRIVE :
				which = "Titan System Drive";
				break;
		
			case TYPE_TITANLICENSE :
				which = "Titan License";
				break;
	
				
			case TYPE_DEVICEDF :
				which = "Device DF";
				break;

			case TYPE_DEVICEFIBRE :
				which = "Device Fibre";
				break;
				
			case TYPE_DEVICESOFTWARE :
				which = "Device Software";
				break;

			case TYPE_SWHIRSA :
				which = "Hi-Command RSA";
				break;

			case TYPE_SWC2NAS :
				which = "HiC2NAS";
				break;
		

			default :
			}

		return (pre + which);
		}

	static void deleteCache(DataStoreEntry dse) {
	

		}



	/**
	 * Clears the cache, truncates the file to zero length and writes a fresh header from the
	 * in-memory header fields. The store keeps its timestamps but loses every record; an
	 * IOException goes to HitDFmon.fatal.
	 */
	static void empty() {


		try {
			clearCache();
			
			file.setLength(0);
			writeHeader();
			

			
			}
		catch (IOException e) {
    		HitDFmon.fatal(901, "CANNOT CLEAR DATASTORE - " + e.getMessage());
			}
		}


	/**
	 * Returns the file length under the lock. An interrupted read becomes
	 * MonitorThreadTerminateException; any other IOException goes to HitDFmon.fatal, after which 0
	 * is returned if control comes back.
	 */
	private static long fileLength() {
		
		synchronized(lock) {
			long l = 0;
			
			try {
				l = file.length();
				}
			catch (InterruptedIOException ignore) {
				throw new MonitorThreadTerminateException(true);
				}
			catch (IOException e) {
				
				HitDFmon.fatal(16902, "CANNOT DETERMINE DATASTORE LENGTH: "+ e.getMessage());
				}
			
			return l;
			}
		}
	

	
	/**
	 * Picks the address for the next record of the given type. The first deleted node of that type
	 * is marked undeleted and its start address returned, so the new record overwrites it; when
	 * none exists, the end of the file is returned. Java overload resolution sends char arguments
	 * here, so a byte-record caller reaches the varInt overload only by passing an int.
	 */
	static long findSpace(char type) {
		synchronized(lock) {

		Cache			cacheWalker;
		
		long  val= 0;	

		
		DataStoreEntry ds = null;
		cacheWalker = cacheHead;
		
		while (cacheWalker != null) {
			if (cacheWalker.isDeleted() && (cacheWalker.getType() == type)) {
				
				cacheWalker.unDelete();
				ds = cacheWalker.getDse();
			
				val = ds.getStartAddress();
				
				if (Config.debug(0x10))
					LogEntry.add(16427, "findSpace() reuses "+val);
				
				return val;
				}
			cacheWalker = cacheWalker.getNext();
			}

		val = fileLength();
		if (Config.debug(0x10))
			LogEntry.add(16427, "findSpace() uses EOF "+val);

		return val;
		}
		}

	
	
	
	/**
	 * Byte-record form of findSpace: a deleted TYPE_BYTERECORD node is reused only if its varInt
	 * equals the one requested; otherwise the end of the file is returned. Example: with deleted
	 * byte records of varInt 64 and 128, a request for 128 reuses the second and a request for 256
	 * appends.
	 */
	static long findSpace(int varInt) {
		synchronized(lock) {

		Cache			cacheWalker;
		
		long  val= 0;
		
		DataStoreEntry ds = null;
		cacheWalker = cacheHead;
		
		while (cacheWalker != null) {
			if (cacheWalker.isDeleted() && (cacheWalker.getType() == TYPE_BYTERECORD)) {

				if (cacheWalker.getVarInt() == varInt) {
					cacheWalker.unDelete();
					ds = cacheWalker.getDse();
					
					if (Config.debug(0x10)) {
						val = ds.getStartAddress();
						LogEntry.add(16427, "findSpace(BR) reuses "+val);
						}
						
					return ds.getStartAddress();
					}
				}
			cacheWalker = cacheWalker.getNext();
			}
		
		val = fileLength();
		if (Config.debug(0x10))
			LogEntry.add(16427, "findSpace(BR) uses EOF "+val);
			
		return val;
		}
		}



	static Cache getCacheHead() {
		return cacheHead;
		}
	
	static Date getCreateTimestamp() {
		return createTimestamp;
		}

	static Date getDailyReportTimestamp() {
		return dailyReportTimestamp;
		}
		
	/**
	 * Starts after dse's node, or at the head when dse is null, skips deleted nodes, and returns
	 * the first entry whose type equals any element of typesToSearch, or null at the end of the
	 * list. Callers pass the previous result back in to continue, which requires that entry to
	 * have a cache node.
	 */
	static DataStoreEntry getNext(DataStoreEntry dse, char[] typesToSearch) {

			synchronized(lock) {
			Cache cacheWalker = (dse == null) ? cacheHead : dse.getCache().getNext();
			
			while (cacheWalker != null) {
				if (cacheWalker.isDeleted()) {
					cacheWalker = cacheWalker.getNext();
					continue;
					}
				
				for (int i=0; i<typesToSearch.length; i++)
					if (cacheWalker.getType() == typesToSearch[i]) {
						if (Config.debug(0x10)) {
							LogEntry.add(16423,  "Next DSE Type 0x"+Util.fmtHexValue(cacheWalker.getType(), 4)+" at "+cacheWalker.getDse().getStartAddress());
							}
							
						return cacheWalker.getDse();
					}
		
				cacheWalker = cacheWalker.getNext();
				}
			}
		if (Config.debug(0x10) && (dse != null)) LogEntry.add(16424, "getNext("+dse.getStartAddress()+") returns null");

		return null;
		}

	
	/**
	 * Looks up the entry starting at a file address, and address 0 always returns null. A hit in
	 * the sorted address index returns the cached entry. A miss, or an index that is null, seeks
	 * to the address and parses the record from the file with readEntry.
	 */
	static DataStoreEntry getSpecific(long address) {
		
		synchronized(lock) {
		
		if (address == 0) return null;
		

		int temp = (startAddresses == null) ? -1 : Arrays.binarySearch(startAddresses, address);
		if (temp >= 0) {
			if (Config.debug(0x10))
				LogEntry.add(16425, "getSpecific( 0x"+Util.fmtHexValue(address, 8)+") returns index: "+temp);
			return cacheIndex[temp].getDse();
			}
		else { 
			// The seek and the read run under the same lock, so no other thread moves the shared
			// file pointer between them.
			seekTo(address);



		return readEntry();
	}
		}
	}


	/**
	 * Must be the first call, since it creates the lock. Opens or creates the store, checks the
	 * revision in the header, then loads the records into the cache.
	 */
	static void initialise(boolean autoUpdate) {
		lock = new Object();

		DataStoreEntry myDS = null;

		// Backups are timed in seconds since the epoch; isBackupDue uses the same unit.
		lastBackupTime = (new Date()).getTime() / 1000;
		headerCount = 1;

		try {
    			fileStorePath = Config.getPString("DFFileStore");
		tempStorePath = Config.getPString("DFTempStore");
				backupInterval = (long) Config.getPint("BackupRewrite");
			}
		catch (DF_Exception e) {
    			HitDFmon.fatal(16903, "FAILED TO CONFIGURE"+e.getMessage() );
			}

		try {
    
			file = new RandomAccessFile(fileStorePath, "rw");

  			// An empty file is a new store: the header gets both timestamps set to now and the
  			// report date at the epoch, and data starts where the header ends.
  			if (file.length() == 0) {
  				headerCount = 1;
  				createTimestamp = new Date();
  				lastUpdateTimestamp = createTimestamp;
  				dailyReportTimestamp = new Date(0);
  				
  				writeHeader();
  				
  				dataStartAddress = file.length();
  				}
  			else {
  				// Header fields are read back in exactly the order writeHeader writes them.
  				headerCount = file.readInt();

           		char majRev = file.readChar();
				char minRev = file.readChar();

  				createTimestamp = new Date(file.readLong());
  				lastUpdateTimestamp = new Date(file.readLong());
  				dailyReportTimestamp = new Date(file.readLong());

  				dataStartAddress = file.getFilePointer();

 				if ((majRev != DataStore.majorRevision) || (minRev != DataStore.minorRevision)) {
 					// A '1'/'2' store is closed and converted. upgradeVersion1 calls initialise
 					// again on a fresh file, and this call then goes on to load that file.
 					if ((majRev == '1') && (minRev == '2')) {
 						
 						file.close();
  						upgradeVersion1();

    					}
    				else
    					if ((majRev == DataStore.majorRevision) && !autoUpdate)
    						archiveOldVersion(minRev);
    					else
							HitDFmon.fatal(16904, "WRONG MAJOR/MINOR DIVISION !");
    				}

  				}
  	  		
			}
		catch (Exception e) {
    			HitDFmon.fatal(16905, "CANNOT INITIALISE HEADER BLOCK: "+e);
			}

			
			// Records follow the header back to back, so readEntry is called repeatedly from the
			// data start until it returns null.
			seekTo(dataStartAddress);

			Cache cacheHook = null;
			
			while (true) {
				
				myDS = readEntry();
				if (myDS == null) break;

				// Deleted records are skipped here, so a freshly loaded cache holds only live
				// entries.
				if (myDS.isDeleted()) continue;

				myDS.storeType();
				
				lastCache = new Cache(myDS);			




				myDS.storeCache(lastCache); 

				// Records arrive in ascending file order, so appending at the tail keeps the list
				// sorted by address.
				if (cacheHook == null) {
					cacheHead = lastCache;
					}
				else
					cacheHook.setNext(lastCache);

				cacheHook = lastCache;
				}
			rebuildAddressList();		
							
			
			// hookUp runs in a second pass, only after every entry has been cached and the address
			// index built, so each call sees the complete store.
			Cache cacheWalker = cacheHead; 
			
			while (cacheWalker != null) {
				(cacheWalker.getDse()).hookUp();
				cacheWalker = cacheWalker.getNext();
			}
	
			
			
			
			return;
		}


	
	/**
	 * Returns the temporary store path once backupInterval seconds have passed since the last
	 * backup, and restarts the timer; otherwise returns null. Example: with an interval of 3600
	 * and a last backup at 1000, a call at 4000 returns null, while a call at 4600 returns the
	 * path and records 4600.
	 */
	static String isBackupDue() {
		long t = (new Date()).getTime()/1000;

		if ((t - lastBackupTime) < backupInterval) return null;

		lastBackupTime = t;
		return tempStorePath;
		}




	/**
	 * Converts a version-1 store. The file is renamed to the temporary path, and initialise(false)
	 * creates a new empty store under the original name. The old fixed-layout records are then
	 * read one after another and rewritten as DeviceDF entries.
	 */
	private static void upgradeVersion1() {
		
		DeviceDF df;
		Date  mvolDate, snDate, fwDate, conDate, lastOKDate, ffDate;

		RandomAccessFile theTempFile = null;

		try {
			File backupstore = new File(fileStorePath);
			File tempstore = new File(tempStorePath);
			
			// Any existing file at the temporary path is deleted first, because File.renameTo can
			// fail when the target exists.
			tempstore.delete();
			if (!backupstore.renameTo(tempstore)) HitDFmon.fatal(16928, "Cannot Create Temporary DataStore!");

			theTempFile = new RandomAccessFile(tempStorePath, "r");

			initialise(false);

			// Skips the 32-byte version-1 header.
			theTempFile.read(new byte[32]);


			while (true) {

     				theTempFile.readInt();


	   			String deviceName = DataStoreEntry.readFixedLengthString(theTempFile, 40);

				String location = DataStoreEntry.readFixedLengthString(theTempFile, 40);

				String refresh = DataStoreEntry.readFixedLengthString(theTempFile, 5);

				String serial = DataStoreEntry.readFixedLengthString(theTempFile, 7);
				String version = DataStoreEntry.readFixedLengthString(theTempFile, 8);
				int deviceID = theTempFile.readInt();
				int dfmonVersion = theTempFile.readInt();

				int status = theTempFile.readInt();
				int critical = theTempFile.readInt();
				theTempFile.readInt();

				boolean deleted = theTempFile.readByte() == 1;
				
				boolean predicted = theTempFile.readByte() == 1;

				String contact = DataStoreEntry.readFixedLengthString(theTempFile, 40);
				String comment = DataStoreEntry.readFixedLengthString(theTempFile, 40);
				theTempFile.readFully(new byte[30]);


				theTempFile.readFully(new byte[512]);

				mvolDate = new Date(theTempFile.readLong());
				snDate = new Date(theTempFile.readLong());
				fwDate = new Date(theTempFile.readLong());
				conDate = new Date(theTempFile.readLong());
				lastOKDate = new Date(theTempFile.readLong());
				ffDate = new Date(theTempFile.readLong());

			
				
				// Records whose dfmonVersion field is 0 are passed over.
				if (dfmonVersion == 0) continue;
						
						
				
				// A blank comment is stored as null.
				if (comment.trim().length() < 1) comment  = null;
				df = new  DeviceDF(deviceName, location, serial, version, contact, comment);

				// Only records with bit 0x80 of status set are written, after setStatus(15, 3).
				if ((status & 0x80) != 0) {
					df.setStatus(15, 3);

			   		writeRecord(df);}
   				}

			}

		catch (Exception e) {
			// The read loop has no normal exit: end of file arrives as EOFException, detected by
			// class name, and any other exception is fatal. The temporary file is therefore closed
			// only here.
			String xc = e.getClass().getName();
			
     			if (!xc.equals("java.io.EOFException"))
    				HitDFmon.fatal(916, "FAILED TO READ Version 1 DataStore - " + e);

			
			try {
				if (theTempFile != null) theTempFile.close();
				}
			catch (IOException ignore) {}
			}
		
	}

		
	/**
	 * Moves a store with the current major but another minor revision aside, under a name built
	 * from "DFSTORE_V2R", the minor char and the current date, with _A, _B and so on appended
	 * while that name exists. The store is then reopened empty under its configured name, and
	 * devices are imported from the temporary store path.
	 */
	private static void archiveOldVersion(char minRev) {
		
		String base = "DFSTORE_V2R";
		base += minRev+"_"+Util.date2String(new Date(), Util.logFileDateName);
		String temp = base;

		File target = null;
		for (char i='A';i<'Z'; i++) {
			target = new File(temp);
			if (!target.exists()) break;
			temp = base + '_' + i;
			}
		
		LogEntry.add(16217, "Renaming Old V2R"+minRev+" DataStore to "+temp);
		// close() runs before the rename so the file handle is released first.
		close();

		File oldName = new File(fileStorePath);
		oldName.renameTo(target);
		
		try {
			file = new RandomAccessFile(fileStorePath, "rw");
			}
		catch (FileNotFoundException e) {
			HitDFmon.fatal(16931, "CANNOT RECREATE DATASTORE");
			}

		new ImpExport().importDevices(tempStorePath);
		}



	/**
	 * Parses the record at the current file pointer: the type char selects the entry class, whose
	 * constructor reads the body, and then the EOR marker is checked. Returns null at end of file.
	 * An unrecognized type is logged and also yields null, after the pointer has moved past the
	 * next marker.
	 */
	private static DataStoreEntry readEntry() {
		byte[] cont = new byte[3];
		int extraCount = 0;

		DataStoreEntry entry = null;

		
				
		synchronized (lock) {
			try {
				// p is the record's start address, handed to setAddress below.
				long p = file.getFilePointer();



				char cacheChar = file.readChar();
				

				 if (Config.debug(0x10))
					LogEntry.add(16406, "Read: "+describeType(cacheChar)+"  from 0x"+Util.fmtHexValue(p, 8)); 

					switch (cacheChar & TYPE_MASK) {
						case TYPE_IPADDRESS :
							entry = new DevicePort(file);									
							break;
							
						case TYPE_PAGECODE500:
							entry = new PageCode33_DF500(file);
							break;
	
						case TYPE_PAGECODE600:
							entry = new PageCode33_DF600(file);
							break;

						case TYPE_PAGECODE600H:
							entry = new PageCode33_DF600H(file);
							break;

						case TYPE_PAGECODE700:
							entry = new PageCode33_DF700(file);
							break;

						case TYPE_PAGECODE800:
							entry = new PageCode33_DF800(file);
							break;
							
						case TYPE_FCCONNUNIT:
							entry = new FcConnUnit(file);
							break;
						case TYPE_FCCONNREV:
							entry = new FcConnRevision(file);
							break;
						case TYPE_FCCONNSENSOR:
							entry = new FcConnSensor(file);
							break;
	
							
						case TYPE_EF6000SYS:
							entry = new Ef6000Sys(file);
							break;

						case TYPE_EF6000FRU:
							entry = new Ef6000Fru(file);
							break;

						case TYPE_EF6000PORT:
							entry = new Ef6000Port(file);
							break;

						case TYPE_ES1000PORT:
							entry = new Es1000Port(file);
							break;

						case TYPE_BROCADESYS:
							entry = new BrocadeSys(file);
							break;	
							
						case TYPE_BROCADESENSOR:
							entry = new BrocadeSensor(file);
							break;
							
						case TYPE_BROCADEPORT:
							entry = new BrocadePort(file);
							break;

						case TYPE_NETAPPMAIN:
							entry = new NetApp(file);
							break;
							
						
						case TYPE_CISCOSYS:
							entry = new CiscoSys(file);
							break;

						case TYPE_CISCOMDSFRU:
							entry = new CiscoMdsFru(file);
							break;			

						case TYPE_ENTITYMIB:
							entry = new EntityMib(file);
							break;			
						
						case TYPE_CISCOSENSOR:
							entry = new CiscoMdsSensor(file);
							break;
							
						case TYPE_CISCOTHRESHOLD:
							entry = new CiscoSensorThreshold(file);
							break;		

						case TYPE_CISCOPORT:
							entry = new CiscoMdsPort(file);
							break;
							
							
							
						case TYPE_MCDEOSSYS:
							entry = new McdEosSys(file);
							break;
							
						case TYPE_MCDEOSBOARD:
							entry = new McdEosBoard(file);
							break;
							
						case TYPE_MCDEOSFRU:
							entry = new McdEosFru(file);						
							break;
							
						case TYPE_MCDEOSTEMP:
							entry =  new McdEosBoardTemp(file);
							break;
							
						case TYPE_MCDEOSPORT:
							entry =  new McdEosPort(file);
							break;
										

						case TYPE_ADICSYS:
							entry = new AdicSys(file);
							break;

						case TYPE_ADICDRIVE:
							entry = new AdicDrive(file);
							break;
							
						case TYPE_ADICPARTITION:
							entry = new AdicPartition(file);
							break;
							
							
						case TYPE_NISHANSYS:
							entry = new McdNishanSys(file);
							break;
						
						case TYPE_NISHANVOLTAGE:
							entry = new McdNishanVoltage(file);
							break;
						
						case TYPE_NISHANFAN:
							entry = new McdNishanFan(file);
							break;
							
						case TYPE_NISHANPS:
							entry = new McdNishanPs(file);
							break;

						case TYPE_NISHANCARD:
							entry = new McdNishanCard(file);
							break;
							
						case TYPE_NISHANPORT:
							entry = new McdNishanPort(file);
							break;
				
						case TYPE_ARCHIVASSYS:
							entry = new ArchivasSys(file);
							break;	
							
						case TYPE_ARCHIVASNODE:
							entry = new ArchivasNode(file);
							break;	
							
						case TYPE_ARCHIVASSTORAGE:
							entry = new ArchivasStorage(file);
							break;
							
						case TYPE_TITANSYS:
							entry = new TitanSys(file);
							break;
						
						case TYPE_TITANFAN:
							entry = new TitanFan(file);
							break;

						case TYPE_TITANTEMP:
							entry = new TitanTemp(file);
							break;
									
						case TYPE_TITANPOWER:
							entry = new TitanPower(file);
							break;
							
						case TYPE_TITANPNODE:
							entry = new TitanClusterPNode(file);
							break;

						case TYPE_TITANVNODE:
							entry = new TitanClusterVNode(file);
							break;
							
						case TYPE_TITANSYSDRIVE:
							entry = new TitanSystemDrive(file);
							break;
							
						case TYPE_TITANLICENSE:
							entry = new TitanLicense(file);
							break;
		

						case TYPE_BYTERECORD:
							entry = new ByteRecord(file);
							break;	

							
						case TYPE_DEVICEDF:	
							entry = new DeviceDF(file);
							break;

						case TYPE_DEVICEFIBRE:
							entry = new DeviceFibre(file);
							break;
						
						case TYPE_SWHIRSA:
						case TYPE_DEVICESOFTWARE :
							entry = new DeviceSW_HiRsa(file);
							break;

						case TYPE_SWC2NAS:
							entry = new DeviceSW_HiC2nas(file);
							break;
						
						
							

						default :
						    LogEntry.add(16607, "UNKNOWN TYPE: 0x"+Util.fmtHexValue(cacheChar, 4) +", AT "+p+",  0x"+Util.fmtHexValue(p, 8));
						}

				file.read(cont, 0, 3);
				// offset is where the record would end if the marker followed the body directly;
				// it keeps that value even when the scan below has to move further.
				long offset = file.getFilePointer();

				// scan forward byte by byte until the end-of-record marker is found
				while ((cont[0] != 69) || (cont[1] != 79) || (cont[2] != 82)) {
					// Slides a three-byte window forward one byte at a time, with extraCount
					// counting the bytes skipped. Example: two stray bytes before the marker leave
					// extraCount at 2 and the pointer just past the marker.
					cont[0] = cont[1];
					cont[1] = cont[2];
					cont[2] = file.readByte();
					extraCount++;
					}
					
 				if ((extraCount > 0) )
					LogEntry.add(16608, "NO EOR FOR "+describeType(cacheChar)+" AT "+offset+"(0x"+Long.toHexString(offset)+") ='"+new String(cont)+"'"+", Scan Forward: "+extraCount);


				// The deleted flag comes from bit 0x4000 of the stored type char.
				if (entry != null)
					
					entry.setAddress(p, offset, (cacheChar & TYPE_DELETED) != 0);
				}
			catch (InterruptedIOException ex) {
				// InterruptedIOException is caught before IOException because it is a subclass; it
				// ends the thread through MonitorThreadTerminateException.
				throw new MonitorThreadTerminateException(true);
				}
					
			catch (java.io.IOException e) {
    				// EOFException means no more records and returns null, including when the
    				// marker scan runs off the end; any other read error is fatal.
    				if (e.getClass().getName().equals("java.io.EOFException")) {
    					return null;
    					}
    				else {
					LogEntry.add(16609, "Exception name: "+e.getClass().getName()); 
    					HitDFmon.fatal(16910, "CANNOT READ DATASTORE: " + e);
    					}
				}
			}
		
		return entry;
		}

	/**
	 * Writes the fixed 32-byte header at offset 0, in the field order initialise reads back,
	 * leaving the file pointer at the start of the data area.
	 */
	private static void writeHeader() {

		synchronized (lock) {
			try {
				file.seek(0);
    			
				file.writeInt(headerCount );
				file.writeChar(majorRevision);
				file.writeChar(minorRevision);
				file.writeLong(createTimestamp.getTime());
				file.writeLong(lastUpdateTimestamp.getTime());
				file.writeLong(dailyReportTimestamp.getTime());
			
				}
			
			catch (InterruptedIOException e) {
				throw new MonitorThreadTerminateException(true);
				}
			catch (IOException e) {
				HitDFmon.fatal(16911, "FAILED TO REWRITE HEADER RECORD");
				}
			}
		}

	/**
	 * Moves the shared file pointer. A caller that reads afterwards holds lock across both steps,
	 * as getSpecific does.
	 */
	private static void seekTo(long addr) {
		
		try {

			file.seek(addr);
		


			}
		
		catch (InterruptedIOException e) {
			throw new MonitorThreadTerminateException(true);
		}
			catch (IOException e) {
    			HitDFmon.fatal(16912, "CANNOT SEEK: " + e);
		}
	}	


	/**
	 * Persists the new report date at once by rewriting the whole header.
	 */
	static void setReportDate(Date when) {
		dailyReportTimestamp = when;
		writeHeader();
	}

	/**
	 * Writes an entry at its own start address, normally one obtained from findSpace: the type
	 * char, the body from dataStoreWrite, then the EOR marker. A null entry writes nothing.
	 * Returns the file length afterwards, which is where the next appended record would start.
	 */
	static long writeRecord(DataStoreEntry dse) {
	    

		if (dse == null) return fileLength();
   	
		// An address below dataStartAddress would overwrite the header.
		if (dse.getStartAddress() < dataStartAddress)	{
			HitDFmon.fatal(16913,  "DATASTORE START ADDRESS NOT VALID, TYPE 0x"+Util.fmtHexValue(dse.storeType(),2));
			RecordStackAndExit.show();
			}

		synchronized (lock) {
			char DSType = dse.storeType();
			if (Config.debug(0x10))
				LogEntry.add(16414, "Writing "+describeType(DSType)+" record at 0x"+Util.fmtHexValue(dse.getStartAddress(), 8));

			try {
    				file.seek(dse.getStartAddress());
	
				file.writeChar(DSType);

				dse.dataStoreWrite(file);

				file.write(EOR);
				}
			catch (InterruptedIOException e) {
				throw new MonitorThreadTerminateException(true);
				}
			catch (java.io.IOException e) {
				HitDFmon.fatal(16915, "UNABLE TO WRITE ENTRY: " + e);
				}

			// An entry with no node gets one through insertCache. An entry whose node holds a
			// different object is swapped into that node, so cached lookups return the object just
			// written.
			Cache theCache = dse.getCache();
			
			if (theCache == null) {
				int size = 0;
				long addrStart = dse.getStartAddress();
				insertCache(dse);
				}
			else
				if (theCache.getDse() != dse) theCache.setDSE(dse);
			}
			


		
			
		return fileLength();
		}

	
	}
