package DradaTix;

/** Writes the SQL of one procedure call statement. */
abstract class SqlBuilder extends SqlGenerator {
    protected final CallStatement statement;
    protected final InformationSchemaQueryBuilder target;

    protected SqlBuilder(SqlStatement statement) {
        this.statement = (CallStatement) statement;
        this.target = this.statement.getProcedure();
    }

    /** Doubles the closing quote inside a value to be written between the quotes. */
    public static String escapeQuoted(String value, String quoteLeft, String quoteRight) {
        return value == null ? null : value.replace(quoteRight, quoteRight + quoteRight);
    }

    public abstract String buildCallStatement();

    /** The procedure name followed by its arguments in parentheses, when it has any. */
    public String buildInvocation() {
        ExpressionList args = statement.getArguments();
        return target + (args.isEmpty() ? "" : "(" + args.stream().map(a -> formatExpression((Expression) a)).collect(java.util.stream.Collectors.joining(", ")) + ")");
    }

    public abstract String buildAssignments(ExpressionList<BaseExpression> returnColumns) throws Exception;
}
