package DradaTix;

/** CDS. */
final class cxd extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.cds.CDSDriver";

    cxd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
