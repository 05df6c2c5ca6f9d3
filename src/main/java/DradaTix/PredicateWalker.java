/*
 * Base for passes that find predicates of one kind, holding the kind, a TreeWalker and an error
 * list for subclasses. isMatch gives subclasses a ready test: for the PredictTrue kind it defers
 * to PredicateMapper.isTrue, otherwise it is false.
 */
package DradaTix;

import java.util.List;

/** A pass that finds the predicates of one kind in a condition tree. */
public abstract class PredicateWalker {
    protected final PredicateKind kind;
    protected final TreeWalker walker;
    protected final List<Exception> errors;

    protected PredicateWalker(PredicateKind kind, TreeWalker walker, List<Exception> errors) {
        this.kind = kind;
        this.walker = walker;
        this.errors = errors;
    }

    public abstract void walk(ExpressionNode node, DbContext dbc);

    protected abstract boolean matches(ExpressionNode node);

    protected boolean isMatch(ExpressionNode node) {
        return kind == PredicateKind.PredictTrue && PredicateMapper.isTrue(node);
    }
}
