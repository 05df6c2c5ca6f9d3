package DradaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a connection's statements as a batch, in the order given: a statement at once, after the
 * parameter sets queued before it; parameter sets when the update counts are asked for; one request
 * each. It keeps each one's update count, and the error of each
 * parameter set that failed (its count is then -3). Session errors (Snowflake's 3901xx) are thrown as
 * FunctionException, for the caller to renew the session and try again.
 */
class BatchExecutor {
    static final int SUCCESS_NO_INFO = -2, EXECUTE_FAILED = -3;
    private final RequestConfig props;
    private final SessionState session;
    private final List<Integer> counts = new ArrayList<>();
    private final List<Exception> errors = new ArrayList<>();
    private final List<Object[]> pending = new ArrayList<>();

    BatchExecutor(RequestConfig props, SessionState session) {
        this.props = props;
        this.session = session;
    }

    void execute(StatementHandle statement, SessionContext context) throws Exception {
        getUpdateCounts();
        counts.add(run(context.getSql(), null));
        errors.add(null);
    }

    void executeWithParams(StatementHandle statement, SessionContext context, BindValueList parameters) throws Exception {
        pending.add(new Object[] {context.getSql(), parameters});
    }

    /** Runs the parameter sets not yet run; the counts of all since clear(). */
    int[] getUpdateCounts() throws Exception {
        while (!pending.isEmpty()) {
            Object[] p = pending.get(0);
            try {
                counts.add(run((String) p[0], (BindValueList) p[1]));
                errors.add(null);
            } catch (DriverException e) {
                if (ErrorFactory.findCode(e) != null)
                    throw new FunctionException("Snowflake", e.getMessage(), e);
                counts.add(EXECUTE_FAILED);
                errors.add(e);
            }
            pending.remove(0);
        }
        return counts.stream().mapToInt(Integer::intValue).toArray();
    }

    int getUpdateCount(int index) {
        return counts.get(index);
    }

    Exception getErrorAt(int index) {
        return errors.get(index);
    }

    int getErrorCount() {
        return (int) errors.stream().filter(e -> e != null).count();
    }

    void clear() {
        counts.clear();
        errors.clear();
        pending.clear();
    }

    /** Runs the statement: the rows it changed, or -2 when it isn't DML. */
    private int run(String sql, BindValueList parameters) throws Exception {
        ArrayList bindings = null;
        if (parameters != null) {
            bindings = new ArrayList();
            for (int i = 0; i < parameters.size(); i++) {
                BindValue v = parameters.get(i);
                bindings.add(String.valueOf(i + 1));
                bindings.add(new ArrayList(java.util.Arrays.asList("type", QueryExecutor.getSnowflakeType(v.getDataType(), session.getTimestampType(), props.getProperty("BindingType")),
                        "value", v.getValue() == null ? new JsonNull() : QueryExecutor.getBindValueString(v.getDataType(), v, props, session))));
            }
        }
        ResultSet2 rs;
        try {
            rs = QueryExecutor.executeWithParams(sql, props, session, bindings, null, null);
        } catch (DriverException e) {
            if (parameters == null && ErrorFactory.findCode(e) != null)
                throw new FunctionException("Snowflake", e.getMessage(), e);
            throw e;
        }
        try {
            ColumnMetadata[] cols = rs.getMetaData();
            if (cols.length == 0 || !StringUtils.startsWith(cols[0].getName(), "number of rows", true) || !rs.next())
                return SUCCESS_NO_INFO;
            return ((Number) rs.getValue(0, java.sql.Types.BIGINT)).intValue();
        } finally {
            rs.close();
        }
    }
}
