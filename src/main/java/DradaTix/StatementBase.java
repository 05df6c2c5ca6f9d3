package DradaTix;

/** A statement to run over a connection. */
abstract class StatementBase extends StatementHandle {
    private final RequestConfig connection;

    StatementBase(RequestConfig connection, ParsedStatement statement) {
        super(statement);
        this.connection = connection;
    }

    ParsedStatement getStatement() {
        return getContext();
    }

    RequestConfig getConnection() {
        return connection;
    }

    /** SQL sent as written: given as text, or with QueryPassthrough set. */
    boolean isNativeSql() {
        return connection.getBoolean("QueryPassthrough", false) || getContext().getQuery().getRoot() instanceof String;
    }
}
