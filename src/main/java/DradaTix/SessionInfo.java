package DradaTix;

/**
 * What is known of a session; a server passes the ended session itself.
 */
class SessionInfo {
}
