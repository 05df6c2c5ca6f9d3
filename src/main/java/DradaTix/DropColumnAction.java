package DradaTix;

public class DropColumnAction extends TableAlterAction {
    public DropColumnAction(ExpressionList columns, boolean ifExists) {
        super(AlterActionType.DROP_COLUMN, columns);
    }
}
