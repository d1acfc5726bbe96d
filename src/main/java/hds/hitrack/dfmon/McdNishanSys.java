/*
 * Holds the chassis-level state of one monitored device: its scalar values live in dBFields, and
 * its voltage, fan, power-supply, card and port rows live in one map of sub-objects per kind.
 * Polling is an SNMP GETNEXT walk driven by a state machine. startPoll sets the first OID,
 * performPoll asks for the object after objId, and each reply goes to store, which saves the value
 * and picks the next objId and state. The walk reads the model identifier, then the environment
 * and chassis scalars, then the five tables in turn, and ends when a reply falls outside the port
 * table. compare and produceReport then read the stored values to raise a one-time temperature
 * error and write an XML report.
 */
package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

final class McdNishanSys extends FibreSystemData {

	static private final int baseValue = 52000;
	// fields
	static final int TEMP = 0;
	static final int TEMPLIMIT = TEMP + 1;
	static final int TYPE = TEMPLIMIT + 1;
	static final int SERIAL = TYPE + 1;
	static final int HWREVISION = SERIAL + 1;
	static final int PARTNR = HWREVISION + 1;
	static final int NUMSLOTS = PARTNR + 1;
	static final int NUMPORTS = NUMSLOTS + 1;
	static final int NUMFCPORTS = NUMPORTS + 1;
	static final int NUMPS = NUMFCPORTS + 1;
	static final int NUMFANS = NUMPS + 1;
	static final int MODELTYPE = NUMFANS + 1;
	/**
	 * MAX_FIELD is one past the last chained index, so it is the length of dBFields; a new field
	 * must be chained in before it.
	 */
	static final int MAX_FIELD = MODELTYPE + 1;
	// sub-objects
	static final int VOLTAGE = 0;
	static final int FAN = VOLTAGE + 1;
	static final int PS = FAN + 1;
	static final int CARD = PS + 1;
	static final int PORT = CARD + 1;
	/**
	 * Sub-object kinds index subObjects and are the type argument to getSet, getSub and
	 * putSubObject; showStorage walks kinds 0 to SUBOBJECT_COUNT - 1.
	 */
	static final int SUBOBJECT_COUNT = PORT + 1;
	// product models
	final static int PRODUCT1620 = 0;
	/**
	 * Product constants are positions in productNames, so the two lists must keep the same order.
	 */
	final static int PRODUCT2640 = PRODUCT1620 + 1;
	final static int IBM1620 = PRODUCT2640 + 1;
	final static int PRODIPS3100 = IBM1620 + 1;
	final static int PRODIPS3300 = PRODIPS3100 + 1;
	final static int PRODIPS3320 = 		PRODIPS3300 + 1;
	final static int PRODUCT2600 =   PRODIPS3320 + 1;
	
	
	private static final String [] chassisTypeNames = { 
		null,
		"P2",
		"Other" };

	/**
	 * Indexed by the product constant that MibObj.identify returns for productIdStores; for
	 * example, a match on productModelTree entry 2 yields PRODUCT2640 = 1 and so productNames[1].
	 */
	private static final String[] productNames = {
		"Eclipse-1620",	// PRODUCT1620
		"Eclipse-2640",	// PRODUCT2640
		"IBM-1620",		//IBM1620
		"IPS-3100", 		//PRODIPS3100
		"IPS-3300", 		//PRODIPS3300
		"IPS-3320",		//PRODIPS3320
		"Eclipse-2600",	// PRODUCT2600
										
	};
	// xml report tags
	static final String reportXmlTag = "SystemArea";
	static final String voltageTag = "VoltageList";
	static final String fanTag = "FanList";
	static final String psTag = "PSList";
	static final String cardTag = "CardList";
	static final String portTag = "PortList";
	// poll MibObjs
	static final int manCode = 0x1111;	// McData maeufacturer code

	static final MibObj nishan = new MibTree(MibObj.enterprises, manCode);
		static final MibObj mgmt = new MibTree(nishan, 1);
			static final MibObj product = new MibTree(nishan, 3);
			static final MibObj env = new MibTree(mgmt, 5);
				static final MibObj chassis = new MibTree(mgmt, 9);
					static final MibObj electrical = new MibObj(env, 1);
					static final MibObj mechanical = new MibTree(env, 2);
					static final MibObj setup = new MibObj(env, 3);
			static final MibObj fans = new MibObj(chassis, 10);
			static final MibObj ps = new MibObj(chassis, 11);
			static final MibObj card = new MibObj(chassis, 12);
			static final MibObj port = new MibObj(chassis, 13);

