/*
 * Table alter action for renaming a column, holding its old and new names as builder objects and
 * passing RENAME_COLUMN and null to its parent.
 */
package DradaTix;

public class RenameColumnAction extends TableAlterAction {
    private final InformationSchemaQueryBuilder oldName, newName;

    public RenameColumnAction(InformationSchemaQueryBuilder oldName, InformationSchemaQueryBuilder newName) {
        super(AlterActionType.RENAME_COLUMN, null);
        this.oldName = oldName;
        this.newName = newName;
    }

    public InformationSchemaQueryBuilder getOldName() { return oldName; }

    public InformationSchemaQueryBuilder getNewName() { return newName; }
}
