/*
 * A predicate walker of kind PredictTrue. walk hands each node to a fresh PredicateMapper built
 * with a null first argument and the shared error list, and matches defers to isMatch.
 */
package DradaTix;

import java.util.List;

final class TruePredicateWalker extends PredicateWalker {

    public TruePredicateWalker(TreeWalker walker, List<Exception> errorList) {
        super(PredicateKind.PredictTrue, walker, errorList);
    }

    @Override
    public void walk(ExpressionNode node, DbContext dbc) {
        PredicateMapper mapper = new PredicateMapper(null, errors);
        mapper.map(node, walker, dbc);
    }

    @Override
    protected boolean matches(ExpressionNode node) {
        return isMatch(node);
    }

}
