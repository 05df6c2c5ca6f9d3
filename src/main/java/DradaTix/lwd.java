package DradaTix;

/** Couchbase. */
final class lwd extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.couchbasesync.CouchbaseSyncDriver";

    lwd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
