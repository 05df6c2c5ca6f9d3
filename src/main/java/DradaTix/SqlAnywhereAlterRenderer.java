/*
 * Renders SQL Anywhere fragments: ALTER TABLE clauses that alter, drop or rename a column or
 * rename a table, and the TOP and START AT row-limit prefix. Column names are normalized and then
 * quoted through the shared bracket quoter. Table names are rendered by a query builder set to the
 * same quote style. Any action this class does not handle falls through to the inherited
 * formatting.
 */
package DradaTix;

class SqlAnywhereAlterRenderer
    extends SqlDialect
{
    /**
     * Shared quoter that wraps names in square brackets. renderTableName also uses it, so table
     * and column names are quoted alike.
     */
    public static final NameQuoter identifierQuoter = new NameQuoter(
        "[%s]", "?", false, true, false, false, false);

    @Override
    public String formatAlterAction(
        final AlterAction actionDef) throws Exception
    {
        if (actionDef instanceof TableAlterAction)
        {
            TableAlterAction def = (TableAlterAction)actionDef;
            AlterActionType action = def.getActionType();
            ExpressionList columnDefs = ((TableAlterAction)actionDef).getColumns();

            // Alter and drop each require exactly one column definition. For example, altering
            // column c yields " ALTER [c] " followed by the formatted type text.
            if (def.getActionType() == AlterActionType.ALTER_COLUMN)
            {
                if (columnDefs.size() != 1)
                {
                    throw new FunctionException(
                        "SQLAnywhere", 
                        "Alter column action must have one column definition.");
                }
                StringBuffer script = new StringBuffer();
                script.append(" ALTER");
                ColumnDefinition column = (ColumnDefinition)columnDefs.get(0);
                script
                    .append(" ")
                    .append(identifierQuoter.quote(
                        Identifiers.normalize(column.name, identifierQuoter)));
                script.append(" ").append(SqlDialectHelper.formatDataType(
                    column.type, column.size, column.scale));
                return script.toString();
            }
            else if (action == AlterActionType.DROP_COLUMN)
            {
                if (columnDefs.size() != 1)
                {
                    throw new FunctionException(
                        "SQLAnywhere", 
                        "Drop column action must have one column definition.");
                }
                StringBuffer script = new StringBuffer();
                script.append(" DROP");
                ColumnDefinition column = (ColumnDefinition)columnDefs.get(0);
                script
                    .append(" ")
                    .append(identifierQuoter.quote(
                        Identifiers.normalize(column.name, identifierQuoter)));
                return script.toString();
            }
            else if (action == AlterActionType.RENAME_TABLE)
            {
                // The cast expects every table action of type RENAME_TABLE to be a
                // RenameTableAction.
                RenameTableAction renameTable = (RenameTableAction)def;
                StringBuffer script = new StringBuffer();
                script.append(" RENAME ");
                script.append(renderTableName(renameTable.getNewName()));
                return script.toString();
            }
            else if (action == AlterActionType.RENAME_COLUMN)
            {
                RenameColumnAction renameColumn = (RenameColumnAction)def;
                StringBuffer script = new StringBuffer();
                // Produces " RENAME [old] TO [new]", with both names normalized before quoting.
                script.append(" RENAME");
                script
                    .append(" ")
                    .append(identifierQuoter.quote(
                        Identifiers.normalize(renameColumn.getOldName().getName(), identifierQuoter)));
                script
                    .append(" TO ")
                    .append(identifierQuoter.quote(
                        Identifiers.normalize(renameColumn.getNewName().getName(), identifierQuoter)));
                return script.toString();
            }
        }
        
        // Non-table actions and unlisted action types use the base dialect's formatting.
        return super.formatAlterAction(actionDef);
    }

    @Override
    public String buildTopClause(
        final Expression topLimit, 
        final Expression topStart) throws Exception
    {
        StringBuilder prefix = new StringBuilder();
        if (topLimit != null || topStart != null)
        {
            // A start without a limit renders TOP ALL.
            prefix.append("TOP ").append(topLimit == null ? "ALL" : topLimit.getValue().toText(""));
            if (topStart != null)
            {
                // The zero-based start becomes a one-based START AT value. For example, limit 5
                // with start 10 gives "TOP 5 START AT 11 ". A start of 0 or an unparsable start
                // adds nothing.
                int start = StringUtils.toInt(topStart.getValue().toText(""), 0);
                if (start > 0)
                {
                    prefix.append(" START AT ").append(start + 1).append(" ");
                }
            }
        }
        // Empty when neither a limit nor a start is given.
        return prefix.toString();
    }

    private String renderTableName(
        final InformationSchemaQueryBuilder name) throws Exception
    {
        InformationSchemaQueryBuilder builder = InformationSchemaQueryBuilder.create();
        builder.setQuoteStyle(identifierQuoter);
        return builder.render(name);
    }
}
