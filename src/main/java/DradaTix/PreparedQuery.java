package DradaTix;

import java.sql.PreparedStatement;

/** A statement prepared on a connection. */
public class PreparedQuery {
    final PreparedStatement statement;

    public PreparedQuery(PreparedStatement statement) { this.statement = statement; }

    public void close() throws Exception { statement.close(); }
}
