package DradaTix;

/** Oracle; its identifiers are stored in upper case. */
final class OracleConnection extends JdbcConnectionBase {
    OracleConnection(SessionProperties p, String driverClass) {
        super(p, driverClass);
    }

    static boolean isDriver(String driverClass) {
        return is(driverClass, "oracle.jdbc.OracleDriver", "oracle.jdbc.driver.OracleDriver");
    }
}
