/*
 * Function call node for LISTAGG that adds an optional WITHIN GROUP ordering clause to the usual
 * arguments and window.
 */
package DradaTix;

/** LISTAGG(...) [WITHIN GROUP (ORDER BY ...)] [OVER (...)] */
public class ListAggCall extends FunctionNode {
    private final WithinGroupClause withinGroup;

    public ListAggCall(String name, ExpressionList arguments, WindowSpec over, WithinGroupClause withinGroup) {
        super(name, arguments, over);
        this.withinGroup = withinGroup;
    }

    public WithinGroupClause getWithinGroup() { return withinGroup; }
}
