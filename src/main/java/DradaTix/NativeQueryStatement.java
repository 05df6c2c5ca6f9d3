package DradaTix;

/** SQL text to run on the service as written (SELECT * FROM NativeQuery('...')). */
public class NativeQueryStatement extends StatementHandle {
    private boolean prefetch;

    public NativeQueryStatement(RequestConfig properties, ParsedStatement request) {
        super(request);
    }

    /** Whether the rows are read ahead of the caller. */
    public void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }
}
