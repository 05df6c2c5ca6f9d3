package DradaTix;

/** A statement to run over a connection. */
abstract class StatementBase extends StatementHandle {
    private final RequestConfig connection;
    private final ParsedStatement statement;

    StatementBase(RequestConfig connection, ParsedStatement statement) {
        this.connection = connection;
        this.statement = statement;
    }

    ParsedStatement getStatement() {
        return statement;
    }

    RequestConfig getConnection() {
        return connection;
    }

    /** SQL sent as written: given as text, or with QueryPassthrough set. */
    boolean isNativeSql() {
        return connection.getBoolean("QueryPassthrough", false) || statement.getQuery().getRoot() instanceof String;
    }
}
