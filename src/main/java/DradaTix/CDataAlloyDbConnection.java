package DradaTix;

/** AlloyDB. */
final class CDataAlloyDbConnection extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.alloydb.AlloyDBDriver";

    CDataAlloyDbConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
