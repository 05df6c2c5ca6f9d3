package DradaTix;

/** Derby (embedded). */
final class DerbyConnection extends JdbcConnectionBase {
    static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    DerbyConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /** Derby has no DROP TABLE IF EXISTS. */
    @Override
    DefaultSqlGenerator generator() throws Exception {
        DefaultSqlGenerator g = super.generator();
        // Set after super.generator() has configured the generator, so the base setting cannot
        // override it.
        g.dropIfExists = false;
        return g;
    }

    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
