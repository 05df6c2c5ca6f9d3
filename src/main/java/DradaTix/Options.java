package DradaTix;

/** Switches of an insert: statement timeout, rows per batch, payload limit, and whether the caller keeps the transaction. */
public class Options implements Cloneable {
    public int timeoutMillis, windowSize = 1000, maxPayload;
    public boolean keepAlive;

    public Options copy() {
        try {
            return (Options) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
