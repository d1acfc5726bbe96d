package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

abstract class FibreSubObject extends DataStoreEntry {

	protected FibreSystemData parent;
	protected FieldType[] dBFields;
	protected String caption;
	protected Integer key;
	protected int subType;
	protected boolean scanned;

// Constructors etc.



	FibreSubObject(char type) {
		super(type);
	}

	void compare(CompareReturn compRet) {
	// Perform a comparison between a FibreSubObject stored in the
	// Data Store and one that has just been read in.

		FieldType.compare(compRet, dBFields, caption);
	}

	void dataStoreWrite(RandomAccessFile dataStore) throws IOException {

		FieldType.writeFields(dBFields, dataStore);
	}

	void delete() {

		if (parent == null) {
			LogEntry.add(600, "(FibreSubObject) PARENT IS NULL - CANNOT DELETE !");
			return;
		}

		parent.removeSubObject(subType, this);

		super.delete();			// Only called if Parent delete worked !
	}

	void deleteDirect() {	// Deletes without removing this object from its parent.

		super.delete();
	}

	String field(int fieldNo) {
	// Returns the specific field representation from the DataStore object coverted
	// to a String.

		if (fieldNo >= 0 && fieldNo < dBFields.length) {
			if (dBFields[fieldNo] == null)
				return "NULL: "+fieldNo;
			else
				return dBFields[fieldNo].toString();
		}

		return "NO FIELD: "+fieldNo;
	}

	int fieldNum(int fieldNo) {
	// Returns the specific field representation from the DataStore object coverted
	// to an int (precision loss may occur). Not all fields can be coverted to an
	// int.

		if (fieldNo >= 0 && fieldNo < dBFields.length) {
			if (dBFields[fieldNo] == null)
				return -1;
			else
				return (int)dBFields[fieldNo].toNumber();
		}

		return -2;
	}

	FieldView getFieldView(int fieldNo) {
	// Returns the specific field object from the DataStore
	// object. NB. The field IS NOT copied so should ideally
	// not be modified unless the DataStore Object is also
	// modified so that the storage can be reset to a consistant
	// state.

		if (fieldNo >= 0 && fieldNo < dBFields.length) {
			if (dBFields[fieldNo] == null)
				return FieldView.NULL;
			else
				return new FieldView(dBFields[fieldNo]);
		}

		return FieldView.NOFIELD;
	}

	FibreSystemData getParent() {
	// Returns the System Parent object of this object.

		return parent;
	}

	void hookUp() {
	// Not a Cloneable item so we have to do this ourselves !

		parent.putSubObject(subType, this);
	}

	Integer getKey() {
	// Return the Integer object which uniquely identifies an instance of
	// this Subclass of FibreSubObject AT THE PARENT FibreSystemData LEVEL.

		return key;
	}

	abstract byte[] report();
	// Construct a complete report line (including line separator)
	// for the FibreSubObject.

	protected boolean resetScanned() {
	// Return the current setting and reset the setting to false.

		boolean wasScanned = scanned;
		scanned = false;
		return wasScanned;
	}

	protected void validate(int valid, int total) {
	// valid and total are incremented locally for each non-null field
	// and each valid one; the caller does not see the counts.

		for (int i = 0; i < dBFields.length; i++) {
			if (dBFields[i] != null) {
				if (dBFields[i].valid()) valid++;
				total++;
			}
		}
	}
}
