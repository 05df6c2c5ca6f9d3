package DradaTix;

/** DROP TABLE table */
public class DropStatement extends SqlStatement {
    private InformationSchemaQueryBuilder target;

    public DropStatement() {
    }

    public DropStatement(SqlDialect dialect) {
    }

    @Override
    public InformationSchemaQueryBuilder getTable() { return target; }

    public void setTarget(InformationSchemaQueryBuilder target) { this.target = target; }
}
