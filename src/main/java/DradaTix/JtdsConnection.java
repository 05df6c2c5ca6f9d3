package DradaTix;

/** jTDS (SQL Server, Sybase). */
final class JtdsConnection extends JdbcConnectionBase {
    /**
     * Every jTDS connection hands this fixed class name to the base.
     */
    static final String DRIVER = "net.sourceforge.jtds.jdbc.Driver";

    JtdsConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * One class name covers both the SQL Server and Sybase connections.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
