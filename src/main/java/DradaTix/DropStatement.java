/*
 * Holds the table a DROP statement targets and its IF EXISTS flag. getTable returns whatever
 * setTarget was given, null before that, and ifExists starts out false.
 */
package DradaTix;

/** DROP TABLE [IF EXISTS] table */
public class DropStatement extends SqlStatement {
    private InformationSchemaQueryBuilder target;
    private boolean ifExists;

    public DropStatement() {
    }

    public DropStatement(SqlDialect dialect) {
    }

    @Override
    public InformationSchemaQueryBuilder getTable() { return target; }

    public void setTarget(InformationSchemaQueryBuilder target) { this.target = target; }

    public boolean isIfExists() { return ifExists; }

    public void setIfExists(boolean ifExists) { this.ifExists = ifExists; }
}
