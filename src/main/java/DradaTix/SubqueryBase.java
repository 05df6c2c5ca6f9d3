/*
 * Evaluates a SELECT used as a value. execute opens a row source through the evaluation context,
 * hands it to the subclass's evaluateScalar, and closes it afterwards. The SQL run is the given
 * plain text when there is one; otherwise the SqlGenerator builds it from the statement. Once
 * createRowBlock has been called, each value execute computes is also appended to that block.
 * fetchRows wraps one fresh evaluation in a new block and slices it from the offset.
 */
package DradaTix;

import java.util.List;

/** A subquery used as a value: runs its SQL in the evaluation context and reads the value. */
public abstract class SubqueryBase {
    private final List<SelectField> fields;
    private final SelectStatement statement;
    private final String plainSQL;
    private final EvalContext context;
    private RowBlock block;

    protected SubqueryBase(List<SelectField> fields, SelectStatement querySpecification, String plainSQL, SelectStatement queryExpression,
            boolean allAttributes, QueryParams queryParams, EvalContext ctx) throws Exception {
        this.fields = fields;
        // When both are given, the query expression takes precedence over the query specification.
        this.statement = queryExpression != null ? queryExpression : querySpecification;
        this.plainSQL = plainSQL;
        this.context = ctx;
    }

    protected abstract SubqueryBase createSubquery(SelectStatement querySpecification, String plainSQL, SelectStatement queryExpression,
            boolean allAttributes, QueryParams queryParams, EvalContext ctx) throws Exception;

    protected abstract SqlValue evaluateScalar(ResultSet2 rs) throws Exception;

    public abstract boolean isScalarOnly();

    public List<SelectField> getFields() { return fields; }

    public EvalContext getContext() { return context; }

    public SelectStatement getStatement() { return statement; }

    public SqlValue evaluate() throws Exception {
        return execute(false);
    }

    /** Runs the subquery; the value also goes to the row block created while reading it. */
    protected SqlValue execute(boolean lateEvaluation) throws Exception {
        ResultSet2 rs = createRowSource(lateEvaluation, context.getDepth());
        try {
            SqlValue value = evaluateScalar(rs);
            // block stays null until createRowBlock runs, so values are recorded only for
            // evaluations made after that call.
            if (block != null)
                block.rows.add(value);
            return value;
        } finally {
            rs.close();
        }
    }

    protected ResultSet2 createRowSource(boolean lateEvaluation, int depth) throws Exception {
        return context.open(plainSQL != null ? plainSQL : SqlGenerator.getInstance().generate(statement));
    }

    protected RowBlock createRowBlock(int capacity, ColumnMetadata column) {
        // This assigns the field as well as returning the block, so every later execute call
        // appends its value to this block.
        return block = new RowBlock(column);
    }

    protected RowBlock fetchRows(int offset, int limit) throws Exception {
        RowBlock rows = new RowBlock(null);
        // The new block holds exactly one value, from a fresh evaluation. That value is also
        // appended to the stored block if one exists.
        rows.rows.add(execute(false));
        return slice(offset, rows);
    }

    protected RowBlock slice(int offset, RowBlock rows) {
        return rows.slice(offset);
    }
}
