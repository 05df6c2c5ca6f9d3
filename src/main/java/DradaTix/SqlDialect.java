package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** The SQL dialect of a data source: type names, the names it knows, and how it parses and writes DDL. */
public class SqlDialect {
    /** The dialect of MySQL accounts. */
    public static final SqlDialect MySQL = new SqlDialect();

    /** The dialect's name for a java.sql.Types code. */
    public String typeName(int sqlType) {
        return SqlTypes.nameOf(sqlType);
    }

    /** The dialect's own spelling of a name, or null when it has none. */
    public String find(RawName name) throws Exception {
        return null;
    }

    /** A statement the dialect writes its own way (a command run as written), or null. */
    public String renderStatement(SqlStatement statement) throws Exception {
        return null;
    }

    /** A statement the dialect reads its own way (PUT, GET, ...), or null. */
    public SqlStatement parseStatement(RawName rawname) throws Exception {
        return null;
    }

    public DatabaseType getDatabaseType() {
        return null;
    }

    public Expression parseExpression(RawName rawname, SqlStatement context) throws Exception {
        return NameParser.parseExpression(rawname, this);
    }

    /** The name quoted between the delimiters. */
    public String quoteIdentifier(String name, String left, String right) throws Exception {
        return left + name + right;
    }

    /** A schema object's name as the dialect writes it. */
    public String renderSchemaObject(BaseExpression object) throws Exception {
        return getQuoter().quote(object.getName());
    }

    public NameQuoter getQuoter() {
        return NameQuoter.DEFAULT;
    }

    public String formatIdentifier(Token identifier) throws Exception {
        return identifier.text;
    }

    public String formatIdentifierName(Token identifier) throws Exception {
        return identifier.text;
    }

    public String formatCollation(InformationSchemaQueryBuilder collation) throws Exception {
        return "";
    }

    public String formatCharset(CharsetClause cs) throws Exception {
        return "";
    }

    /** The text after ALTER TABLE name; the base knows how to add a column. */
    public String formatAlterAction(AlterAction action) throws Exception {
        if (action instanceof TableAlterAction && ((TableAlterAction) action).getActionType() == AlterActionType.ADD_COLUMN)
            return " ADD" + formatColumnDefinition((ColumnDefinition) ((TableAlterAction) action).getColumns().get(0));
        throw ErrorFactory.create("The ALTER TABLE action is not supported.");
    }

    public AlterAction parseAlterAction(RawName rawname) throws Exception {
        throw ErrorFactory.create("The ALTER TABLE action '" + rawname.peek().text + "' is not supported.");
    }

    public ColumnDefinition parseColumnDefinition(RawName rawname) throws Exception {
        return SqlDialectHelper.parseColumn(rawname, null, this);
    }

    public String formatColumnDefinition(ColumnDefinition col) throws Exception {
        return " " + getQuoter().quote(col.name) + " " + SqlDialectHelper.formatDataType(col.type, col.size, col.scale) + (col.nullable ? "" : " NOT NULL");
    }

    /** The PRIMARY KEY clause of CREATE TABLE; empty when no column is a key. */
    public String formatPrimaryKey(ExpressionList<ColumnDefinition> columns) throws Exception {
        return "";
    }

    public String formatQualifiedName(InformationSchemaQueryBuilder name) throws Exception {
        InformationSchemaQueryBuilder builder = InformationSchemaQueryBuilder.create();
        builder.setQuoteStyle(getQuoter());
        return builder.render(name);
    }

    public InformationSchemaQueryBuilder parseQualifiedName(InformationSchemaQueryBuilder defaults, ObjectKind kind, RawName rawname) throws Exception {
        return NameParser.parse(rawname, this);
    }

    public String formatFunction(Expression e) throws Exception {
        return SqlGenerator.getInstance().formatExpression(e);
    }

    /** A function call the dialect writes in its own way, or null. */
    public Expression parseFunction(RawName rawname) throws Exception {
        return null;
    }

    /** The parenthesized arguments of a node; nothing for a node without arguments. */
    public String formatArgumentList(ExpressionNode node) {
        List<String> args = new ArrayList<>();
        for (ExpressionNode c : node.getChildren())
            args.add(SqlGenerator.getInstance().formatExpression(c));
        return args.isEmpty() ? "" : "(" + String.join(", ", args) + ")";
    }

    /** The row limit and offset written before the select list; the base writes none. */
    public String buildTopClause(Expression limit, Expression start) throws Exception {
        return "";
    }
}
