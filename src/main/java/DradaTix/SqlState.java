package DradaTix;

/** The kind of a driver error: bad SQL, misuse of a statement, a data source's error, metadata. */
public enum SqlState {
    SQL, STMT, DATA_SOURCE, METADATA
}
