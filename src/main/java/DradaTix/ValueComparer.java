package DradaTix;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Compares the literal values of comparisons. */
public class ValueComparer {
    public enum Result { EQUAL, GREATER, LESS, NOT_COMPARABLE }

    /** Compare literals of different kinds by their text. */
    protected boolean compareAcrossTypes;
    /** Compare string literals. */
    protected boolean compareStrings;
    /** Compare character literals with strings. */
    protected boolean compareCharWithString;

    /** Whether the two comparisons on one column can never both hold; this base knows of no such case. */
    public boolean isContradictory(ComparisonNode first, ComparisonNode second, int maxPrecision, QueryContext context) {
        return false;
    }

    public Result compare(Expression first, Expression second, int precision) {
        // Either node may lack a value; that gives NOT_COMPARABLE.
        return compareLiterals(first.getValue(), second.getValue(), precision);
    }

    /** Compares two literals; a precision of 0 or more rounds numbers to that many decimals first. */
    public Result compareLiterals(Literals first, Literals second, int precision) {
        // Any null, SQL NULL included, is not comparable rather than equal.
        if (first == null || second == null || first.isNull() || second.isNull())
            return Result.NOT_COMPARABLE;
        // A negative precision skips rounding. Rounding is HALF_UP: at precision 2, 1.005 and 1.01
        // both become 1.01 and compare EQUAL.
        if (precision >= 0 && first.getValue() instanceof Number && second.getValue() instanceof Number) {
            first = new Literals(java.sql.Types.NUMERIC, round(first, precision), null);
            second = new Literals(java.sql.Types.NUMERIC, round(second, precision), null);
        }
        int c = compareRaw(first, second);
        return c == -99 ? Result.NOT_COMPARABLE : c < 0 ? Result.LESS : c > 0 ? Result.GREATER : Result.EQUAL;
    }

    private static BigDecimal round(Literals l, int precision) {
        // Goes through toString, so a double keeps its printed digits rather than its exact binary
        // value.
        return new BigDecimal(l.getValue().toString()).setScale(precision, RoundingMode.HALF_UP);
    }

    /** -1, 0 or 1; -99 when the two cannot be compared. */
    public int compareRaw(Literals first, Literals second) {
        // All three flags start false, so by default only literals of the same, non-string kind
        // compare.
        if (first.getType() != second.getType() && !compareAcrossTypes)
            return -99;
        if (first.getType() == ValueType.STRING && second.getType() == ValueType.STRING && !compareStrings)
            return -99;
        return first.compareTo(second);
    }
}
