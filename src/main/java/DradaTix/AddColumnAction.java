package DradaTix;

/**
 * ADD COLUMN action; the IF NOT EXISTS and FIRST flags are kept for whoever applies it.
 */
public class AddColumnAction extends TableAlterAction {
    private final boolean ifNotExists, first;

    public AddColumnAction(ExpressionList columns, boolean ifNotExists, boolean first) {
        super(AlterActionType.ADD_COLUMN, columns);
        this.ifNotExists = ifNotExists;
        this.first = first;
    }

    public boolean isIfNotExists() { return ifNotExists; }

    public boolean isFirst() { return first; }
}
