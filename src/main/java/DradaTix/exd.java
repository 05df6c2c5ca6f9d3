package DradaTix;

/** SAP HANA. */
final class exd extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.saphana.SAPHANADriver";

    exd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
