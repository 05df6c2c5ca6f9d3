/*
 * Turns a select whose FROM lists several sources into a single nested join of the configured
 * type, using WHERE as the join condition, then clears WHERE. Columns are bound first, non-selects
 * are left alone, and both sides of a set operation are visited. Selects rejected by
 * QueryUtils.isJoinCandidate are not changed.
 */
package DradaTix;

import java.util.List;

public class OuterJoinRewriter extends QueryVisitor {

	private JoinType joinType;

	public OuterJoinRewriter(QueryVisitor parent,
			List<Exception> errors, JoinType joinType) {
		super(parent, errors);

		this.joinType = joinType;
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

		if (!QueryUtils.isJoinCandidate(select)) {
			return;
		}

		ExpressionList from = select.getFrom();
		Condition join = select.getWhere();

		// build join tree
		InformationSchemaQueryBuilder root = (InformationSchemaQueryBuilder) from.get(from.size() - 1);
		// Builds from right to left. For FROM a, b, c WHERE p, i=2 gives join(b, c) and i=1 gives
		// join(a, join(b, c), p), so WHERE becomes the condition of the outermost join only. For
		// LEFT, RIGHT or FULL, a composite right side is wrapped by nest first, giving join(a,
		// nest(join(b, c)), p).
		for (int i = from.size() - 1; i >= 1; i--) {
			InformationSchemaQueryBuilder t2 = (InformationSchemaQueryBuilder) from.get(i - 1);
			boolean outerJoin = false;

			if (joinType == JoinType.LEFT || joinType == JoinType.RIGHT || joinType == JoinType.FULL) {
				outerJoin = true;
			}

			if (root.isComposite() && outerJoin) {
				root = InformationSchemaQueryBuilder.nest(root).build();
			}

			root = JoinFactory.create(t2, root, joinType, false, false, i == 1 ? join : null);
		}

		ExpressionList newFrom = new ExpressionList<Expression>();
		newFrom.add(root);
		select.setFrom(newFrom);
		select.setWhere(null);
	}

}
