package DradaTix;

/** MERGE INTO target USING source ON condition, then its WHEN clauses (MergeUpdateClause, MergeInsertClause). */
public class MergeStatement extends SqlStatement {
    private InformationSchemaQueryBuilder target, source;
    private Condition condition;
    private ExpressionList actions = new ExpressionList();

    /** The dialect is the one the statement is written for; SqlGenerator renders standard MERGE. */
    public MergeStatement(SqlDialect dialect) {
    }

    public InformationSchemaQueryBuilder getTarget() { return target; }

    public void setTarget(InformationSchemaQueryBuilder target) { this.target = target; }

    public InformationSchemaQueryBuilder getSource() { return source; }

    public void setSource(InformationSchemaQueryBuilder source) { this.source = source; }

    public Condition getCondition() { return condition; }

    public void setCondition(Condition condition) { this.condition = condition; }

    public ExpressionList getActions() { return actions; }

    public void setActions(ExpressionList actions) { this.actions = actions; }
}
