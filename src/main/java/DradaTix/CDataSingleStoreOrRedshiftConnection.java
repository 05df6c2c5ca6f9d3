package DradaTix;

/** SingleStore, or Redshift (CData). */
final class CDataSingleStoreOrRedshiftConnection extends JdbcConnectionBase {
    static final String SINGLESTORE = "cdata.jdbc.singlestore.SingleStoreDriver", REDSHIFT = "cdata.jdbc.redshift.RedshiftDriver";

    /**
     * Without the flag the SingleStore driver is used.
     */
    CDataSingleStoreOrRedshiftConnection(SessionProperties p) {
        this(p, false);
    }

    CDataSingleStoreOrRedshiftConnection(SessionProperties p, boolean redshift) {
        super(p, redshift ? REDSHIFT : SINGLESTORE);
    }

    /**
     * True when driverClass names the SingleStore driver, as is() decides.
     */
    static boolean isSingleStoreDriver(String driverClass) {
        return is(driverClass, SINGLESTORE);
    }

    /**
     * True when driverClass names the Redshift driver, as is() decides.
     */
    static boolean isRedshiftDriver(String driverClass) {
        return is(driverClass, REDSHIFT);
    }
}
