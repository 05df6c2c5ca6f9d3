package DradaTix;

/** Rewrites a whole query; a null rewrite means unchanged. */
public abstract class SqlRewriter {
    protected final RewriteContext context;
    protected final ErrorListener listener;

    protected SqlRewriter(RewriteContext context, ErrorListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected abstract SelectStatement rewriteQuery(RewriteContext node) throws Exception;

    /** Errors go to the listener when there is one; the transform order flag is not used here. */
    protected Rewritten rewrite(RewriteOptions options, RewriteContext node, boolean incrementTransformOrder) throws Exception {
        try {
            SelectStatement result = rewriteQuery(node);
            if (result == null)
                return null;
            return new Rewritten(result);
        } catch (Exception e) {
            if (listener == null)
                throw e;
            listener.onError(e);
            return null;
        }
    }
}
