package DradaTix;

/** Derby (embedded). */
final class xwd extends JdbcConnectionBase {
    static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    xwd(SessionProperties p) {
        super(p, DRIVER);
    }

    /** Derby has no DROP TABLE IF EXISTS. */
    @Override
    DefaultSqlGenerator generator() throws Exception {
        DefaultSqlGenerator g = super.generator();
        g.dropIfExists = false;
        return g;
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
