package DradaTix;

/** Dynamics 365. */
final class CDataDynamics365Connection extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.dynamics365.Dynamics365Driver";

    CDataDynamics365Connection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