	/**
	 * Maps each environment or chassis leaf to the dBFields slot it fills; store treats the
	 * TEMPLIMIT and NUMFANS entries as the points where the walk jumps to the next subtree.
	 */
	private static final MibObj[] chassisStores = {
		new MibStore(mechanical, 2, TEMP, 1),
		new MibStore(mechanical, 3, TEMPLIMIT, 1),
		new MibStore(chassis, 1, TYPE, 1),
		new MibStore(chassis, 2, SERIAL, 1),
		new MibStore(chassis, 3, HWREVISION, 1),
		new MibStore(chassis, 4, PARTNR, 1),
		new MibStore(chassis, 5, NUMSLOTS, 1),
		new MibStore(chassis, 6, NUMPORTS, 1),
		new MibStore(chassis, 7, NUMFCPORTS, 1),
		new MibStore(chassis, 8, NUMPS, 1),
		new MibStore(chassis, 9, NUMFANS, 1),
	};
		//for setting Eclipse 2640 or 1620
		private static final MibObj productTree=new MibTree(product,2);
		private static final MibObj productIdTree=new MibTree(productTree,1);
		private static final MibObj productModelTree=new MibTree(productTree,3);		
		/**
		 * Five entries come from the id subtree and two from the model subtree; each store's last
		 * argument is the product constant returned on a match.
		 */
		private static final MibObj[] productIdStores={
				new MibStore(productIdTree, 1, PRODIPS3100),							
				new MibStore(productIdTree, 2, PRODIPS3300),						
				new MibStore(productIdTree, 3, PRODIPS3320),
				new MibStore(productIdTree, 4, PRODUCT1620),
				new MibStore(productIdTree, 5, IBM1620),
				new MibStore(productModelTree, 1, PRODUCT2600),
				new MibStore(productModelTree, 2, PRODUCT2640),
	};

	/**
	 * Current step of the walk; store switches on its ordinal.
	 */
	private PollState pollState;
	/**
	 * OID prefix of the table being walked; a reply that no longer starts with it means the walk
	 * has left that table.
	 */
	private String currentTableOid;
	/**
	 * Set once the over-temperature error has been raised so compare reports it only once; only
	 * assign clears it.
	 */
	private boolean tempAlarmSent;


	/**
	 * Enum-like set of walk steps with one shared instance per step, so reference equality and
	 * identity hash codes agree; the ordinals 0 to 6 are the case labels in store and must stay in
	 * step with them.
	 */
	static private final class PollState implements java.io.Serializable,
			java.lang.Comparable {
		public static final PollState pollModel = new PollState("pollModel", 0);
		public static final PollState pollSystem = new PollState("pollSystem", 1);
		public static final PollState pollVoltage = new PollState("pollVoltage", 2);
		public static final PollState pollFans = new PollState("pollFans", 3);
		public static final PollState pollPs = new PollState("pollPs", 4);
		public static final PollState pollCard = new PollState("pollCard", 5);
		public static final PollState pollPort = new PollState("pollPort", 6);

		private final String stateName;
		private final int stateOrdinal;

		/**
		 * Listed in ordinal order so values() returns the states by ordinal.
		 */
		private static final PollState[] allStates = {
				pollModel,
				pollSystem,
				pollVoltage,
				pollFans,
				pollPs,
				pollCard,
				pollPort
				
		};

		private PollState(final String stateName, final int stateOrdinal) {
			this.stateOrdinal = stateOrdinal;
			this.stateName = stateName;
		}

		protected final Object clone() throws CloneNotSupportedException {
			throw new CloneNotSupportedException();
		}

		public int compareTo(final PollState that) {
			return this.stateOrdinal - that.stateOrdinal;
		}

		public final boolean equals(final Object that) {
			// each state is a single instance, so reference equality is okay
			return (this == that);
		}

		public final java.lang.Class<PollState> getDeclaringClass() {
			Class clazz = this.getClass();
			Class superClazz = clazz.getSuperclass();
			return (superClazz == Object.class ? clazz
					: (Class<PollState>) superClazz);
		}

		public final int hashCode() {
			return System.identityHashCode(this);
		}

		public final String name() {
			return stateName;
		}

		public final int ordinal() {
			return stateOrdinal;
		}

		public static PollState valueOf(final String name) {
			return (PollState) (Object) Enum.valueOf((Class) PollState.class, name);
		}

		public static final PollState[] values() {
			// Returns a copy so callers cannot reorder the shared array.
			return (PollState[]) allStates.clone();
		}

		public int compareTo(final Object that) {
			return compareTo((PollState) that);
		}

		public String toString() {
			return stateName;
		}
	}

