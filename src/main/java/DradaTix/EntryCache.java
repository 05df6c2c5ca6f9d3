package DradaTix;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Cache of the entries mapped to generated keys.
 */

class EntryCache{
	/**
	 * Entries mapped to the generated keys.
	 */
	private Hashtable entries = new Hashtable();
	/**
	 * Count of keys generated up to now.
	 */
	private long counter = 0;
	/**
	 * Owner passed to the created entries.
	 */
	private EntryOwner owner = null;
	/**
	 * Keys that have been removed.
	 */
	private Vector released = new Vector();
  /**
   * Each limit caps one key type, chosen by owner.usesAlternateLimits(). At the default 0, no
   * entry of that type can be created.
   */
  private long limitA = 0L;
  private long limitB = 0L;
  private long limitC = 0L;
  private long limitD = 0L;

	/**
	 * EntryCache ctor.
	 * @param owner owner of the created entries.
	 */
	public EntryCache(EntryOwner owner){
		this.owner = owner;
	}
	/**
	 * Creates a new key and also a <code>CachedEntry</code> mapped to it.
	 * @param isNET is ADO.NET connection or not.
	 * @param caseSensitive is caseSensitive or not.
	 * @return entry created, or null if the limit for this kind of key is reached
	 * @see CachedEntry
	 */
	public CachedEntry nextKey(boolean isNET, boolean caseSensitive){
		long key = makeKey( isNET, caseSensitive );
		return createEntry( key );
	}
	/**
	 * Creates a new entry for the specified key.
	 * @return entry created, or null if the limit for this kind of key is reached
	 * @see CachedEntry
	 */
	public CachedEntry createEntry(long key){
    // A key already present has its entry replaced.
    if( !hasCapacity( key ) ) return null;
		CachedEntry entry = new CachedEntry( owner, key);
		entries.put(Long.valueOf(key), entry);
		return entry;
	}
	/**
	 * Gets the entry mapped to specified key.
	 * @param key key to get the entry
	 * @return entry that accords to specified key
	 */
	public CachedEntry getEntry(long key){
		return (CachedEntry) entries.get(Long.valueOf(key));
	}
	/**
	 * Removes the entry of the specified key and records the key as released.
	 */
	public void removeEntry(long key){
		entries.remove(Long.valueOf(key));
		// released only grows, so containsReleased scans every key ever removed.
		released.add(Long.valueOf(key));
	}
	/**
	 * Clears all the entries, recording their keys as released.
	 */
	public void clearEntries(){
		Iterator it = entries.keySet().iterator();
		while(it.hasNext()){
			released.add(it.next());

		}
		entries.clear();
	}
	/**
	 * Checks whether the specified key has been released or not.
	 * @param key key to check
	 * @return true if the key has been released, false otherwise.
	 */
	public boolean containsReleased(long key){
		for (int i=0;i<released.size() ; i++ ){if (((Long)released.get(i)).longValue()==key) return true;}
		return false;
	}

	public long getLimitA (){
		return limitA;
	}
	public void setLimitA (long limitA){
		this.limitA = limitA;
	}
	public long getLimitB (){
		return limitB;
	}
	public void setLimitB (long limitB){
		this.limitB = limitB;
	}
	public long getLimitC (){
		return limitC;
	}
	public void setLimitC (long limitC){
		this.limitC = limitC;
	}
	public long getLimitD (){
		return limitD;
	}
	public void setLimitD (long limitD){
		this.limitD = limitD;
	}

    /**
     * Check whether we may create another cached entry for the kind of the given key.<br>
     *
     * return <code>false</code> if we can't.
     */
  private boolean hasCapacity( long key )
  {
    // Bit 0 is set when not caseSensitive and bit 1 when not isNET. For example, non-NET and
    // case-sensitive gives type 2.
    int keyType = (int) (key & 3L);
    int usedBySameType = countByType( keyType );
    long limit = 0L;

    // Normally 0→A, 1→C, 2→B, 3→D. Alternate limits swap A with C and B with D.
    if( keyType == 0 ){
        limit = owner.usesAlternateLimits() ? getLimitC() : getLimitA();
    }
    else if( keyType == 1 ) {
        limit = owner.usesAlternateLimits() ? getLimitA() : getLimitC();
    }
    else if( keyType == 2 ) {
        limit = owner.usesAlternateLimits() ? getLimitD() : getLimitB();
    }
    else
        limit = owner.usesAlternateLimits() ? getLimitB() : getLimitD();

    return usedBySameType < limit;
  }

    private int countByType( int keyType )
    {
        int count = 0;
        Iterator it = entries.keySet().iterator();
        while (it.hasNext()) {
            long flags = ((Long) it.next()).longValue() & 3L;
            if( flags == keyType ) count++;
        }

        return count;
    }

	private long makeKey(boolean isNET, boolean caseSensitive) 	{
		// Key is a long value, it's build from left to right like this:
		//		isNET			caseSensitive
		// | 61 BITS of counter | 1 BIT | 1 BIT |
		//counter is incremented and set to the left, thus keeping lowest bits for the indicators
		//keep 63 bits of the value
		long key = (counter << 2) & 0x7FFFFFFFFFFFFFFFL;
		if( !caseSensitive ) key += 1;
		if( !isNET ) key += 2;
		// The counter advances even when createEntry refuses, so a refused key is not issued
		// again.
		counter++;
		return key;
	}
}
