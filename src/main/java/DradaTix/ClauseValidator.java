/*
 * Rejects queries in which a column that was not seen as selected (and that ClauseErrors also
 * flags) is used in a restricted place. Callers first feed selected columns to collectSeenColumns
 * and map each clause to its column nodes with registerClause; validate then walks those clauses.
 * It throws for such columns in table references, window functions inside select items, JOIN
 * conditions, top-level WHERE and grouping, and then scans the HAVING and ORDER BY clauses it is
 * given. The first offending column stops the check with an exception built by ClauseErrors.
 */
package DradaTix;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

class ClauseValidator {
    private final QuerySource source;
    private final TableMetadata tableMetadata;
    private final ValidationContext context;
    /**
     * Lower-cased "prefix + column name" keys of selected columns, so the lookup ignores case.
     */
    private final HashSet<String> seenColumns;
    /**
     * Column nodes registered per clause, read only by validate.
     */
    private final HashMap<ScopeNode, List<ColumnNode>> clauseMap;

    public ClauseValidator(QuerySource source) {
        this.source = source;
        this.tableMetadata = source.getTableMetadata();
        this.context = source.getValidationContext();
        this.seenColumns = new HashSet();
        this.clauseMap = new HashMap();
    }

    public void collectSeenColumns(List<ColumnNode> nodes) {
        for (ColumnNode node : nodes) {
            if (!(node.getExpression() instanceof BaseExpression)) continue;
            this.seenColumns.add(ClauseValidator.columnKey(node));
        }
    }

    /**
     * Must match the key built in isUnchecked, so both use the source prefix directly followed by
     * the column name, lower-cased.
     */
    private static String columnKey(ColumnNode node) {
        return (node.getTableSource().getPrefix() + node.getColumnName()).toLowerCase();
    }

    public void registerClause(ScopeNode clause, List<ColumnNode> nodes) {
        this.clauseMap.put(clause, nodes);
    }

    /**
     * Each registered column is tested in a fixed order: table reference, then window function,
     * then condition (join before WHERE), then grouping. A column whose WHERE check passes at top
     * level is marked validated and skips the later branches. A condition that is not top-level
     * WHERE falls through without an error.
     */
    public void validate(List<ScopeNode> havingClauses, List<ScopeNode> orderByClauses) throws Exception {
        Enumeration e = StringUtils.keys(this.clauseMap);
        while (e.hasMoreElements()) {
            ScopeNode clause = (ScopeNode)e.nextElement();
            for (ColumnNode node : this.clauseMap.get(clause)) {
                Expression sqlExpr = node.getExpression();
                // Only BaseExpression columns are checked, which also makes the casts in the error
                // calls below valid.
                if (!(sqlExpr instanceof BaseExpression)) continue;
                InformationSchemaQueryBuilder tableSource = ClauseValidator.resolveSource(node);
                // Columns that were seen in the select list, or that ClauseErrors does not flag,
                // need no further checks.
                if (!this.isUnchecked(node, tableSource, this.tableMetadata)) continue;
                if (node instanceof TableRefNode) {
                    // A table reference column fails only when it sits inside one of the context's
                    // table-ref clauses.
                    if (!this.isWithinClause(node, this.context.getTableRefClauses())) continue;
                    throw ClauseErrors.create(tableSource, (BaseExpression)sqlExpr);
                }
                if (clause instanceof WindowNode && node.isInWindowFunction()) {
                    // Window function columns fail only when the window clause belongs to a select
                    // list item.
                    if (!clause.belongsTo(this.context.getClauseNodes(ClauseType.SelectListItem))) continue;
                    String context = this.describeWindowContext(sqlExpr, (WindowNode)clause);
                    throw ClauseErrors.create(tableSource, (BaseExpression)sqlExpr, context);
                }
                if (node.isInCondition() && !node.isExcluded()) {
                    if (node.isJoinCondition()) {
                        throw ClauseErrors.create(tableSource, (BaseExpression)sqlExpr, "JOIN condition");
                    }
                    if (ClauseValidator.isTopLevelWhere(node)) {
                        if (this.isInClause(node, this.context.getClauseNodes(ClauseType.Where))) {
                            throw ClauseErrors.create(tableSource, (BaseExpression)sqlExpr, ClauseType.Where);
                        }
                        node.setValidated(true);
                        continue;
                    }
                } else if (node.isInGrouping() && node.belongsTo(this.context.getClauseNodes(ClauseType.Grouping))) {
                    throw ClauseErrors.create(tableSource, (BaseExpression)sqlExpr, ClauseType.Grouping);
                }
            }
        }
        // HAVING and ORDER BY are checked after the registered clauses, so an error found above is
        // reported first.
        this.checkClause(havingClauses, ClauseType.Having);
        this.checkClause(orderByClauses, ClauseType.OrderBy);
    }

