package DradaTix;

/** A statement to run and how many results it may give. */
public class QueryRequest {
    private final SessionContext context;

    public QueryRequest(SessionContext context, int resultCount) {
        this.context = context;
    }

    public SessionContext getContext() { return context; }
}
