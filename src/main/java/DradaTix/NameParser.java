package DradaTix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Reads names from SQL text. */
public final class NameParser {
    private NameParser() {
    }

    /** A dotted name [[catalog.]schema.]name, each part spelled as the dialect (if any) spells identifiers. */
    public static InformationSchemaQueryBuilder parse(RawName rawname, SqlDialect dialect) throws Exception {
        List<Token> tokens = new ArrayList<>();
        // The loop update consumes the "." that the peek below found, so each pass adds one name
        // part.
        for (;; rawname.next()) {
            tokens.add(rawname.next());
            if (!rawname.peek().is("."))
                break;
        }
        // Only the last three parts count: a.b.c.d is read as catalog b, schema c, name d.
        return table(tokens, dialect);
    }

    /** The table the last three tokens name, each part spelled as the dialect (if any) spells identifiers, with the parts that were quoted. */
    private static InformationSchemaQueryBuilder table(List<Token> tokens, SqlDialect dialect) throws Exception {
        // parts[0] is the name, [1] the schema, [2] the catalog; a part that was not given stays
        // null.
        String[] parts = new String[3];
        Set<String> quoted = new HashSet<>();
        for (int i = 0; i < Math.min(3, tokens.size()); i++) {
            Token t = tokens.get(tokens.size() - 1 - i);
            // With no dialect the token text is kept as written.
            parts[i] = dialect == null ? t.text : SqlDialectHelper.identifierName(t, dialect);
            // Quoting is recorded per part, so "b".c marks only "schema".
            if (t.quoted)
                quoted.add(new String[] { "name", "schema", "catalog" }[i]);
        }
        // For b.c this is create(null, "b", "c"): no catalog, schema b, name c.
        return quoted(InformationSchemaQueryBuilder.create(parts[2], parts[1], parts[0]).build(), quoted);
    }

    /** The node, with the parts of it that were quoted in the text. */
    private static <T extends SqlNode> T quoted(T node, Set<String> quoted) {
        node.quoted = quoted;
        return node;
    }

    public static InformationSchemaQueryBuilder parse(RawName rawname) throws Exception {
        return parse(rawname, null);
    }

    public static Expression parseExpression(RawName rawname) throws Exception {
        return parseExpression(rawname, new SqlDialect());
    }

    /**
     * An operand: a function the dialect reads its own way, a literal, a parameter marker (? or @name), a function call,
     * a [table.]column, or a parenthesized operand.
     */
    public static Expression parseExpression(RawName rawname, SqlDialect dialect) throws Exception {
        // The dialect gets the first look, so its own functions win over the generic forms below.
        Expression f = dialect.parseFunction(rawname);
        if (f != null)
            return f;
        Token t = rawname.next();
        // A parenthesized operand; the closing ")" must follow it.
        if (t.type == TokenType.Open) {
            Expression e = dialect.parseExpression(rawname, null);
            rawname.expect(")");
            return e;
        }
        if (t.type == TokenType.Text || t.type == TokenType.Number)
            return new ValueNode(t.type == TokenType.Text ? ValueType.STRING : ValueType.NUMBER, t.text);
        // A quoted @name is not a parameter; it falls through and is read as a column.
        if (t.is("?") || !t.quoted && t.text.startsWith("@"))
            return new ValueNode(ValueType.PARAMETER, t.text);
        if (t.is("*"))
            return new Wildcard(null);
        // A name followed by "(" is a call; the commas between arguments are optional.
        if (rawname.peek().type == TokenType.Open) {
            rawname.next();
            ExpressionList<Expression> args = new ExpressionList<>();
            // Stopping at End keeps a missing ")" from looping forever; expect then reports it.
            while (!rawname.peek().is(")") && rawname.peek().type != TokenType.End) {
                args.add(dialect.parseExpression(rawname, null));
                if (rawname.peek().is(","))
                    rawname.next();
            }
            rawname.expect(")");
            return new FunctionNode(t.text, args);
        }
        List<Token> tokens = new ArrayList<>(List.of(t));
        // The second operand of && only consumes the dot that peek matched.
        while (rawname.peek().is(".") && rawname.next() != null)
            tokens.add(rawname.next());
        // The last part is the column; whatever precedes it names the table, spelled as written
        // with no dialect.
        Token column = tokens.remove(tokens.size() - 1);
        // Only the column's own quoting is recorded here; the table keeps its own set.
        return quoted(new ColumnReference(tokens.isEmpty() ? null : table(tokens, null), column.text), column.quoted ? Set.of("name") : Set.of());
    }

