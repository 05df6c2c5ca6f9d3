/*
 * Rewrites COUNT(DISTINCT(...)) select columns into one COUNT_DISTINCT call that keeps the
 * column's alias and the inner arguments. For example, COUNT(DISTINCT(a)) AS n becomes
 * COUNT_DISTINCT(a) AS n. Non-select statements are left alone, both sides of a set operation are
 * visited, and columns are bound before the rewrite.
 */
package DradaTix;

import java.util.List;

class CountDistinctRewriter extends QueryVisitor {
	public CountDistinctRewriter(QueryVisitor parent,
			List<Exception> errors) {
		super(parent, errors);
	}

	@Override
	public void visit(SqlStatement statement, DatabaseMetadata metadata, QueryContext connection)
			throws Exception {

		if (!(statement instanceof SelectStatement)) {
			return;
		}

		if (statement instanceof SetOperationStatement) {
			visit(((SetOperationStatement) statement).getLeft(), metadata, connection);
			visit(((SetOperationStatement) statement).getRight(), metadata, connection);
			return;
		}

		SelectStatement select = (SelectStatement) statement;

		ColumnBinder columnBinder = new ColumnBinder(this,
				errors, metadata, connection);
		columnBinder.bind(select);

		// Only top-level select columns are checked, and only the first argument of each COUNT is
		// looked at; a COUNT nested inside another expression is not rewritten.
		if (QueryUtils.hasItems(select.getColumns())) {
			for (int i = 0; i < select.getColumns().size(); i++) {
				BaseExpression col = select.getColumns().get(i);

				if ((col instanceof FunctionNode)
						&& StringUtils.equalsIgnoreCase("COUNT", col.getName())) {
					FunctionNode count = (FunctionNode) col;
					Expression param = count.getArguments().get(0);

					if (param instanceof FunctionNode) {
						FunctionNode distinct = (FunctionNode) param;

						if (StringUtils.equalsIgnoreCase("DISTINCT", distinct.getName())) {
							FunctionNode countDistinct = new FunctionNode("COUNT_DISTINCT", count.getAlias(),
									distinct.getArguments());
							select.getColumns().set(i, countDistinct);
						}
					}
				}
			}
		}
	}
}
