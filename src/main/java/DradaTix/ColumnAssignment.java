package DradaTix;

/** column = value, in an INSERT or UPDATE. */
public class ColumnAssignment {
    private final String column;
    private final Expression value;

    /**
     * column is the target's name; value is the expression assigned to it.
     */
    public ColumnAssignment(String column, Expression value) {
        this.column = column;
        this.value = value;
    }

    public String getColumn() { return column; }

    public Expression getValue() { return value; }
}
