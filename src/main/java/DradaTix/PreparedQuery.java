package DradaTix;

import java.sql.PreparedStatement;

/** A statement prepared on a connection, with the names of its parameter markers when it was written from a tree. */
public class PreparedQuery {
    final PreparedStatement statement;
    final String[] parameterNames;

    public PreparedQuery(PreparedStatement statement, String[] parameterNames) {
        this.statement = statement;
        this.parameterNames = parameterNames;
    }

    public void close() throws Exception { statement.close(); }
}
