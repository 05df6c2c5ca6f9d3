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

    public String getDataType() { return dataType; }

    public int getLocation() { return location; }

    public Object getOptions() { return options; }

    void setTable(InformationSchemaQueryBuilder table) { this.table = table; }
}
