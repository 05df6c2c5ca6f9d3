package DradaTix;

/** AlloyDB. */
final class axd extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.alloydb.AlloyDBDriver";

    axd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
