package DradaTix;

/** Google BigQuery. */
final class dxd extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.googlebigquery.GoogleBigQueryDriver";

    dxd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
