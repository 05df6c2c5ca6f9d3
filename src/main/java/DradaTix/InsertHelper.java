/*
 * Static insert helpers. One picks the target columns through a mapping array, and the others
 * begin, commit or roll back a transaction and restore isolation. The transaction helpers do
 * nothing when keepAlive is set, leaving the transaction to the caller.
 */
package DradaTix;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/** Column mapping and the transaction of an insert; a kept-alive transaction belongs to the caller. */
final class InsertHelper {
    private InsertHelper() {
    }

    /** The target column of each mapped source value, in source order. */
    static ColumnMetadata[] mapColumns(ColumnMetadata[] columns, Integer[] mappings) {
        List<ColumnMetadata> l = new ArrayList<>();
        // -1 marks an unmapped source value and is skipped, e.g. columns {A,B,C} with mappings
        // {2,-1,0} give {C,A}.
        for (Integer m : mappings)
            if (m != -1)
                l.add(columns[m]);
        return l.toArray(new ColumnMetadata[0]);
    }

    static void beginTransaction(StatementFactory f, boolean ignoreErrors, boolean keepAlive, SessionLogger logger) throws Exception {
        // Turning autocommit off makes the following statements one transaction. commitTransaction
        // or rollbackTransaction turns it back on.
        if (!keepAlive)
            f.getConnection().setAutoCommit(false);
    }

    static void commitTransaction(StatementFactory f, boolean ignoreErrors, boolean keepAlive, SessionLogger logger) throws Exception {
        if (!keepAlive) {
            f.getConnection().commit();
            f.getConnection().setAutoCommit(true);
        }
    }

    static void rollbackTransaction(StatementFactory f, boolean ignoreErrors, boolean keepAlive, SessionLogger logger, Exception error) throws Exception {
        if (keepAlive)
            return;
        Connection c = f.getConnection();
        try {
            c.rollback();
            c.setAutoCommit(true);
        } catch (Exception e) {
            // With ignoreErrors set, a failed rollback is only logged, naming both the original
            // error and the rollback failure. Without it, the rollback failure is rethrown and the
            // original error is not.
            if (!ignoreErrors)
                throw e;
            if (logger != null)
                logger.log(1, LogLevel.INSERT.forConnection(f.getSessionId()), "Rollback failed after '" + StringUtils.getErrorMessage(error) + "': " + StringUtils.getErrorMessage(e));
        }
    }

    static void restoreIsolation(StatementFactory f, boolean wasChanged) throws Exception {
        // Restores isolation only when wasChanged is false and the factory reports that isolation
        // was changed.
        if (!wasChanged && f.isIsolationChanged())
            f.restoreIsolation();
    }
}