    /**
     * Only clauses that belong to the context's nodes of the given type are scanned. The first
     * flagged column in them throws, labelled with that clause type.
     */
    private void checkClause(List<ScopeNode> clauses, ClauseType clauseType) throws Exception {
        List filterCtx = this.context.getClauseNodes(clauseType);
        for (ScopeNode clause : clauses) {
            if (!clause.belongsTo(filterCtx)) continue;
            for (ColumnNode node : ClauseCollector.collect(clause)) {
                Expression sqlExpr = node.getExpression();
                if (!(sqlExpr instanceof BaseExpression)) continue;
                InformationSchemaQueryBuilder tableSource = ClauseValidator.resolveSource(node);
                if (!this.isUnchecked(node, tableSource, this.tableMetadata)) continue;
                throw ClauseErrors.create(tableSource, (BaseExpression)sqlExpr, clauseType);
            }
        }
    }

    /**
     * A column whose parent is a table reference takes its source from that reference, not from
     * the column itself.
     */
    private static InformationSchemaQueryBuilder resolveSource(ColumnNode node) {
        ScopeNode owner = node.getParent();
        if (owner instanceof TableRefNode) {
            return ((TableRefNode)owner).getSource();
        }
        return node.getTableSource();
    }

    /**
     * Matches by reference identity, not equality. ORDER BY items are tried before PARTITION BY,
     * and the plain label is the fallback when there is no window spec or no match.
     */
    private String describeWindowContext(Expression sqlExpr, WindowNode windowNode) {
        WindowSpec over = windowNode.getFunction().getWindowSpec();
        if (over != null) {
            for (OrderItem orderItem : over.getOrderBy()) {
                if (orderItem.getExpression() != sqlExpr) continue;
                return "Window function ORDER BY";
            }
            for (Object e : over.getPartitionBy()) {
                if ((Expression)e != sqlExpr) continue;
                return "Window function PARTITION BY";
            }
        }
        return "Window function";
    }

    /**
     * True only for a column that is absent from seenColumns and that ClauseErrors also flags for
     * the given source and metadata.
     */
    private boolean isUnchecked(ColumnNode node, InformationSchemaQueryBuilder tableSource, TableMetadata metadata) {
        String key = tableSource.getPrefix() + node.getColumnName();
        return !this.seenColumns.contains(key.toLowerCase()) && ClauseErrors.isUnchecked(node.getColumnName(), tableSource, metadata);
    }

    /**
     * Walks from the column up to the root; it is true if any ancestor belongs to the list or
     * holds an element that is part of it. A null list always gives false.
     */
    private boolean isWithinClause(ColumnNode node, List<Object> excludedClauses) {
        if (excludedClauses == null) {
            return false;
        }
        ScopeNode current = node;
        do {
            int j;
            List<ClauseElement> elems;
            if (current.belongsTo(excludedClauses)) {
                return true;
            }
            elems = current.getElements();
            if (elems != null) {
                for (j = 0; j < elems.size(); ++j) {
                    ClauseElement ce = elems.get(j);
                    if (!ce.isPartOf(excludedClauses)) continue;
                    return true;
                }
            }
            current = current.getParent();
        } while (current != null);
        return false;
    }

    /**
     * Like isWithinClause, but the upward walk stops before reaching a LogicalExpression ancestor.
     * It is also more lenient for expression holders.
     */
    private boolean isInClause(ColumnNode node, List<Object> excludedClauses) {
        if (excludedClauses == null) {
            return false;
        }
        ScopeNode current = node;
        do {
            int j;
            List<ClauseElement> elems;
            if (current.belongsTo(excludedClauses)) {
                return true;
            }
            elems = current.getElements();
            if (elems != null) {
                for (j = 0; j < elems.size(); ++j) {
                    boolean expressionInSelect;
                    ClauseElement ce = elems.get(j);
                    if (!ce.isPartOf(excludedClauses)) continue;
                    // An expression holder does not count when the select expressions contain a
                    // comparison whose left side is that same expression object. If there is no
                    // select list it always counts.
                    if (ce instanceof ExpressionHolder) {
                        Hashtable expToCol = this.source.getValidationContext().getSelectExpressions();
                        boolean hasSelectList = expToCol != null && expToCol.size() > 0;
                        Expression ceExpr = ((ExpressionHolder)ce).getValueExpression();
                        if (!hasSelectList) return true;
                        expressionInSelect = false;
                        Iterator it = expToCol.keySet().iterator();
                        while (it.hasNext()) {
                            Object key = it.next();
                            if (!(key instanceof ComparisonNode) || ((ComparisonNode)key).getLeft() != ceExpr) continue;
                            expressionInSelect = true;
                            break;
                        }
                        if (expressionInSelect) continue;
                        return true;
                    }
                    return true;
                }
            }
            current = current.getParent();
            if (current == null) break;
        } while (!(current instanceof LogicalExpression));
        return false;
    }

    /**
     * True when the parent is a WhereNode and every ancestor above it, up to the root, is a
     * LogicalExpression. For example, node → Where → null and node → Where → Logical → null are
     * top level, while node → Where → Subquery is not.
     */
    private static boolean isTopLevelWhere(ColumnNode node) {
        ScopeNode owner = node.getParent();
        if (!(owner instanceof WhereNode)) {
            return false;
        }
        ScopeNode current = node.getParent();
        ScopeNode parent;
        do {
            // A logical parent keeps the walk going; any other parent ends it, and the answer is
            // then whether the root was reached.
            if ((parent = current.getParent()) != null && parent instanceof LogicalExpression) continue;
            return parent == null;
        } while ((current = parent) != null);
        return false;
    }
}
