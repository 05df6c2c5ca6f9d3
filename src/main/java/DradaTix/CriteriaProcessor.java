/*
 * Rewrites the session's root condition when it is an AND. Nested ANDs are flattened left to right
 * into terms. Each term is keyed by its generated SQL text, lowercased unless case-sensitive, and
 * only its first occurrence is kept. When a term was dropped, the survivors are rebuilt into a
 * right-leaning chain and hung back onto the same root node.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Drops the repeated terms of an AND chain (in place; a chain left with one term is ANDed with TRUE). */
class CriteriaProcessor {
    private final boolean caseSensitive;

    CriteriaProcessor(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    void process(SessionContext context) throws Exception {
        LogicalNode and = CriteriaVisitor.logicalNode(context.getRoot());
        // Only an AND root is processed; an OR or comparison root is left unchanged.
        if (and == null || and.getOperator() != LogicalOperator.And)
            return;
        List<Expression> terms = new ArrayList<>();
        flatten(and, terms);
        Map<String, Expression> unique = new LinkedHashMap<>();
        for (Expression t : terms) {
            String key = SqlGenerator.getInstance().generate(t);
            unique.putIfAbsent(caseSensitive ? key : key.toLowerCase(), t);
        }
        // No key repeated, so the tree is left untouched.
        if (unique.size() == terms.size())
            return;
        List<Expression> kept = new ArrayList<>(unique.values());
        // For terms a, b, a, c, kept is a, b, c: rest starts as c, the loop makes b AND c, and the
        // root becomes a AND (b AND c). With one survivor a, the root becomes a AND TRUE, because
        // the node still needs two children.
        Expression rest = kept.size() == 1 ? Conditions.TRUE : kept.get(kept.size() - 1);
        for (int i = kept.size() - 2; i >= 1; i--)
            rest = new LogicalNode(kept.get(i), LogicalOperator.And, rest);
        // The existing root node gets its children replaced rather than being swapped out, so
        // anything holding a reference to it sees the new chain.
        and.replaceChild((ExpressionNode) and.getLeft(), (ExpressionNode) kept.get(0));
        and.replaceChild((ExpressionNode) and.getRight(), (ExpressionNode) rest);
    }

    /**
     * Recursion stops at any node that is not an AND, so an OR term stays whole as a single term.
     */
    private static void flatten(Expression e, List<Expression> terms) {
        LogicalNode l = CriteriaVisitor.logicalNode(e);
        if (l != null && l.getOperator() == LogicalOperator.And) {
            flatten(l.getLeft(), terms);
            flatten(l.getRight(), terms);
        } else
            terms.add(e);
    }
}
