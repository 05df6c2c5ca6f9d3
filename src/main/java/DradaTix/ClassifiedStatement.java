/*
 * Pairs an id with a command category chosen from the runtime class of a parsed statement.
 * classify runs a chain of instanceof tests in a fixed order and stores the statement next to the
 * category it picks. The public two-argument constructor records a category with no statement
 * attached. All fields are final, so an instance never changes after it is built.
 */
package DradaTix;

/**
 * Wraps a statement together with the type of command it represents.
 */
final class ClassifiedStatement {

    private final String id;
    private final SqlCommandType type;
    private final SqlStatement statement;

    private ClassifiedStatement(final String id, final SqlCommandType type, final SqlStatement statement) {
        this.id = id;
        this.type = type;
        this.statement = statement;
    }

    /**
     * Builds a classification with no statement, so getStatement returns null for it.
     */
    public ClassifiedStatement(final String id, final SqlCommandType type) {
        this(id, type, null);
    }

    public static ClassifiedStatement classify(final String id, final SqlStatement statement) {
        // Stays OTHERS when nothing matches, including for a null statement, because instanceof is
        // false for null.
        SqlCommandType type = SqlCommandType.OTHERS;
        // The first match wins, so a class that extends a type tested earlier in the chain gets
        // the earlier category.
        if (statement instanceof AlterStatement) {
            type = SqlCommandType.ALTER;
        } else if (statement instanceof CreateUserStatement) {
            type = SqlCommandType.CREATE_USER;
        } else if (statement instanceof CreateDatabaseStatement) {
            type = SqlCommandType.CREATE_DATABASE;
        } else if (statement instanceof CreateTableStatement) {
            type = SqlCommandType.CREATE_TABLE;
        } else if (statement instanceof DropStatement) {
            type = SqlCommandType.DROP;
        } else if (statement instanceof DeleteStatement) {
            type = SqlCommandType.DELETE;
        } else if (statement instanceof GrantStatement) {
            type = SqlCommandType.GRANT;
        } else if (statement instanceof RevokeStatement) {
            type = SqlCommandType.REVOKE;
        } else if (statement instanceof StatementContext) {
            type = SqlCommandType.INSERT;
        } else if (statement instanceof ShowStatement) {
            final ShowStatement aShow = (ShowStatement) statement;
            // Only object type 4 maps to SHOW_COLUMNS and only 33 to SHOW_TABLES; every other
            // object type of a show statement becomes SHOW_OTHERS.
            if (aShow.getObjectType() == 4) {
                type = SqlCommandType.SHOW_COLUMNS;
            } else if (aShow.getObjectType() == 33) {
                type = SqlCommandType.SHOW_TABLES;
            } else {
                type = SqlCommandType.SHOW_OTHERS;
            }
        } else if (statement instanceof SelectStatement) {
            type = SqlCommandType.SELECT;
        } else if (statement instanceof SelectVariableStatement) {
            type = SqlCommandType.SELECT_VARIABLE;
        } else if (statement instanceof SetStatement) {
            type = SqlCommandType.SET;
        } else if (statement instanceof UpsertStatement) {
            type = SqlCommandType.UPSERT;
        } else if (statement instanceof UpdateStatement) {
            type = SqlCommandType.UPDATE;
        } else if (statement instanceof UseStatement) {
            type = SqlCommandType.USE;
        } else if (statement instanceof ExecStatement) {
            type = SqlCommandType.EXEC;
        } else if (statement instanceof CallStatement) {
            // ExecStatement and CallStatement share the EXEC category, so callers cannot tell them
            // apart by type alone.
            type = SqlCommandType.EXEC;
        } else if (statement instanceof DescribeStatement) {
            type = SqlCommandType.DESCRIBE;
        }

        // Only this path stores the statement together with the type derived from it.
        return new ClassifiedStatement(id, type, statement);
    }

    public String getId() {
        return id;
    }

    public SqlStatement getStatement() {
        return statement;
    }

    public SqlCommandType getType() {
        return type;
    }
}
