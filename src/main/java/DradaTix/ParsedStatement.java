package DradaTix;

/** A request to run a parsed statement. */
public class ParsedStatement {
    private final SessionContext sessionContext;

    public ParsedStatement(SessionContext sessionContext) { this.sessionContext = sessionContext; }

    public SessionContext getSessionContext() { return sessionContext; }

    public SessionContext getQuery() { return sessionContext; }

    /** 1 for a query, 0 for anything else. */
    public int getStatementType() { return sessionContext.getQuery() != null ? 1 : 0; }
}
