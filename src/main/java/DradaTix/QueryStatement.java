package DradaTix;

/** A statement the engine runs, in its session. */
class QueryStatement {
    private final SessionInfo session;

    QueryStatement(SessionInfo session) {
        this.session = session;
    }

    SessionInfo getSession() {
        return session;
    }
}
