package DradaTix;

/** SAP HANA. */
final class CDataSapHanaConnection extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.saphana.SAPHANADriver";

    CDataSapHanaConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
