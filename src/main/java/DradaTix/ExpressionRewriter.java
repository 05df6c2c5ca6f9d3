package DradaTix;

/** Rewrites one expression into another (or returns it unchanged). */
public interface ExpressionRewriter {
    Expression rewrite(BaseExpression expr) throws Exception;

    /**
     * All three default to false; an implementation overrides those it answers.
     */
    default boolean isCoalesce(BaseExpression expr) { return false; }

    default boolean canRewrite(BaseExpression expr) { return false; }

    default boolean matches(BaseExpression expr) { return false; }
}
