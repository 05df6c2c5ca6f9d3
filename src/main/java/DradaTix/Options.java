package DradaTix;

/** Switches of an insert: statement timeout, rows per batch, payload limit, and whether the caller keeps the transaction. */
public class Options implements Cloneable {
    public int timeoutMillis, windowSize = 1000, maxPayload;
    public boolean keepAlive;
    /** Replication: timestamps the source marks IsLocalDateTime are converted as local date-times. */
    public boolean debug;
    /** Replication: the format times are written in as text (HH:mm:ss.fff when unset); written in GMT when secure. */
    public String path;
    public boolean secure;

    public Options copy() {
        try {
            return (Options) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
