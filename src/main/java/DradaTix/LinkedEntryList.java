/*
 * Keeps values in a doubly linked chain with head and tail pointers, plus a singly linked free
 * list of recycled entries that insertAfter draws from before allocating. Callers hold Entry
 * handles to insert relative to, or to remove. remove only unlinks an entry, and it returns to the
 * pool only through recycle.
 */
package DradaTix;

import java.util.Vector;

/**
 * Doubly linked list of entries; recycled entries are reused by later inserts.
 */
class LinkedEntryList
{
    static class Entry
    {
        Object key;
        Object value;
        Entry previous;
        Entry next;
    }

    private Entry head;
    private Entry tail;
    private Entry free;

    public Entry first()
    {
        return head;
    }

    public Entry last()
    {
        return tail;
    }

    public boolean isEmpty()
    {
        return head == null;
    }

    public Entry add(Object v)
    {
        return insertAfter(tail, v);
    }

    public Entry insertBefore(Entry ref, Object v)
    {
        // When ref is the head its previous is null, so the new value goes first.
        return insertAfter(ref.previous, v);
    }

    /** Inserts v after ref, or first when ref is null. */
    public Entry insertAfter(Entry ref, Object v)
    {
        Entry e = free;
        if (e != null)
            free = e.next;
        else
            e = new Entry();
        e.value = v;
        insertEntryAfter(ref, e);
        return e;
    }

    public void insertEntryAfter(Entry ref, Entry e)
    {
        e.previous = ref;
        // Example: inserting after the tail gives e.next null, so e becomes the new tail; a null
        // ref places e before the old head.
        e.next = ref == null ? head : ref.next;
        if (e.next == null) tail = e; else e.next.previous = e;
        if (ref == null) head = e; else ref.next = e;
    }

    public Object remove(Entry e)
    {
        if (e.previous == null) head = e.next; else e.previous.next = e.next;
        if (e.next == null) tail = e.previous; else e.next.previous = e.previous;
        e.previous = e.next = null;
        return e.value;
    }

    /** Keeps a removed entry for reuse. */
    public void recycle(Entry e)
    {
        e.key = e.value = e.previous = null;
        e.next = free;
        free = e;
    }

    public void clear()
    {
        // Only the ends are dropped; the entries themselves and the free list are left as they
        // are.
        head = tail = null;
    }

    public Vector toVector()
    {
        Vector v = new Vector();
        for (Entry e = head; e != null; e = e.next)
            v.add(e.value);
        return v;
    }
}
