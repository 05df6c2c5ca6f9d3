/*
 * Qualifies unqualified column references in a SELECT by attaching the one FROM table that owns
 * each name. The public bind first flattens every FROM table and its join chain into one candidate
 * list. The private bind then recurses through each expression tree. Ambiguous names are added to
 * the shared errors list instead of being thrown.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * Qualifies the unqualified columns of a SELECT with the FROM table they come from:
 * the only table, or the one whose metadata has the column.
 */
class ColumnBinder {
    private final List<Exception> errors;
    private final DatabaseMetadata metadata;

    ColumnBinder(QueryVisitor visitor, List<Exception> errors, DatabaseMetadata metadata, QueryContext context) {
        this.errors = errors;
        this.metadata = metadata;
    }

    void bind(SelectStatement select) throws Exception {
        List<InformationSchemaQueryBuilder> tables = new ArrayList<>();
        // Each table's join chain is followed so that joined tables are candidates too: A JOIN B
        // JOIN C yields [A, B, C].
        for (InformationSchemaQueryBuilder t : select.getTables())
            for (; t != null; t = t.getJoin() == null ? null : t.getJoin().getTable())
                tables.add(t);
        List<Expression> roots = new ArrayList<>(select.getColumns());
        roots.add(select.getWhere());
        roots.addAll(select.getGroupBy());
        roots.add(select.getHaving());
        roots.addAll(select.getOrderBy());
        // Only ExpressionNode roots are walked, so a null WHERE or HAVING fails the instanceof
        // test and is skipped.
        for (Expression e : roots)
            if (e instanceof ExpressionNode)
                bind((ExpressionNode) e, tables);
    }

    private void bind(ExpressionNode node, List<InformationSchemaQueryBuilder> tables) throws Exception {
        // Only references with neither a table nor a bound value expression are resolved, so
        // qualified columns keep their table.
        if (node instanceof ColumnReference && ((ColumnReference) node).getTable() == null && ((ColumnReference) node).getExpression() == null) {
            List<InformationSchemaQueryBuilder> owners = new ArrayList<>();
            // A lone table owns every name without a metadata lookup. With several tables, one
            // counts only if metadata lists the column under its catalog, schema and name.
            for (InformationSchemaQueryBuilder t : tables)
                if (tables.size() == 1 || metadata != null && t.getName() != null
                        && metadata.getColumns(t.getCatalog(), t.getSchema(), t.getName(), node.getName()).length > 0)
                    owners.add(t);
            // With no owner the reference stays unqualified and no error is recorded. With two or
            // more owners an ambiguity error is added and binding goes on.
            if (owners.size() == 1)
                ((ColumnReference) node).setTable(owners.get(0));
            else if (owners.size() > 1)
                errors.add(new DriverException("The column name '" + node.getName() + "' is ambiguous."));
        }
        // Children are visited even after a match, so references nested in functions and
        // subexpressions get bound as well.
        for (ExpressionNode child : node.getChildren())
            bind(child, tables);
    }
}
