package DradaTix;

/** The kind of a driver error: bad SQL, misuse of a statement, a data source's error, metadata, the driver itself. */
public enum SqlState {
    /**
     * The constants follow the order of the kinds named above.
     */
    SQL, STMT, DATA_SOURCE, METADATA, CORE
}
