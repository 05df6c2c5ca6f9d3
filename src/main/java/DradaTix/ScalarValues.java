package DradaTix;

final class ScalarValues {
    /** The value of a subquery that returns no row. */
    static final SqlValue EMPTY = new ScalarValue(null, java.sql.Types.NULL, null);

    private ScalarValues() {
    }
}
