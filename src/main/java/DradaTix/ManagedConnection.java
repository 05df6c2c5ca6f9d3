package DradaTix;

/** A connection that is opened once and closed by its owner. */
public interface ManagedConnection {
    /**
     * Either step may fail with any exception, so callers catch Exception.
     */
    void open() throws Exception;

    void close() throws Exception;
}
