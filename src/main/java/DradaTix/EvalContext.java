package DradaTix;

import java.sql.Connection;

/** Where an expression is evaluated: the connection subqueries run on, the nesting depth, the options. */
public class EvalContext {
    private final Connection connection;
    private final int depth;
    private final QueryOptions options;

    public EvalContext(Connection connection, int depth, QueryOptions options) {
        this.connection = connection;
        this.depth = depth;
        this.options = options;
    }

    public int getDepth() { return depth; }

    public QueryOptions getOptions() { return options; }

    public BindFormatter getFormatter(boolean invariant) { return new BindFormatter(); }

    public ResultSet2 open(String sql) throws Exception {
        return new JdbcCursor(connection.createStatement().executeQuery(sql));
    }
}
