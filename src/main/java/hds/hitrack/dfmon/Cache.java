package hds.hitrack.dfmon;

// -----------------------------------------------
// The Cache Class holds the details of each
// cached entry.  Cache Entries may be removed
// at a later time.
// -----------------------------------------------
final class Cache 
	{
	private int				flags;		
	private Object			value;
	private DataStoreEntry	entry;
	private Cache           next;
	
	// -----------------------------------------------
	// Class Constructor, saved entry
	// The cache entry is also stored in the DSE
	// -----------------------------------------------
	Cache (DataStoreEntry dse)
		{
		entry = dse;
		flags  = dse.storeType();
		dse.storeCache(this);
		value = null;
		if (flags == 5) value = new Integer(((ByteRecord)dse).getLength());
		}

	// -----------------------------------------------
	// Method to prepare for Garbage Collection, removing references
	// -----------------------------------------------
	void clear ()
		{
		value    = null;
		entry	 = null;
		next     = null;
		}
		
	// ---------------------------------------------------
	// Method to get the kind of cache entry
	// (type bits of the flags, without the deleted bit)
	// ---------------------------------------------------
	int getType ()
		{
		return(flags & 0x3fff);
		}

	// ------------------------------------------------------
	// Method to get the value held by this cache entry
	// ------------------------------------------------------
	Object getMyVar () 
		{ 
		return(value); 
		}

	// ------------------------------------------------------
	// Method to return a reference to the DSE object
	// ------------------------------------------------------
	DataStoreEntry getDse ()
		{
		return(entry);
		}
		
	// ------------------------------------------------------
	// Method to return a reference to the next cache entry
	// in the buffer
	// ------------------------------------------------------
	Cache getNext ()
		{
		return(next);
		}
	// ------------------------------------------------------
	// Method to return the Integer value associated with this entry,
	// -1 if there is none, -2 if it is not an Integer
	// ------------------------------------------------------
	int getVarInt ()
		{
		if (value == null) return(-1);
		if (value.getClass().getName().endsWith("Integer")) 
			return(((Integer)value).intValue());
		else return(-2);	
		}

	// ------------------------------------------------------
	// Determine if the cache entry is deleted
	// ------------------------------------------------------
	boolean isDeleted()
		{
		return((flags & 0x4000) != 0);
		}
	
	// ------------------------------------------------------
	// Mark this cache as deleted
	// ------------------------------------------------------
	void setDeleted ()
		{
		flags |= 0x4000;
		}

	// ---------------------------------------------
	// Method to replace the current DSE stored in the
	// cache entry, pointing to a new DSE
	// ---------------------------------------------
	void setDSE (DataStoreEntry dse)
		{
		entry = dse;
		}
		
	// ---------------------------------------------
	// Method to replace the current DSE stored in the
	// cache entry, pointing to a new DSE and
	// refreshing the type and value from it
	// ---------------------------------------------
	void replace (DataStoreEntry newDse)
		{
		entry = newDse;
		flags  = entry.storeType();
		entry.storeCache(this);
		value = null;
		if (flags == 5)
			value = new Integer(((ByteRecord)entry).getLength());
		}

	
	// ---------------------------------------------
	// Method to set the next entry (in a linked list)
	// ---------------------------------------------
	void setNext (Cache ref)
		{
		next = ref;
		}
	
	// ---------------------------------------------
	// Method to un-delete the DSE
	// ---------------------------------------------
	void unDelete ()
		{
		flags &=  ~0x4000;
		entry.undelete();
		}

	}
