/*
 * Keeps byte arrays in a synchronized Hashtable keyed by handle, and storing under an existing
 * handle replaces the earlier array.
 */
package DradaTix;

import java.util.Hashtable;

class ByteArrayCache
{
    private Hashtable cache;

    public ByteArrayCache()
    {
        cache = new Hashtable();
    }

    public void store(String handle, byte[] stream)
    {
        cache.put(handle, stream);
    }

    public byte[] load(String handle)
    {
        if(cache.containsKey(handle))
        {
            return (byte[])cache.get(handle);
        }
        else
        {
            // An unknown handle yields null rather than an exception.
            return null;
        }
    }
}