    /** A statement: one the dialect reads its own way, else SELECT, DELETE, DROP TABLE or CREATE TABLE ... AS SELECT * FROM. */
    public static SqlStatement parseStatement(RawName rawname, SqlDialect dialect) throws Exception {
        // The dialect gets the first look, so its own statements win over the forms below.
        SqlStatement s = dialect.parseStatement(rawname);
        if (s != null)
            return s;
        Token t = rawname.next();
        if (t.is("SELECT"))
            return parseSelect(rawname, dialect);
        if (t.is("DELETE")) {
            rawname.expect("FROM");
            DeleteStatement d = new DeleteStatement();
            d.setTable(dialect.parseQualifiedName(null, null, rawname));
            if (rawname.peek().is("WHERE") && rawname.next() != null)
                d.setWhereCondition(parseCondition(rawname, dialect));
            return d;
        }
        if (t.is("DROP")) {
            rawname.expect("TABLE");
            DropStatement d = new DropStatement(dialect);
            if (rawname.peek().is("IF") && rawname.next() != null) {
                rawname.expect("EXISTS");
                d.setIfExists(true);
            }
            d.setTarget(dialect.parseQualifiedName(null, null, rawname));
            return d;
        }
        // Only the exact form CREATE TABLE t AS SELECT * FROM s is read; any other word fails in
        // expect.
        if (t.is("CREATE")) {
            rawname.expect("TABLE");
            CreateTableStatement c = new CreateTableStatement();
            c.setTable(dialect.parseQualifiedName(null, null, rawname));
            for (String word : new String[] { "AS", "SELECT", "*", "FROM" })
                rawname.expect(word);
            c.setSource(dialect.parseQualifiedName(null, null, rawname));
            return c;
        }
        // Every other leading word ends up here, naming the word that was found.
        throw ErrorFactory.create("The statement '" + t.text + "' is not supported.");
    }

    /** The rest of SELECT [DISTINCT] item [[AS] alias], ... [FROM table [[AS] alias], ...] [WHERE condition] [ORDER BY ...]. */
    static SelectStatement parseSelect(RawName rawname, SqlDialect dialect) throws Exception {
        SelectStatement s = new SelectStatement();
        // DISTINCT is consumed only when present; the && only makes the consume part of the test.
        s.setDistinct(rawname.peek().is("DISTINCT") && rawname.next() != null);
        ExpressionList<BaseExpression> items = new ExpressionList<>();
        do {
            Expression e = dialect.parseExpression(rawname, s);
            Set<String> quoted = new HashSet<>();
            String alias = parseAlias(rawname, quoted);
            // An aliased item is wrapped in a NamedValue that carries the alias quoting.
            items.add(alias == null ? (BaseExpression) e : quoted(new NamedValue(alias, e), quoted));
        } while (rawname.peek().is(",") && rawname.next() != null);
        s.setSelectList(items);
        if (rawname.peek().is("FROM") && rawname.next() != null) {
            ExpressionList<InformationSchemaQueryBuilder> from = new ExpressionList<>();
            do {
                InformationSchemaQueryBuilder t = dialect.parseQualifiedName(null, null, rawname);
                // The set is copied so that "alias" can be added without touching t's own set.
                Set<String> quoted = new HashSet<>(t.quoted);
                String alias = parseAlias(rawname, quoted);
                // An alias gives a new table node with the same three parts and the alias.
                from.add(alias == null ? t : quoted(InformationSchemaQueryBuilder.create(t.getCatalog(), t.getSchema(), t.getName()).alias(alias).build(), quoted));
            } while (rawname.peek().is(",") && rawname.next() != null);
            s.setFrom(from);
        }
        if (rawname.peek().is("WHERE") && rawname.next() != null)
            s.setWhere(parseCondition(rawname, dialect));
        // ORDER is only peeked here; parseOrderBy consumes ORDER BY itself.
        if (rawname.peek().is("ORDER"))
            parseOrderBy(s, rawname, dialect);
        return s;
    }

    /** AS alias, or an alias without AS; null when none follows. */
    private static String parseAlias(RawName rawname, Set<String> quoted) {
        // After AS any token is the alias; without AS only an Identifier token is, and any other
        // token means no alias.
        if (!(rawname.peek().is("AS") && rawname.next() != null) && rawname.peek().type != TokenType.Identifier)
            return null;
        Token t = rawname.next();
        if (t.quoted)
            quoted.add("alias");
        return t.text;
    }

