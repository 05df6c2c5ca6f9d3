package DradaTix;

import java.util.Hashtable;

/** Informix. */
final class InformixConnection extends JdbcConnectionBase {
    static final String DRIVER = "com.informix.jdbc.IfxDriver";

    InformixConnection(SessionProperties p, Hashtable connectionProps) {
        // Every Informix connection hands this fixed class name to the base.
        super(p, DRIVER);
    }

    /**
     * The actual comparison is left to the base class's is().
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
