package DradaTix;

/**
 * DROP COLUMN of one or more columns; ifExists asks for IF EXISTS.
 */
public class DropColumnAction extends TableAlterAction {
    private final boolean ifExists;

    public DropColumnAction(ExpressionList columns, boolean ifExists) {
        super(AlterActionType.DROP_COLUMN, columns);
        this.ifExists = ifExists;
    }

    public boolean isIfExists() { return ifExists; }
}
