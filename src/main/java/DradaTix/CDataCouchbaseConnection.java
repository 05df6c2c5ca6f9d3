package DradaTix;

/** Couchbase. */
final class CDataCouchbaseConnection extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.couchbasesync.CouchbaseSyncDriver";

    CDataCouchbaseConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
