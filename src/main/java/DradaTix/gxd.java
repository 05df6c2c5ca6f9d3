package DradaTix;

/** Dynamics CRM. */
final class gxd extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.dynamicscrm.DynamicsCRMDriver";

    gxd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
