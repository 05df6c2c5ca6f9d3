package DradaTix;

import java.sql.Connection;

/** Makes the insert statements of a destination connection and keeps its transaction settings. */
public class StatementFactory {
    public final JdbcConnectionBase session;
    private final int isolation;

    public StatementFactory(JdbcConnectionBase session) throws Exception {
        this.session = session;
        isolation = session.connection.getTransactionIsolation();
    }

    Connection getConnection() { return session.connection; }

    public Object getLock() { return session; }

    public String getSessionId() { return session.properties.getConnectionId(); }

    public SessionProperties getSettings() { return session.properties; }

    public String generateSql(StatementContext insert) { return SqlGenerator.getInstance().generate(insert); }

    /** A batch loader when the driver takes batches, else null (rows are then inserted one batch per flush). */
    public BulkLoader createBulkLoader(int windowSize, int maxPayload) throws Exception {
        return getConnection().getMetaData().supportsBatchUpdates() ? new BulkLoader(this, windowSize) : null;
    }

    public boolean isIsolationChanged() throws Exception {
        return getConnection().getTransactionIsolation() != isolation;
    }

    void restoreIsolation() throws Exception {
        getConnection().setTransactionIsolation(isolation);
    }

    /** Work a destination needs before rows go into a table; none by default. */
    public void beforeInsert(InformationSchemaQueryBuilder table, Options options) throws Exception {
    }

    public void afterInsert(InformationSchemaQueryBuilder table, Options options) throws Exception {
    }
}
