/*
 * Declares what a connection provides for statements and transactions: session setup and testing,
 * auto-commit and explicit begin, commit and rollback, and isolation. It also covers statement
 * executors that are created, run with or without bound parameters, read from and released. Batch
 * outcomes are read back by index as update counts and errors. shouldRetry and handleError decide
 * what follows a failure.
 */
package DradaTix;

/** A connection's statements, batches and transactions. */
public interface TransactionalConnection {
    MetadataDelegate getDelegate() throws Exception;

    void initSession() throws Exception;

    void testConnection() throws Exception;

    boolean getAutoCommit() throws Exception;

    void setAutoCommit(boolean enable) throws Exception;

    void beginTransaction() throws Exception;

    void commitTransaction() throws Exception;

    void rollbackTransaction() throws Exception;

    void setIsolation(int level) throws Exception;

    StatementHandle newStatementExecutor(ParsedStatement request) throws Exception;

    DescribeResult fetchResult(StatementHandle statement) throws Exception;

    void releaseExecutor(StatementHandle statement) throws Exception;

    void flush() throws Exception;

    void execute(StatementHandle statement, SessionContext context) throws Exception;

    void executeWithParams(StatementHandle statement, SessionContext context, BindValueList parameters) throws Exception;

    void clearCache() throws Exception;

    int[] getUpdateCounts() throws Exception;

    int getUpdateCount(int index);

    Exception getErrorAt(int index);

    int getErrorCount();

    boolean shouldRetry(Exception exception);

    void handleError(Exception exception);
}
