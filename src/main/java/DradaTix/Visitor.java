/*
 * Declares one method that receives a QueryNode.
 */
package DradaTix;

public interface Visitor {
    void visit(QueryNode node);
}
