/*
 * Turns a stored-procedure call into SQL text by overriding hooks of the shared SQL builder. The
 * call text, the empty-argument invocation, TRIM rendering and the assignment list each have their
 * own override. Each override reads the statement and target held by the base builder and renders
 * expressions through its formatExpression and formatName.
 */
package DradaTix;

class CallStatementSql extends SqlBuilder {

    public CallStatementSql(SqlStatement sc) {
        super(sc);
    }

    /**
     * Maps the trim kind in argument 0 to a function name: LEADING gives LTRIM, TRAILING gives
     * RTRIM, anything else gives TRIM. With three arguments the third is written first, then the
     * second after a comma if it is not null. With [LEADING, 'x', col] the result is LTRIM(col,
     * 'x'); with two arguments only the second is written.
     */
    @Override
    protected String formatTrim(FunctionNode fc) throws Exception {
        StringBuilder sb = new StringBuilder();
        String trimType = ((ValueNode)fc.getArguments().get(0)).getText();
        if (trimType.equalsIgnoreCase("LEADING")) {
            sb.append("LTRIM(");
        } else if (trimType.equalsIgnoreCase("TRAILING")) {
            sb.append("RTRIM(");
        } else {
            sb.append("TRIM(");
        }
        if (fc.getArguments().size() == 3) {
            sb.append(this.formatExpression(fc.getArguments().get(2)));
            if (fc.getArguments().get(1) != null) {
                sb.append(", ");
                sb.append(this.formatExpression(fc.getArguments().get(1)));
            }
        } else {
            sb.append(this.formatExpression(fc.getArguments().get(1)));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Builds "CALL target(a, b, ...)". A parameter value node is written as "?" so it can be bound
     * later, while any other expression is rendered inline. Arguments whose inner expression is
     * null are skipped. The separator is added unless the current index is the last one.
     */
    @Override
    public String buildCallStatement() {
        StringBuilder buff = new StringBuilder();
        buff.append("CALL ").append(this.target.toString());
        StringBuilder params = new StringBuilder();
        ExpressionList l = this.statement.getArguments();
        for (int i = 0; i < l.size(); ++i) {
            Expression sqlExpr = ((BaseExpression)l.get(i)).getExpression();
            if (sqlExpr == null) continue;
            if (sqlExpr instanceof ValueNode && ((ValueNode)sqlExpr).isParameter()) {
                params.append("?");
            } else {
                params.append(this.formatExpression(sqlExpr));
            }
            if (i + 1 >= l.size()) continue;
            params.append(", ");
        }
        buff.append("(").append(params.toString()).append(")");
        return buff.toString();
    }

    /**
     * Appends "()" only when the statement has no arguments; otherwise the base invocation text is
     * returned unchanged.
     */
    @Override
    public String buildInvocation() {
        ExpressionList temp = this.statement.getArguments();
        StringBuilder returnStatement = new StringBuilder();
        returnStatement.append(super.buildInvocation());
        if (temp.size() == 0) {
            returnStatement.append("()");
        }
        return returnStatement.toString();
    }

    /**
     * Joins entries as "name = expression", or as just "name" when the entry has no expression. A
     * null list gives an empty string, and the length test puts a comma only between entries.
     */
    @Override
    public String buildAssignments(ExpressionList<BaseExpression> returnColumns) throws Exception {
        StringBuilder returnStatement = new StringBuilder();
        if (returnColumns != null) {
            for (BaseExpression e : returnColumns) {
                if (returnStatement.length() > 0) {
                    returnStatement.append(", ");
                }
                returnStatement.append(this.formatName(e.getName()));
                if (e.getExpression() == null) continue;
                returnStatement.append(" = ").append(this.formatExpression(e.getExpression()));
            }
        }
        return returnStatement.toString();
    }
}
