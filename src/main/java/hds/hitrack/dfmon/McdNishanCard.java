/*
 * Holds one card row of the McData/Nishan card table as a persisted sub-object of a McdNishanSys
 * record. A card is created during polling with its row index and parent address, or rebuilt from
 * disk and later attached to its parent through hookUp. store receives each polled column for the
 * row and signals when the last one has arrived. produceReport renders the reported fields as a
 * Card XML element.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class McdNishanCard extends FibreSubObject {
    // ---------- CONSTANTS ----------
    private static final int BASE_PORT = 52000;
    static final int	INDEX = 0,
    					PARENT = 1,
    					TYPE = 2,
    					SERIAL = 3,
    					HWREVISION = 4,
    					OPERSTATUS = 5,
    					PARTNR = 6,
    					FIELD_COUNT = 7;
    private final static String typeNames[] = {null,
            "Other","Two Dual-Mode FC/GE Connections",
            "Two UTP GE Connections","Two 70-100km Ethernet GBICs",
            "Two Ethernet GBIC or UTP Ports with CAMS","Two ATM Ports",
            "Two SONET Ports","Two GE/FX Ports with Gateway Functionality",
            "Inteillgent Storage Router Module","Two ESCON Links",
            "Two iFCP WAN Link Ports","Two UTP Fast Ethernet and Two GBIC FC/GE Ports"};
    private final static String statusNames[] = {null,
            "Up","Down","Testing","Unknown"};
    /**
     * One entry per status slot, including the null slot 0: Up maps to 1, Down to 3, Testing and
     * slot 0 to 2, and Unknown to 4.
     */
    private final static int statusMap[] = {2,1,3,2,4};
    /**
     * PARENT is left out of the XML report; the same list drives produceReport and the layout
     * description.
     */
    private final static int reportFields[] = {INDEX,TYPE,SERIAL,HWREVISION,OPERSTATUS,PARTNR};
    private final static String tagName = "Card";
																
  	// ---------- MIB OBJECTS -----------
    static final MibObj table=new MibObj(McdNishanSys.card,1),
    					entry=new MibTree(table,1);
    /**
     * Columns 2 to 6 of the card entry, each filling one field; INDEX and PARENT come from the
     * constructor instead. PARTNR must stay last, since store treats it as the end of a row.
     */
    static final MibObj sequence[]={new MibStore(entry,2,TYPE),
    								new MibStore(entry,3,SERIAL),
                                    new MibStore(entry,4,HWREVISION),
                                    new MibStore(entry,5,OPERSTATUS),
                                    new MibStore(entry,6,PARTNR)};

    // ---------------------------------------------------- constructor (tracked) ----------
    McdNishanCard (int index, long system) {
        super('\u0094');
        // Allocation, field setup and the first write run under DataStore.lock; the index and
        // parent address are set before the write, so the record on disk already names its row and
        // system.
        synchronized (DataStore.lock) {
          startAddress = DataStore.findSpace(type);
          initFields();
		  ((FieldLong) dBFields[PARENT]).set(system);
		  ((FieldInt) dBFields[INDEX]).set(index);
          DataStore.writeRecord(this);		// write empty record to disk
        }
        initState();
    	// The parent is resolved from the stored address only after the record has been written.
    	parent = (McdNishanSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
    }
    // ---------------------------------------------------- constructor (from disk)----------
    McdNishanCard (RandomAccessFile in) throws IOException {
        super('\u0094');
		initFields();
        FieldType.readFields(dBFields,in);
        // A card read from disk has no parent yet; hookUp resolves it and registers the card with
        // the parent.
        initState();
    }
    // ---------------------------------------------------- initState ----------
    private void initState() {
		caption = toString();
		// The row index serves as the key under which hookUp registers the card in the parent's
		// slot 3.
		key = ((FieldInt) dBFields[INDEX]).toKey();
        subType = 3;
    }
    // ---------------------------------------------------- initFields ----------
    private void initFields() {
        dBFields = new FieldType[FIELD_COUNT];
	    FieldInt fi;
	    fi = new FieldInt("Index");
	    fi.setReadOffset(-1);
	    dBFields[INDEX] = fi;
	    dBFields[PARENT] = new FieldLong("Parent");
        dBFields[TYPE] = new FieldEnum("Type",typeNames);
        dBFields[SERIAL] = new FieldString("Serial",24);
        dBFields[HWREVISION] = new FieldString("HW Revision",24);
        dBFields[OPERSTATUS] = new FieldEnum("Status",statusNames,statusMap);
        dBFields[PARTNR] = new FieldString("Part Number",24);
    }
    // ---------------------------------------------------- hookUp ----------
    // connect a subObject to its parent
    void hookUp() {
    	parent = (McdNishanSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
    	parent.putSubObject(3,this);
    }
    // ---------------------------------------------------- produceReport ----------
    // XML report for insertion into system report
    String produceReport() {
    	StringBuffer	buf = new StringBuffer(1000);
        buf.append("<"+tagName+">\r\n");
        for (int x = 0; x < reportFields.length; x++){
            buf.append(Util.xmlField(dBFields[reportFields[x]]));
        }
		buf.append("</"+tagName+">\r\n");
        return buf.toString();
    }
    // ---------------------------------------------------- report ----------
    byte[] report() {
    	return null;
    }
    // ---------------------------------------------------- showLayout ----------
    static String showLayout(int type) {
    	McdNishanCard object = null;
    	try {
    		// The build from a null stream only serves to read the field layout; any failure falls
    		// back to the message below.
    		object = new McdNishanCard(null);
    	} catch (Exception e) {
    	}
    	if (object == null) {
    		return "<p>No McData/Nishan Card (McdNishanCard) object!</p>\n";
    	} else {
	        switch (type) {
	        	case 0:
			        return FieldType.layoutDataStore(object.dBFields,
				        		 object.storeType(),"McData/Nishan Card");
	        	case 1: 
	        		return FieldType.layoutXMLreport(object.dBFields,reportFields,
	   						"Card","Report");
				default:
					return "<p>Bad Type: "+type+"</p>\n";
	       }
    	}
    }
    // ---------------------------------------------------- store ----------
    boolean store (int[] oid, String value, int[] indices) {
    	// For an OID outside sequence, the method returns false and leaves the card untouched.
    	// Otherwise it stores the value and returns false only once the PARTNR column has arrived,
    	// which tells the caller the row is complete.
    	int	 field = MibObj.identify(oid,sequence,indices);
    	if (field < 0) {
    		return false;
    	}
    	scanned = true; // we're referenced, so alive...
    	dBFields[field].set(value);
    	return (field != sequence[sequence.length-1].getFieldId());
    }
    // ---------------------------------------------------- toString ----------
    public String toString() {
    	return "Card ["+dBFields[INDEX]+"]";
    }
}
