/*
 * Table alteration of type ALTER_COLUMN over the given column list.
 */
package DradaTix;

public class ModifyColumnAction extends TableAlterAction {
    public ModifyColumnAction(ExpressionList columns) {
        super(AlterActionType.ALTER_COLUMN, columns);
    }
}
