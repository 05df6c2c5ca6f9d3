package DradaTix;

/** CDS. */
final class CDataCdsConnection extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.cds.CDSDriver";

    CDataCdsConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
