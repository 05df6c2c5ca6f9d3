package DradaTix;

/** A column used inside a table reference (a table function argument, a join). */
public class TableRefNode extends ColumnNode {
    public TableRefNode(ScopeNode parent, Expression expression, InformationSchemaQueryBuilder source) {
        super(parent, expression, source);
    }

    public InformationSchemaQueryBuilder getSource() { return getTableSource(); }
}
