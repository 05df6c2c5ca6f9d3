/*
 * Callbacks a read reports through: raw data with its request id, pass and client time, plus
 * names, entries, flags and counts.
 */
package DradaTix;

/** Hears the progress of a read. */
interface ProgressListener {
    void onDataRead(byte[] data, String requestId, long pass, int clientTime);

    void onNames(String[] record, boolean[] flags);

    void onEntry(String schema, int section, int index, String table, boolean[] flags);

    void onFlags(int source, boolean[] flags);

    void onCount(int count);
}
