package DradaTix;

import java.util.List;

/**
 * Applies the criteria minimization algorithm to the query.
 */
final class MinimizeCriteriaVisitor extends CriteriaVisitor {
    private QueryOptions options;

    /**
     * Creates a new instance of this object.
     *
     * @param settings The current settings.
     * @param options Options for this query parsing.
     * @param exceptions The list of exceptions.
     */
    public MinimizeCriteriaVisitor(VisitorSettings settings,
            QueryOptions options, List<Exception> exceptions) {
        super(VisitorType.MinimizeCriteria, settings, exceptions);
        this.options = options;
    }

    /**
     * Minimizes criteria nodes, honoring the case-sensitive query engine
     * mode, and hands combinator nodes to a combinator visitor. Exceptions
     * are collected instead of thrown.
     *
     * @param node The expression node to evaluate.
     * @param context The context to pass to any child visitors.
     */
    @Override
    public void visit(ExpressionNode node, NodeContext context) {
        if (isCriteria(node)) {
            try {
                // Case-sensitive only when QueryEngineMode equals 'CaseSensitive', ignoring case;
                // null options mean case-insensitive.
                boolean caseSensitive = false;

                if (options != null) {
                    caseSensitive = StringUtils.equalsIgnoreCase("CaseSensitive",
                            options.get("QueryEngineMode"));
                }

                new CriteriaProcessor(caseSensitive).process(new SessionContext(
                        node));
            } catch (Exception ex) {
                // Collected rather than thrown so the remaining nodes are still visited.
                exceptions.add(ex);
            }
        } else if (isCombinator(node)) {
            // Built with null settings and the shared exception list, and given this visitor's
            // root.
            CombinatorVisitor combinatorVisitor = new CombinatorVisitor(null,
                    exceptions);

            combinatorVisitor.visitWithRoot(node, root, context);
        }
    }

    @Override
    protected boolean accepts(ExpressionNode node) {
        return isCriteria(node) || isCombinator(node);
    }
}
