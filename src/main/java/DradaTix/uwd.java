package DradaTix;

/** jTDS (SQL Server, Sybase). */
final class uwd extends JdbcConnectionBase {
    static final String DRIVER = "net.sourceforge.jtds.jdbc.Driver";

    uwd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
