package DradaTix;

/**
 * The log hooks of a Kerberos negotiation for a connection and statement: its log
 * lines (log) and the tokens exchanged (logMessage, with their direction).
 */
abstract class KerberosHandler {
    protected KerberosHandler(Object connection, Object statement) {
    }

    public abstract void log(int severity, String msg, String tag);

    public abstract void logMessage(int dir, String desc);
}
