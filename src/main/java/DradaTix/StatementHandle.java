package DradaTix;

/** A statement running on a session: the request it runs. */
public class StatementHandle {
    private final ParsedStatement context;

    public StatementHandle() {
        this(null);
    }

    public StatementHandle(ParsedStatement context) {
        this.context = context;
    }

    public ParsedStatement getContext() {
        return context;
    }
}