	/**
	 * Creates a new record: DataStore.lock is held across finding space, building the fields and
	 * writing the record, so those steps run together for any other code that takes the same lock.
	 */
	McdNishanSys() {
		super('\u0090');
		synchronized (DataStore.lock) {
			startAddress = DataStore.findSpace(type);
			assign();
			DataStore.writeRecord(this);
		}
	}

	/**
	 * Rebuilds an instance from a stored record; assign must run first so readFields has the field
	 * objects to fill.
	 */
	McdNishanSys(RandomAccessFile raf) throws IOException {
		super('\u0090');
		assign();
		FieldType.readFields(dBFields, raf);
	}

	protected void assign() {
		dBFields = new FieldType[MAX_FIELD];
		dBFields[TEMP] = new FieldShort("Temperature");
		dBFields[TEMPLIMIT] = new FieldShort("Temperature Limit");
		tempAlarmSent = false;
		dBFields[TYPE] = new FieldEnum("Chassis Type", chassisTypeNames);
		dBFields[SERIAL] = new FieldString("Serial", 24);
		dBFields[HWREVISION] = new FieldString("HW Revision", 24);
		dBFields[PARTNR] = new FieldString("Part Number", 8);
		dBFields[NUMSLOTS] = new FieldShort("Slots Count");
		dBFields[NUMPORTS] = new FieldShort("Port Count");
		dBFields[NUMFCPORTS] = new FieldShort("FC Port Count");
		dBFields[NUMPS] = new FieldShort("PS Count");
		dBFields[NUMFANS] = new FieldShort("Fans Count");
		dBFields[MODELTYPE] = new FieldString("Model Type", 24);
		
		// A fresh object starts in pollSystem; startPoll moves it to pollModel before a walk.
		pollState = PollState.pollSystem;
		// One index component per table row, filled by setIndices in store.
		indices = new int[1];
		subObjects = new HashMap[SUBOBJECT_COUNT];
		subObjects[VOLTAGE] = new HashMap(6, 0.75F);
		subObjects[FAN] = new HashMap(6, 0.75F);
		subObjects[PS] = new HashMap(6, 0.75F);
		subObjects[CARD] = new HashMap(6, 0.75F);
		// Every map is keyed by Integer row index; the port map starts larger than the others.
		subObjects[PORT] = new HashMap(32, 0.75F);
	}

	CompareReturn compare(final DeviceFibre device) {
		// Copies the serial into the device's field 2 before the base comparison runs.
		device.setField(2, dBFields[SERIAL].toString());
		CompareReturn cr = super.compare(device);
		// Raises at most one error per object when TEMP exceeds TEMPLIMIT; for example, 45 against
		// 40 bumps an error carrying "40", while equal values do not trigger it.
		if (!tempAlarmSent)
			if (dBFields[TEMP].toNumber() > dBFields[TEMPLIMIT].toNumber()) {
				tempAlarmSent = true;
				cr.bumpError(dBFields[TEMPLIMIT].toString());
			}
		return cr;
	}

	public String field(final int fId) {
		// Negative ids return fixed identity strings; all other ids fall through to the base
		// class.
		switch (fId) {
		case -4:
			return "mcdnishan";
		case -2:
			return dBFields[MODELTYPE].toString();
		case -3:
			return dBFields[SERIAL].toString();
		case -1:
			return "McData";
		default:
			return super.field(fId);
		}
	}

	byte getManufacturerType() {
		return 77;
	}

	/**
	 * Requests the single object that follows objId; store supplies the next objId from each
	 * reply.
	 */
	boolean performPoll(final Snmpmgr snmp) throws TelteTixException {
		snmp.setObjCount(1);
		snmp.setObjId(1, objId);
		snmp.sendGetNextRequest();
		return true;
	}

