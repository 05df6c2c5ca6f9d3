package DradaTix;

/** Rewrites a query into another one; a null rewrite means unchanged. */
public abstract class QueryRewriter {
    protected final RewriteContext context;

    protected QueryRewriter(RewriteContext context) {
        this.context = context;
    }

    /** Rewrites the parsed statement in place, for a target with every capability; it stays as it is when there is nothing to rewrite. */
    public void rewrite(SessionContext query) throws Exception {
        QueryNode r = rewriteQuery(new RewriteContext(query.getParseTree(), Capability.values()), new RewriteState());
        if (r != null)
            query.setRoot(r);
    }

    /** Whether the rewritten query may be cached for the same input. */
    public boolean isCacheable() {
        return true;
    }

    protected abstract QueryNode rewriteQuery(RewriteContext context, RewriteState state) throws Exception;

    /** SELECT * FROM (query) AS alias [LIMIT limit] */
    protected SelectStatement wrapQuery(SelectStatement query, String alias, Expression limit) {
        SelectStatement outer = new SelectStatement(query.getContext());
        outer.setFrom(InformationSchemaQueryBuilder.named(null).with(query).alias(alias).build());
        outer.setLimit(limit);
        return outer;
    }

    /** The alias, quoted when it is not a plain identifier. */
    protected String createTableAlias(String name) {
        return SqlGenerator.getInstance().formatName(name);
    }
}
