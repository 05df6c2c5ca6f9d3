package DradaTix;

/** Google BigQuery. */
final class CDataGoogleBigQueryConnection extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.googlebigquery.GoogleBigQueryDriver";

    CDataGoogleBigQueryConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
