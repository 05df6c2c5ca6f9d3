package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** Reads names from SQL text. */
public final class NameParser {
    private NameParser() {
    }

    /** A dotted name [[catalog.]schema.]name, each part spelled as the dialect (if any) spells identifiers. */
    public static InformationSchemaQueryBuilder parse(RawName rawname, SqlDialect dialect) throws Exception {
        List<String> parts = new ArrayList<>();
        for (;; rawname.next()) {
            Token t = rawname.next();
            parts.add(dialect == null ? t.text : SqlDialectHelper.identifierName(t, dialect));
            if (!rawname.peek().is("."))
                break;
        }
        int n = parts.size();
        return InformationSchemaQueryBuilder.create(n > 2 ? parts.get(n - 3) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1)).build();
    }

    public static InformationSchemaQueryBuilder parse(RawName rawname) throws Exception {
        return parse(rawname, null);
    }

    /** An operand: a literal, a parameter marker, a function call, a [table.]column, or a parenthesized operand. */
    public static Expression parseExpression(RawName rawname) throws Exception {
        Token t = rawname.next();
        if (t.type == TokenType.Open) {
            Expression e = parseExpression(rawname);
            rawname.expect(")");
            return e;
        }
        if (t.type == TokenType.Text || t.type == TokenType.Number)
            return new ValueNode(t.type == TokenType.Text ? ValueType.STRING : ValueType.NUMBER, t.text);
        if (t.is("?"))
            return new ValueNode(ValueType.PARAMETER, "?");
        if (t.is("*"))
            return new Wildcard(null);
        if (rawname.peek().type == TokenType.Open) {
            rawname.next();
            ExpressionList<Expression> args = new ExpressionList<>();
            while (!rawname.peek().is(")") && rawname.peek().type != TokenType.End) {
                args.add(parseExpression(rawname));
                if (rawname.peek().is(","))
                    rawname.next();
            }
            rawname.expect(")");
            return new FunctionNode(t.text, args);
        }
        List<String> parts = new ArrayList<>(List.of(t.text));
        while (rawname.peek().is(".")) {
            rawname.next();
            parts.add(rawname.next().text);
        }
        int n = parts.size();
        return new ColumnReference(n < 2 ? null : InformationSchemaQueryBuilder.create(n > 3 ? parts.get(n - 4) : null,
                n > 2 ? parts.get(n - 3) : null, parts.get(n - 2)).build(), parts.get(n - 1));
    }

    /** ORDER BY item [ASC|DESC], ... into the statement's ORDER BY. */
    public static void parseOrderBy(SelectStatement context, RawName rawname) throws Exception {
        rawname.expect("ORDER");
        rawname.expect("BY");
        ExpressionList<OrderItem> items = new ExpressionList<>();
        do {
            Expression e = parseExpression(rawname);
            boolean desc = rawname.peek().is("DESC");
            if (desc || rawname.peek().is("ASC"))
                rawname.next();
            items.add(new OrderItem(e, desc));
        } while (rawname.peek().is(",") && rawname.next() != null);
        context.setOrderBy(items, false);
    }

    /** OVER ([PARTITION BY ...] [ORDER BY ...]) */
    public static WindowSpec parseOverClause(RawName rawname, SelectStatement context) throws Exception {
        rawname.expect("OVER");
        rawname.expect("(");
        ExpressionList<Expression> partition = new ExpressionList<>();
        if (rawname.peek().is("PARTITION")) {
            rawname.next();
            rawname.expect("BY");
            do
                partition.add(parseExpression(rawname));
            while (rawname.peek().is(",") && rawname.next() != null);
        }
        SelectStatement order = new SelectStatement();
        if (rawname.peek().is("ORDER"))
            parseOrderBy(order, rawname);
        rawname.expect(")");
        return new WindowSpec(partition, order.getOrderBy());
    }
}
