package hds.hitrack.dfmon;

interface DF_StorageCommand
{

	byte LINK_FLAG = 0X01;		// lowest bit in byte
	byte LINK_OFFSET = 13;			// This value is invalid for 6 & 10 byte commnads

	byte [] getCDB ();
	boolean processRetrieved(byte[] data, byte sense);		// results processing

}
