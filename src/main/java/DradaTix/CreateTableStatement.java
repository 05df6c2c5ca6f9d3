package DradaTix;

/** CREATE TABLE table AS SELECT * FROM source */
public class CreateTableStatement extends SqlStatement {
    private InformationSchemaQueryBuilder table, source;

    public CreateTableStatement(SessionContext context) {
    }

    public InformationSchemaQueryBuilder getTable() { return table; }

    public void setTable(InformationSchemaQueryBuilder table) { this.table = table; }

    public InformationSchemaQueryBuilder getSource() { return source; }

    public void setSource(InformationSchemaQueryBuilder source) { this.source = source; }
}
