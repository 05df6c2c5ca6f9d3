package DradaTix;

/** A column, qualified by its table, or a name bound to a value expression. */
public class ColumnReference extends BaseExpression {
    private InformationSchemaQueryBuilder table;
    private Expression expression;
    private String dataType;
    private int location;
    private Object options;

    public ColumnReference(InformationSchemaQueryBuilder table, String name) {
        super(name, null);
        this.table = table;
    }

    public ColumnReference(String name, Expression expression) {
        super(name, null);
        this.expression = expression;
    }

    /** A column of the table bound to a value: the column = value of an INSERT, UPDATE or MERGE. */
    public ColumnReference(InformationSchemaQueryBuilder table, String name, Expression expression) {
        this(table, name);
        this.expression = expression;
    }

    public ColumnReference(InformationSchemaQueryBuilder table, String name, String dataType, int location, Object options) {
        this(table, name);
        this.dataType = dataType;
        this.location = location;
        this.options = options;
    }

    @Override
    public InformationSchemaQueryBuilder getTable() { return table; }

    @Override
    public Expression getExpression() { return expression; }

    /** Whether the column is bound to a parameter marker. */
    @Override
    public boolean isParameter() { return expression instanceof ValueNode && ((ValueNode) expression).isParameter(); }

    /** The name of the parameter the column is bound to. */
    public String getBindName() { return isParameter() ? ((ValueNode) expression).getText() : null; }

    public String getDataType() { return dataType; }

    public int getLocation() { return location; }

    public Object getOptions() { return options; }

    void setTable(InformationSchemaQueryBuilder table) { this.table = table; }
}
