package DradaTix;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The library's log. */
class LogUtil {
    static final Logger LOG = Logger.getLogger("DradaTix");

    /** Logs an interrupted wait; the caller carries on. */
    public static void logInterrupted(InterruptedException e) {
        LOG.log(Level.FINE, "interrupted", e);
    }

    public static void logException(Exception e) {
        LOG.log(Level.WARNING, e.toString(), e);
    }
}
