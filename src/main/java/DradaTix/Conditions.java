/*
 * Implements three-valued logic over three shared constants. and and or return one of these
 * instances, and they compare their operands by identity.
 */
package DradaTix;

/** The three truth values and their AND/OR. */
public final class Conditions {
    public static final Condition TRUE = new Truth("TRUE");
    public static final Condition FALSE = new Truth("FALSE");
    public static final Condition UNKNOWN = new Truth("NULL");

    private Conditions() {
    }

    public static Condition and(Condition a, Condition b) {
        // FALSE dominates AND. Anything short of two TRUEs gives UNKNOWN, so TRUE and UNKNOWN is
        // UNKNOWN.
        if (a == FALSE || b == FALSE)
            return FALSE;
        return a == TRUE && b == TRUE ? TRUE : UNKNOWN;
    }

    public static Condition or(Condition a, Condition b) {
        // TRUE dominates OR. An operand that is not one of the constants acts like UNKNOWN here.
        if (a == TRUE || b == TRUE)
            return TRUE;
        return a == FALSE && b == FALSE ? FALSE : UNKNOWN;
    }

    private static final class Truth extends ExpressionNode implements Condition {
        Truth(String text) {
            // The text serves as both name and value, so toString prints TRUE, FALSE or NULL.
            super(null, new ExpressionValue(text), text, null, 0, 0);
        }

        @Override
        public Condition getCondition() { return this; }

        @Override
        public String toString() { return getName(); }
    }
}
