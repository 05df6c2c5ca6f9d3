/*
 * A callback that every visited expression node is passed to; it may throw any exception.
 */
package DradaTix;

public interface ExpressionVisitor {
    void visit(ExpressionNode node) throws Exception;
}
