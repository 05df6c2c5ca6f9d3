package DradaTix;

import java.sql.Types;

/** Builds small syntax trees for the SQL engine tests, as a parser would hand them over. */
final class SqlTrees {
    static InformationSchemaQueryBuilder table(String name, String alias) {
        return InformationSchemaQueryBuilder.named(name).alias(alias).build();
    }

    static ColumnReference col(InformationSchemaQueryBuilder t, String name) {
        return new ColumnReference(t, name);
    }

    static ValueNode num(int n) {
        // Integer literals go through a Literals holder typed java.sql.Types.INTEGER with a null
        // third argument; strings use the ValueType constructor instead.
        return new ValueNode(new Literals(Types.INTEGER, n, null));
    }

    static ValueNode str(String s) {
        return new ValueNode(ValueType.STRING, s);
    }

    static ExpressionList list(Object... items) {
        ExpressionList l = new ExpressionList();
        for (Object o : items)
            l.add(o);
        return l;
    }

    static FunctionNode fn(String name, Object... args) {
        return new FunctionNode(name, list(args));
    }

    static ComparisonNode cmp(Expression l, Operator op, Expression r) {
        return new ComparisonNode(l, op, r);
    }

    static LogicalNode and(Expression l, Expression r) {
        return new LogicalNode(l, LogicalOperator.And, r);
    }

    /**
     * An empty from leaves FROM unset, so select(list()) is a statement with no tables. The
     * (Object[]) cast passes the tables as the varargs array itself rather than as one element.
     */
    static SelectStatement select(ExpressionList columns, InformationSchemaQueryBuilder... from) {
        SelectStatement s = new SelectStatement();
        s.setSelectList(columns);
        if (from.length > 0)
            s.setFrom(list((Object[]) from));
        return s;
    }

    static String sql(Object node) {
        return SqlGenerator.getInstance().generate(node);
    }
}
