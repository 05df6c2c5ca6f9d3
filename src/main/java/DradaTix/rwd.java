package DradaTix;

/** Dynamics 365. */
final class rwd extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.dynamics365.Dynamics365Driver";

    rwd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
