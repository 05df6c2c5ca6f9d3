/*
 * Keeps LinkedEntryList entries ordered by ascending long key: insert places each new value after
 * every entry with a smaller key and ahead of any with an equal or larger key, then stamps the key
 * on the new entry. The other methods pass emptiness checks, removal, recycling, direct linking,
 * clearing and vector copying through to the underlying list.
 */
package DradaTix;

import java.util.Vector;

class SortedEntryList
{

    private LinkedEntryList entries;

    public SortedEntryList()
    {
        entries = new LinkedEntryList();
    }

    public LinkedEntryList.Entry newEntry()
    {
        return new LinkedEntryList.Entry();
    }

    public boolean isEmpty()
    {
        return entries.isEmpty();
    }

    public LinkedEntryList.Entry insert(long k, Object v)
    {
        LinkedEntryList.Entry entry;
        // walk back from the last entry to the first one with a smaller key
         for (entry = entries.last(); entry != null && ((Long)entry.key).longValue() >= k; entry = entry.previous);
        // Example with keys 1, 3, 3 and k 3: the walk stops at key 1, so the new entry goes after
        // it, ahead of both 3s; k 0 walks past the start and the value is inserted at the front.
        LinkedEntryList.Entry e = null;
        if (entry == null) {
            if (entries.isEmpty()) {
                e = entries.add(v);
            } else {
                e = entries.insertBefore(entries.first(), v);
            }
        } else {
            e = entries.insertAfter(entry, v);
        }
        // Keys are stored boxed as Long, and the walk back casts every key to Long, so entries
        // linked in through insertAfter must carry Long keys as well.
        e.key = k;
        return e;        
    }

    public Object removeEntry(LinkedEntryList.Entry entry)
    {
        return entries.remove(entry);
    }

    public void recycle(LinkedEntryList.Entry entry)
    {
        entries.recycle(entry);
    }

    /**
     * Links an existing entry directly, without the key ordering that insert keeps.
     */
    public void insertAfter(LinkedEntryList.Entry refe, LinkedEntryList.Entry entry)
    {
        entries.insertEntryAfter(refe, entry);
    }

    public void clear()
    {
        entries.clear();
    }

    public Vector toVector()
    {
        return entries.toVector();
    }
}
