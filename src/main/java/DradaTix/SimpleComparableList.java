/*
 * Exposes the operands of an inherited comparable list as children: count, indexed child and
 * adding map straight onto size, get and add.
 */
package DradaTix;

/** A comparable list of evaluated operands. */
public class SimpleComparableList extends ComparableList {
    public SimpleComparableList(boolean enabled, String name, Expression comparator, int[] weights, int[] nullWeights) {
        // The parent takes the name and comparator before the enabled flag.
        super(name, comparator, enabled, weights, nullWeights);
    }

    @Override
    public int getCount() { return size(); }

    @Override
    public Operand getChild(int index) { return get(index); }

    @Override
    public void addChild(Operand child) { add(child); }
}
