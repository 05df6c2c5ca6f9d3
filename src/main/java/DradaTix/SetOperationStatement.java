/*
 * Pairs two SELECT statements under an operator string; both operands are fixed at construction,
 * and the inherited SELECT clauses start at their defaults.
 */
package DradaTix;

/** left UNION|INTERSECT|EXCEPT right */
public class SetOperationStatement extends SelectStatement {
    private final SelectStatement left, right;
    final String operator;

    public SetOperationStatement(SelectStatement left, String operator, SelectStatement right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public SelectStatement getLeft() { return left; }

    public SelectStatement getRight() { return right; }
}
