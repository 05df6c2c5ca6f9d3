package DradaTix;

final class CoalesceRewriter implements ExpressionRewriter {

    @Override
    public Expression rewrite(BaseExpression expr) throws Exception {
        // rewrite coalesce expression to case epression
        // coalesce(a, b, c) to case when a is not null then a when b is not null then b else c end
        if (!StringUtils.equalsIgnoreCase("COALESCE", expr.getName())) {
            return expr;
        }

        // The list holds a null operand, then a condition/result pair for each argument but the
        // last, which becomes ELSE. coalesce(a, b) gives [null, a IS NOT NULL, a, b].
        ExpressionList arguments = new ExpressionList();
        // no case operand
        arguments.add(null);
        FunctionNode func = (FunctionNode) expr;
        // A single argument adds no pairs and leaves only the operand slot and that argument as
        // ELSE.
        for (int i = 0; i < func.getArguments().size() - 1; ++i) {
            Expression argExpr = func.getArguments().get(i);

            arguments.add(new ComparisonNode(argExpr, Operator.IS_NOT, new ValueNode(Literals.nullValue())));
            arguments.add(argExpr);
        }
        arguments.add(func.getArguments().get(func.getArguments().size() - 1));

        if (func.hasAlias()) {
            return new FunctionNode("CASE", func.getAlias(), arguments);
        } else {
            return new FunctionNode("CASE", arguments);
        }
    }

    @Override
    public boolean isCoalesce(BaseExpression expr)
    {
        if (!(expr instanceof FunctionNode))
        {
            return false;
        }
        final FunctionNode func = (FunctionNode)expr;
        return StringUtils.equalsIgnoreCase("COALESCE", func.getName()) && func.getArguments().size() > 1;
    }
}
