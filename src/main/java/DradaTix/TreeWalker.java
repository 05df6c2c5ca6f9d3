package DradaTix;

/** Told about each node a predicate pass matched. */
public interface TreeWalker {
    void visit(ExpressionNode node);
}