	boolean produceReport(final DeviceFibre device, final char rptType) {
		Integer[] set = null;
		int i = 0;
		ReportFile file = new ReportFile(device, rptType);
		boolean ok = true;
		try {
			file.write(device.reportXML(rptType));
			file.setXferTypeOffset(device.getXferTypeOffset());
			file.write("<" + reportXmlTag + ">\r\n");
			// The system area holds every non-null scalar field in index order.
			for (i = 0; i < dBFields.length; ++i)
				if (dBFields[i] != null) file.write(Util.xmlField(dBFields[i]));
			file.write("</" + reportXmlTag + ">\r\n");
			// voltage
			file.write("<" + voltageTag + ">\r\n");
			// Each list walks the keys from getSet and skips any key with no map entry; the list
			// tags are written even when a kind has no rows.
			set = getSet(VOLTAGE, true);

			for (i = 0; i < set.length; ++i) {
				McdNishanVoltage sub = (McdNishanVoltage) subObjects[VOLTAGE]
						.get(set[i]);
				if (sub != null) file.write(sub.produceReport());
			}

			file.write("</" + voltageTag + ">\r\n");
			// fan
			file.write("<" + fanTag + ">\r\n");
			set = getSet(FAN, true);

			for (i = 0; i < set.length; ++i) {
				McdNishanFan sub = (McdNishanFan) subObjects[FAN]
						.get(set[i]);
				if (sub != null) file.write(sub.produceReport());
			}

			file.write("</" + fanTag + ">\r\n");
			// ps
			file.write("<" + psTag + ">\r\n");
			set = getSet(PS, true);
			for (i = 0; i < set.length; ++i) {
				McdNishanPs sub = (McdNishanPs) subObjects[PS]
						.get(set[i]);
				if (sub != null) file.write(sub.produceReport());
			}
			file.write("</" + psTag + ">\r\n");
			// card
			file.write("<" + cardTag + ">\r\n");
			set = getSet(CARD, true);
			for (i = 0; i < set.length; ++i) {
				McdNishanCard sub = (McdNishanCard) subObjects[CARD]
						.get(set[i]);
				if (sub != null) file.write(sub.produceReport());
			}

			file.write("</" + cardTag + ">\r\n");
			// port
			file.write("<" + portTag + ">\r\n");
			set = getSet(PORT, true);
			for (i = 0; i < set.length; ++i) {

				McdNishanPort sub = (McdNishanPort) subObjects[PORT]
						.get(set[i]);
				if (sub != null) file.write(sub.produceReport());
			}

			file.write("</" + portTag + ">\r\n");
			file.write("</Report>\r\n");
		} catch (Exception e) {
			LogEntry.add(52663, "FAILED TO CREATE REPORT ["
					+ file + "]: " + e);
			ok = false;
		}
		file.close(ok);
		return ok;
	}

	void showStorage() {
		LogEntry.add(52201, "  " + showAddress() + " McData (Nishan) Sys");
		// Logs the address of every sub-object of every kind under the chassis line.
		for (int type = 0; type < SUBOBJECT_COUNT; ++type) {
			Integer[] set = getSet(type, true);
			for (Integer key : set) {
				FibreSubObject fa = getSub(type, key);
				LogEntry.add(52202, "   " + fa.showAddress() + " " + fa); 
			}
		}
	}

	static String showLayout(final int type) {
		McdNishanSys start = null;
		try {
			// Builds a throwaway instance through the file constructor without a file, only to
			// read its field layout; if that throws, start stays null and a placeholder paragraph
			// is returned.
			start = new McdNishanSys(null);
		} catch (Exception e) {
		}
		if (start == null) return "<p>No McdNishanSys object!</p>\n";
		switch (type) {
		// Type 0 describes the stored record layout and type 1 the XML report layout.
		case 0:
			return FieldType.layoutDataStore(start.dBFields, start.storeType(),
					"McData Nishan Sys");
		case 1:
			return FieldType.layoutXMLreport(start.dBFields, null,
					reportXmlTag, "Report");
		default:
			return "<p>Bad Type: " + type + "</p>\n";
		}
	}

	void startPoll() {
		// A walk always begins with the model step at this OID.
		pollState = PollState.pollModel;
		objId = "1.3.6.1.2.1.1.2";
	}
		
