/*
 * Immutable record of one join step: its join type, the joined table's builder, the ON condition,
 * and an optional USING list and options.
 */
package DradaTix;

/** The join from a table reference to the next one. */
public class JoinSource {
    private final JoinType joinType;
    private final InformationSchemaQueryBuilder table;
    private final Condition condition;
    private final ExpressionList using;
    /**
     * Options are held as an untyped object and only handed back.
     */
    private final Object options;

    /**
     * Short form for ON joins; the USING list and the options stay null.
     */
    public JoinSource(JoinType joinType, InformationSchemaQueryBuilder table, Condition condition) {
        this(joinType, table, condition, null, null);
    }

    public JoinSource(JoinType joinType, InformationSchemaQueryBuilder table, Condition condition, ExpressionList using, Object options) {
        this.joinType = joinType;
        this.table = table;
        this.condition = condition;
        this.using = using;
        this.options = options;
    }

    public JoinType getJoinType() { return joinType; }

    public InformationSchemaQueryBuilder getTable() { return table; }

    public Condition getCondition() { return condition; }

    public ExpressionList getUsing() { return using; }

    public Object getOptions() { return options; }
}
