package DradaTix;

import java.util.Hashtable;

/** Informix. */
final class hxd extends JdbcConnectionBase {
    static final String DRIVER = "com.informix.jdbc.IfxDriver";

    hxd(SessionProperties p, Hashtable connectionProps) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
