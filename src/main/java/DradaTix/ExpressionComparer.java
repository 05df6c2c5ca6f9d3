package DradaTix;

final class ExpressionComparer {
    private ExpressionComparer() {
    }

    /** Same node, or operands that compare equal. */
    static boolean isEquivalent(Expression a, Expression b, CompareContext context) {
        return a == b || a instanceof Operand && b instanceof Operand && ((Operand) a).compare((Operand) b, context) == 0;
    }
}
