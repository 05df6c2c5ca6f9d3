package DradaTix;

/**
 * What is known of a session; a server passes the ended session itself.
 */
class SessionInfo {
    /** The catalog the session works in, when it has one. */
    String getCatalog() {
        return null;
    }
}