    /** Predicates joined by AND, OR (AND first). */
    public static Condition parseCondition(RawName rawname, SqlDialect dialect) throws Exception {
        // AND binds tighter: a OR b AND c gives Or[And[a], And[b, c]].
        List<Condition> any = new ArrayList<>();
        do {
            List<Condition> all = new ArrayList<>();
            do
                all.add(parsePredicate(rawname, dialect));
            while (rawname.peek().is("AND") && rawname.next() != null);
            // Even a single predicate is wrapped, once in And and once in Or.
            any.add(Condition.logical(all, LogicalOperator.And));
        } while (rawname.peek().is("OR") && rawname.next() != null);
        return Condition.logical(any, LogicalOperator.Or);
    }

    /** NOT predicate, (condition), or operand followed by a comparison, [NOT] IN (...), IS [NOT] NULL or [NOT] LIKE. */
    private static Condition parsePredicate(RawName rawname, SqlDialect dialect) throws Exception {
        // NOT applies to the next predicate only, not to the rest of an AND chain.
        if (rawname.peek().is("NOT") && rawname.next() != null)
            return new UnaryCondition(parsePredicate(rawname, dialect));
        // A "(" here opens a nested condition, not a parenthesized operand.
        if (rawname.peek().type == TokenType.Open && rawname.next() != null) {
            Condition c = parseCondition(rawname, dialect);
            rawname.expect(")");
            return c;
        }
        Expression left = dialect.parseExpression(rawname, null);
        // A NOT before the operator is kept for the lookup below.
        boolean not = rawname.peek().is("NOT") && rawname.next() != null;
        // The operator is a single token, read case-insensitively.
        String op = rawname.next().text.toUpperCase();
        // Two-token operators are joined: < = gives <=, < > gives <>, and != is written <>.
        if (op.matches("[<>!]") && rawname.peek().text.matches("[=>]"))
            op = (op + rawname.next().text).replace("!=", "<>");
        // IS NOT becomes a single operator, so IS and IS NOT each match an Operator.
        if (op.equals("IS") && rawname.peek().is("NOT") && rawname.next() != null)
            op = "IS NOT";
        Expression right;
        // IN takes a non-empty, comma-separated list in parentheses.
        if (op.equals("IN")) {
            rawname.expect("(");
            List<Expression> items = new ArrayList<>();
            do
                items.add(dialect.parseExpression(rawname, null));
            while (rawname.peek().is(",") && rawname.next() != null);
            rawname.expect(")");
            right = new ListNode(items.toArray(new Expression[0]));
        } else if (op.startsWith("IS")) {
            rawname.expect("NULL");
            right = ValueNode.nullValue();
        } else
            right = dialect.parseExpression(rawname, null);
        // The operator text is matched against each Operator's sql spelling.
        for (Operator o : Operator.values())
            if (o.sql.equals(op)) {
                // NOT IN has its own operator; any other NOT, such as NOT LIKE, wraps the
                // comparison in UnaryCondition.
                Condition c = new ComparisonNode(left, not && o == Operator.IN ? Operator.NOT_IN : o, right);
                return not && o != Operator.IN ? new UnaryCondition(c) : c;
            }
        throw ErrorFactory.create("Expected a comparison but found '" + op + "'.");
    }

    /** ORDER BY item [ASC|DESC], ... into the statement's ORDER BY, each item read as the dialect reads it. */
    public static void parseOrderBy(SelectStatement context, RawName rawname, SqlDialect dialect) throws Exception {
        rawname.expect("ORDER");
        rawname.expect("BY");
        ExpressionList<OrderItem> items = new ExpressionList<>();
        do {
            Expression e = dialect.parseExpression(rawname, context);
            // Ascending is the default; either keyword is consumed once it has been seen.
            boolean desc = rawname.peek().is("DESC");
            if (desc || rawname.peek().is("ASC"))
                rawname.next();
            items.add(new OrderItem(e, desc));
        } while (rawname.peek().is(",") && rawname.next() != null);
        context.setOrderBy(items, false);
    }

    /** OVER ([PARTITION BY ...] [ORDER BY ...]), each item read as the dialect reads it. */
    public static WindowSpec parseOverClause(RawName rawname, SelectStatement context, SqlDialect dialect) throws Exception {
        rawname.expect("OVER");
        rawname.expect("(");
        ExpressionList<Expression> partition = new ExpressionList<>();
        if (rawname.peek().is("PARTITION")) {
            rawname.next();
            rawname.expect("BY");
            do
                partition.add(dialect.parseExpression(rawname, context));
            while (rawname.peek().is(",") && rawname.next() != null);
        }
        // A scratch statement lets parseOrderBy be reused; only its ORDER BY is kept.
        SelectStatement order = new SelectStatement();
        if (rawname.peek().is("ORDER"))
            parseOrderBy(order, rawname, dialect);
        rawname.expect(")");
        return new WindowSpec(partition, order.getOrderBy());
    }
}
