package DradaTix;

/** Oracle; its identifiers are stored in upper case. */
final class cyd extends JdbcConnectionBase {
    cyd(SessionProperties p, String driverClass) {
        super(p, driverClass);
    }

    static boolean c(String driverClass) {
        return is(driverClass, "oracle.jdbc.OracleDriver", "oracle.jdbc.driver.OracleDriver");
    }
}
