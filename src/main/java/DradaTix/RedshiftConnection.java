package DradaTix;

/** Amazon Redshift. */
final class RedshiftConnection extends JdbcConnectionBase {
    /**
     * Every Redshift connection hands this fixed class name to the base.
     */
    static final String DRIVER = "com.amazon.redshift.jdbc.Driver";

    RedshiftConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * Only the Amazon driver class name is matched, not PostgreSQL's.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
