/*
 * An ALTER action that renames a table: it passes RENAME_TABLE and null to its superclass and
 * keeps the new name.
 */
package DradaTix;

public class RenameTableAction extends TableAlterAction {
    private final InformationSchemaQueryBuilder newName;

    public RenameTableAction(InformationSchemaQueryBuilder newName) {
        super(AlterActionType.RENAME_TABLE, null);
        this.newName = newName;
    }

    public InformationSchemaQueryBuilder getNewName() { return newName; }
}
