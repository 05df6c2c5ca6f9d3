package DradaTix;

public class AddColumnAction extends TableAlterAction {
    public AddColumnAction(ExpressionList columns, boolean ifNotExists, boolean first) {
        super(AlterActionType.ADD_COLUMN, columns);
    }
}
