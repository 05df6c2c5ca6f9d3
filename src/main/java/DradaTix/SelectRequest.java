package DradaTix;

/** A SELECT handed to the plan filters, with the connection settings it runs under. */
public class SelectRequest implements FilterRequest {
    private final RequestConfig config;
    private final ParsedStatement statement;

    public SelectRequest(RequestConfig config, ParsedStatement statement) {
        this.config = config;
        this.statement = statement;
    }

    @Override
    public ParsedStatement getStatement() { return statement; }
}
