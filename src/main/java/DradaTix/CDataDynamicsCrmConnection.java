package DradaTix;

/** Dynamics CRM. */
final class CDataDynamicsCrmConnection extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.dynamicscrm.DynamicsCRMDriver";

    CDataDynamicsCrmConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
