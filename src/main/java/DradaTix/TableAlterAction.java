package DradaTix;

/** An ALTER TABLE action and the column definitions it applies to. */
public class TableAlterAction extends AlterAction {
    private final AlterActionType type;
    private final ExpressionList columns;

    protected TableAlterAction(AlterActionType type, ExpressionList columns) {
        this.type = type;
        this.columns = columns == null ? new ExpressionList() : columns;
    }

    public AlterActionType getActionType() { return type; }

    public ExpressionList getColumns() { return columns; }
}
