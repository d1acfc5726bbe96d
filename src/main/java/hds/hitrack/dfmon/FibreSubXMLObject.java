package hds.hitrack.dfmon;

/*
 * This class is the primary class from which all XML FibreSubObjects are derived.
 * Any objects that are derived from the class MUST implement the produceReport()
 * method so that the report requirements for this subclass are met.
 */

abstract class FibreSubXMLObject extends FibreSubObject {

	FibreSubXMLObject(char type) {
		super(type);
	}

	abstract String produceReport();
	// This method should set up and return the particular XML report String required
	// of a FibreSubXMLObject SubClass.

}