	storeRtn store(final String oid, final byte[] sysValue) {
		int i = 0;
		// The reply's OID becomes the next GETNEXT start, so each reply advances the walk unless a
		// branch below replaces objId with the root of the next subtree.
		this.objId =oid ;
		objValue = new String(sysValue);
		// Decoded once for the later states; pollModel decodes the value instead.
		objIds = SnmpMon.decodeIndex(objId);
		switch (pollState.ordinal()) {
		case 0: // pollModel
			
			// In the model step the returned value is itself an OID, which is matched against
			// productIdStores.
			objIds = SnmpMon.decodeIndex(objValue);
			i = MibObj.identify(objIds, productIdStores);				
			
			// Any result outside productNames, including a negative no-match, records Unknown.
			if ((i >= 0)&&(i < productNames.length))
			{
				dBFields[MODELTYPE].set(productNames[i]);
			}
			else
			{
				dBFields[MODELTYPE].set("Unknown");
			}
		
				// Whether or not the model matched, the walk moves on to the environment scalars.
				this.objId = mechanical.getIdString(); 									
				pollState = PollState.pollSystem;
						
			break;
		case 1: // pollSystem
		// The result is the matched field index and is used directly as a dBFields slot.
		i = MibObj.identify(objIds, chassisStores);				
			
			if (i >= 0) {
				dBFields[i].set(objValue);
				switch (i) {
				// After the temperature limit the walk jumps to the chassis subtree; after the fan
				// count, the last chassis store, it jumps to the voltage table and starts tracking
				// its prefix.
				case TEMPLIMIT:
					this.objId = chassis.getIdString();
					break;
				case NUMFANS:
					this.objId = McdNishanVoltage.table.getIdString();
					currentTableOid = objId;
					pollState = PollState.pollVoltage;
					break;
				}//end switch
			} 		
					
			break;
		case 2: // pollVoltage
			// A reply outside the table ends that table: the reply is not stored and the walk
			// restarts at the next table's root, in the order voltage, fans, PS, card, port.
			if (!objId.startsWith(currentTableOid)) {
				this.objId = McdNishanFan.table.getIdString();
				currentTableOid = objId;
				pollState = PollState.pollFans;
			} else {
				// Within a table, the row index from the OID keys the sub-object; the first reply
				// for a row creates it, tied to this object's start address, and later columns
				// update it.
				setIndices(objIds);
				McdNishanVoltage sub = (McdNishanVoltage) subObjects[VOLTAGE]
						.get(new Integer(indices[0]));
				if (sub == null) {
					sub = new McdNishanVoltage(indices[0], getStartAddress());
					putSubObject(VOLTAGE, sub);
				}
				sub.store(objIds, objValue, indices);
			}
			break;
		case 3: // pollFans
			if (!objId.startsWith(currentTableOid)) {
				this.objId = McdNishanPs.table.getIdString();
				currentTableOid = objId;
				pollState = PollState.pollPs;
			} else {
				setIndices(objIds);
				McdNishanFan sub = (McdNishanFan) subObjects[FAN]
						.get(new Integer(indices[0]));
				if (sub == null) {
					sub = new McdNishanFan(indices[0], getStartAddress());
					putSubObject(FAN, sub);
				}
				sub.store(objIds, objValue, indices);
			
			}
			break;
		case 4: // pollPs
			if (!objId.startsWith(currentTableOid)) {
				this.objId = McdNishanCard.table.getIdString();
				currentTableOid = objId;
				pollState = PollState.pollCard;
			} else {
				setIndices(objIds);
				McdNishanPs sub = (McdNishanPs) subObjects[PS]
						.get(new Integer(indices[0]));
				if (sub == null) {
					sub = new McdNishanPs(indices[0], getStartAddress());
					putSubObject(PS, sub);
				}
				sub.store(objIds, objValue, indices);
			}
			break;
		case 5: // pollCard
			if (!objId.startsWith(currentTableOid)) {
				this.objId = McdNishanPort.table.getIdString();
				currentTableOid = objId;
				pollState = PollState.pollPort;
			} else {
				setIndices(objIds);
				McdNishanCard sub = (McdNishanCard) subObjects[CARD]
						.get(new Integer(indices[0]));
				if (sub == null) {
					sub = new McdNishanCard(indices[0], getStartAddress());
					putSubObject(CARD, sub);
				}
				sub.store(objIds, objValue, indices);
			}
			break;
		case 6: // pollPort
			// Leaving the port table finishes the walk.
			if (!objId.startsWith(currentTableOid)) return storeRtn.allDone;
			setIndices(objIds);
			McdNishanPort sub = (McdNishanPort) subObjects[PORT]
					.get(new Integer(indices[0]));
			if (sub == null) {
				sub = new McdNishanPort(indices[0], getStartAddress());
				putSubObject(PORT, sub);
			}
			sub.store(objIds, objValue, indices);
			break;
		default:
			// Only an ordinal outside 0 to 6 reaches here.
			return storeRtn.error;
		}
		return storeRtn.carryOn;
	}
}
