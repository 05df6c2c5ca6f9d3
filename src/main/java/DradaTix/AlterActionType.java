/*
 * The kinds of change an ALTER statement can make.
 */
package DradaTix;

public enum AlterActionType {
    ADD_COLUMN, ALTER_COLUMN, DROP_COLUMN, RENAME_TABLE, RENAME_COLUMN
}
