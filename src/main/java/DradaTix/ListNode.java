/*
 * Expression node for a parenthesized value list whose children are its items.
 */
package DradaTix;

import java.util.Arrays;
import java.util.List;

/** A parenthesized list of values, as in IN (...). */
public class ListNode extends ExpressionNode {
    private final Expression[] items;

    public ListNode(Expression... items) { this.items = items; }

    public Expression[] getItems() { return items; }

    @Override
    public List<ExpressionNode> getChildren() {
        // Copies into a new ExpressionNode array, which throws ArrayStoreException for an item
        // that is not an ExpressionNode.
        return Arrays.asList(Arrays.copyOf(items, items.length, ExpressionNode[].class));
    }
}
