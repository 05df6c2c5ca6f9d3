package DradaTix;

/** SingleStore, or Redshift (CData). */
final class jxd extends JdbcConnectionBase {
    static final String SINGLESTORE = "cdata.jdbc.singlestore.SingleStoreDriver", REDSHIFT = "cdata.jdbc.redshift.RedshiftDriver";

    jxd(SessionProperties p) {
        this(p, false);
    }

    jxd(SessionProperties p, boolean redshift) {
        super(p, redshift ? REDSHIFT : SINGLESTORE);
    }

    static boolean e(String driverClass) {
        return is(driverClass, SINGLESTORE);
    }

    static boolean f(String driverClass) {
        return is(driverClass, REDSHIFT);
    }
}
