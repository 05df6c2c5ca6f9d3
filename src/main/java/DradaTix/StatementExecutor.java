/*
 * Prepares and runs one parsed statement. extractBindNames turns the parsed query into the SQL
 * text sent to the server plus the ordered bind names. One of the build*Binds methods then pairs
 * those names with the supplied values, and QueryExecutor runs the query. describe records
 * resultId, which later executions reuse and which changes how an insert-to-merge rewrite treats
 * parameters. executeWithBindings records requestId, which release and closeResult use to abort
 * the running query.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.Iterator;

class StatementExecutor extends StatementBase {
    protected SessionState context = null;
    protected RequestConfig session = null;
    /**
     * Query id recorded by describe. It is passed to each later execution, and once set it makes
     * extractBindNames build merge rewrites in describe mode.
     */
    private String resultId = null;
    private String originalSql = "";
    /**
     * timestampType and bindingType both feed QueryExecutor.getSnowflakeType when a bind's data
     * type is mapped to a server type.
     */
    private String timestampType = "";
    private String bindingType = "";
    /**
     * Set by each executeWithBindings call; release aborts only when this is non-null.
     */
    private String requestId = null;
    /**
     * SQL text actually sent to the server; it stays null until extractBindNames assigns it.
     */
    protected String sql = null;

    public StatementExecutor(RequestConfig session, SessionState context, ParsedStatement op) {
        super(session, op);
        this.session = session;
        this.context = context;
        this.originalSql = op.getQuery().getSql();
        this.timestampType = context.getTimestampType();
        this.bindingType = this.session.getProperty(("BindingType"));
    }

    /**
     * Runs the statement in describe-only mode with an empty bind list, so no bind values are
     * converted or inserted. Only a chunked result yields metadata, and its query id is kept for
     * later executions; any other result type returns null.
     */
    public DescribeResult describe() throws Exception {
        extractBindNames(true, new BindValueList());
        ResultSet2 queryResult = QueryExecutor.executeSyncQuery(sql, session, context, null, null, null, true, null);
        if (queryResult instanceof AbstractChunkedResult) {
            AbstractChunkedResult resultSet = (AbstractChunkedResult) queryResult;
            this.resultId = resultSet.fetchQueryId();
            return new DescribeResult(resultSet.getMetaData().clone(), resultSet.getBindMetaData());
        } else {
            return null;
        }
    }

    public ResultSet2 executeWithBindings(BindValueList bindValues, int flag) throws Exception {
        // Passes true once describe has stored a result id. extractBindNames then builds any merge
        // rewrite with parameter placeholders kept instead of bound values.
        String[] bindNames = extractBindNames(!StringUtils.isNullOrEmpty(this.resultId), bindValues);
        SqlStatement stmt = getStatement().getQuery().getParseTree();
        StatementType type = getStatement().getQuery().getStatementType();

        boolean describeOnly = QueryFlags.isSchemaOnly(flag);
        // Flag 16 forces a synchronous run. Otherwise the useasyncquery session option decides,
        // defaulting to synchronous.
        boolean isAsync = flag == 16 ? false : session.getBoolean("useasyncquery", false);
        ArrayList binds = null;
        if (type != StatementType.UNKNOWN) {
            if (bindNames != null && bindValues != null && bindValues.size() > 0) {
                // Strict mode and native SQL resolve each name by name or by 1-based position.
                // Otherwise CALL and EXEC number only the values found, while other statements
                // keep positions aligned to the bind names.
                if (session.isStrictMode() || isNativeSql()) {
                    binds = buildBindsStrict(bindNames, bindValues);
                } else {
                    if (type == StatementType.CALL || type == StatementType.EXEC)
                        binds = buildNamedBinds(bindNames, bindValues);
                    else
                        binds = buildNamedBindsForSelect(stmt, bindNames, bindValues);
                }
            } else if (type == StatementType.SP) {
                // Stored procedures get no bind names from extractBindNames, so their values are
                // sent by position. This matches the placeholders buildCallStatement wrote.
                binds = buildPositionalBinds(bindValues);
            }

            AbstractChunkedResult result = (AbstractChunkedResult) QueryExecutor.executeQuery(sql, session, context, binds, null, null, describeOnly, this.resultId, isAsync);
            // The request id is kept so release can abort this query later.
            this.requestId = result.getRequestId();
            return result;

        } else if (session.isStrictMode() || isNativeSql()) {
            // A statement of unknown type can still run in strict or native mode. It carries binds
            // only when both names and values exist; in any other mode it is rejected below.
            if (bindNames != null && bindValues != null && bindValues.size() > 0)
                binds = buildBindsStrict(bindNames, bindValues);
            AbstractChunkedResult result = (AbstractChunkedResult) QueryExecutor.executeQuery(sql, session, context, binds, null, null, describeOnly, this.resultId, isAsync);
            this.requestId = result.getRequestId();
            return result;

        } else {
            throw new ErrorCodeException("Unknown statement.");
        }
    }


    /** executeWithBindings with flag 16 runs synchronously whatever this says. */
    public void setAsync(boolean async) {
    }

    /** Ends the statement: its running query, if any, is aborted. */
    public void release() throws Exception {
        if (requestId != null)
            closeResult();
    }

    public void closeResult() throws Exception {
        // Sends sql together with requestId, so it relies on an execution having set both.
        QueryExecutor.abortQuery(requestId, sql, session, context);
    }

    /**
     * Sets this.sql and returns the bind names in placeholder order. It returns null when no names
     * apply: no bind values in strict or native mode, stored procedures, or unknown statements. It
     * can also insert entries into the caller's bindValues when a rewritten query repeats
     * parameters.
     */
    private String[] extractBindNames(boolean shouldExtractBinds, BindValueList bindValues) throws Exception {
        String[] bindNames = null;
        StatementType type = StatementType.UNKNOWN;
        if (session.isStrictMode()) {
            if (isNativeSql()) {
                SqlStatement pt = getStatement().getQuery().getParseTree();
                type = getStatement().getQuery().getStatementType();
                // Only SELECTs whose tree requires rewriting are rewritten, and this happens on a
                // clone so the statement's own query is left unchanged.
                if (pt != null && type == StatementType.SELECT
                        && pt.requiresRewrite()) {
                    QueryRewriter rewriter = new NestedQueryRewriter(null);
                    SessionContext rewritten = (SessionContext) getStatement().getQuery().clone();
                    rewriter.rewrite(rewritten);
                    SqlStatement rewrittenTree = rewritten.getParseTree();
                    SqlGenerator builder = new DefaultSqlGenerator();
                    this.sql = builder.generate(rewrittenTree);
                    // the rewritten query may repeat parameters, so bind values are duplicated to match them
                    if (bindValues != null && !bindValues.isEmpty() && rewrittenTree.getParameters().size() > bindValues.size()) {
                        ExpressionList params = rewrittenTree.getParameters();
                        int size = params.size();
                        // Example: parameters @a, @b, @a with values @a, @b. Indexes 0 and 1
                        // match; index 2 is past the list, so a clone of @a is inserted, giving
                        // three values. Each insert lengthens the list that later indexes are
                        // compared against.
                        for (int i = 0; i < size; i++) {
                            ValueNode param = (ValueNode) params.get(i);
                            if (i < bindValues.size()) {
                                if (!StringUtils.isEqual(StringUtils.stripChar(param.getName(), '@'),
                                        StringUtils.stripChar(bindValues.get(i).getName(), '@'))) {
                                    BindValue found = findBindByName(bindValues, param.getName());
                                    // A mismatched name at an existing index inserts a clone of
                                    // the value found by name, or else of the previous value.
                                    // Math.max keeps index 0 from reading position -1.
                                    bindValues.add(i, (BindValue) (found == null ? bindValues.get(Math.max(i - 1, 0)) : found).clone());
                                }
                            } else {
                                BindValue found = findBindByName(bindValues, param.getName());
                                bindValues.add(i, (BindValue) (found == null ? bindValues.get(i - 1) : found).clone());
                            }
                        }
                    }
                } else {
                    this.sql = getStatement().getQuery().getSql();
                }
            } else {
                this.sql = getStatement().getQuery().getSql();
            }
            // Bind parsing runs only when values were given. It replaces sql with the parser's
            // version and reads the bind names by index.
            if (bindValues != null && bindValues.size() > 0) {
                BindVariableParser stmt = new BindVariableParser(this.sql);
                this.sql = stmt.getSql();
                int numOfBind = stmt.getBindCount();
                bindNames = new String[numOfBind];
                for (int i = 0; i < numOfBind; i++) {
                    bindNames[i] = stmt.getBindName(i);
                }
            }
        } else {
            if (isNativeSql()) {
                this.sql = getStatement().getQuery().getSql();
                if (bindValues != null && bindValues.size() > 0) {
                    BindVariableParser stmt = new BindVariableParser(this.sql);
                    this.sql = stmt.getSql();
                    int numOfBind = stmt.getBindCount();
                    bindNames = new String[numOfBind];
                    for (int i = 0; i < numOfBind; i++) {
                        bindNames[i] = stmt.getBindName(i);
                    }
                }
            } else {
                SqlStatement pt = getStatement().getQuery().getParseTree();
                type = getStatement().getQuery().getStatementType();
                // For INSERT, UPDATE and DELETE, the target table is checked against
                // temporary-table naming before any SQL is generated.
                if (type != StatementType.SELECT) {
                    InformationSchemaQueryBuilder targetTable = null;
                    SessionContext query = getStatement().getQuery();
                    if (type == StatementType.INSERT) {
                        targetTable = query.getInsert().getTable();
                    } else if (type == StatementType.UPDATE) {
                        targetTable = query.getUpdate().getTable();
                    } else if (type == StatementType.DELETE) {
                        targetTable = query.getDelete().getTable();
                    }
                    if (targetTable != null) {
                        checkTempTable(targetTable);
                    }

                    if (type == StatementType.INSERT) {
                        // With mergeinsert enabled, the insert's tree is replaced by a MERGE
                        // matched on the table's primary key columns.
                        if (this.session.getBoolean("mergeinsert", false)) {
                            pt = buildMergeStatement(shouldExtractBinds, getStatement().getQuery().getInsert(), bindValues);
                        }
                    }
                }
                DefaultSqlGenerator builder = new DefaultSqlGenerator();
                if (type == StatementType.SP) {
                    // A stored procedure call is built from the raw SQL text, and bindNames stays
                    // null.
                    sql = buildCallStatement(getStatement().getQuery().getSql(), bindValues);
                } else if (type == StatementType.UNKNOWN) {
                    // Unknown statements take the original SQL only when the tree is an
                    // AbstractNode; otherwise sql keeps whatever value it already had.
                    if (pt instanceof AbstractNode) {
                        this.sql = this.originalSql;
                    }
                } else {
                    sql = builder.generate(pt);
                    // For every other type, the SQL and bind names both come from the same
                    // generator pass.
                    bindNames = builder.getBindNames();
                }
            }
        }

        return bindNames;
    }

    /**
     * Builds a flat list that alternates a 1-based position string with an info list of type and
     * value. Only values of kind 0 or 2 are included, and skipped kinds use no position. This is
     * the same filter buildCallStatement uses when counting placeholders.
     */
    private ArrayList buildPositionalBinds(BindValueList bindValues) throws Exception {
        ArrayList binds;
        binds = new ArrayList();
        int counter = 1;
        for (int i = 0; i < bindValues.size(); i++) {
            BindValue overBind = bindValues.get(i);
            int bindTyp = overBind.getBindKind();
            if (bindTyp == 0 || bindTyp == 2) {
                ArrayList bindInfo = new ArrayList();
                String type = QueryExecutor.getSnowflakeType(overBind.getDataType(), timestampType, bindingType);
                // A null value is sent as JSON null with type ANY instead of a mapped type.
                if (overBind.getValue() == null) {
                    type = "ANY";
                }
                bindInfo.add("type");
                bindInfo.add(type);
                bindInfo.add("value");
                if (overBind.getValue() == null) {
                    bindInfo.add(new JsonNull());
                } else {
                    bindInfo.add(QueryExecutor.getBindValueString(overBind.getDataType(), overBind, session, context));
                }
                binds.add(StringUtils.valueOf(counter++));
                binds.add(bindInfo);
            }
        }
        return binds;
    }

    /**
     * Names with no value are skipped, and positions count only the values found. For names a, b,
     * c with b unset, a gets 1 and c gets 2.
     */
    private ArrayList buildNamedBinds(String[] bindNames, BindValueList bindValues) throws Exception {
        ArrayList binds;
        binds = new ArrayList();
        int counter = 1;
        for (int i = 0; i < bindNames.length; i++) {
            ArrayList bindInfo = new ArrayList();
            BindValue overBind = ConfigReader.findBindValue(bindValues, bindNames[i]);
            if (overBind == null) {
                continue;
            }

            String type = QueryExecutor.getSnowflakeType(overBind.getDataType(), timestampType, bindingType);
            if (overBind.getValue() == null) {
                type = "ANY";
            }
            bindInfo.add("type");
            bindInfo.add(type);
            bindInfo.add("value");
            if (overBind.getValue() == null) {
                bindInfo.add(new JsonNull());
            } else {
                bindInfo.add(QueryExecutor.getBindValueString(overBind.getDataType(), overBind, session, context));
            }
            binds.add(StringUtils.valueOf(counter++));
            binds.add(bindInfo);
        }
        return binds;
    }

    /**
     * Same shape as buildNamedBinds, but positions follow the bind-name index, so with b unset a
     * gets 1 and c gets 3. An empty mapped type also falls back to ANY.
     */
    private ArrayList buildNamedBindsForSelect(SqlStatement pt, String[] bindNames, BindValueList bindValues) throws Exception {
        ArrayList binds;
        binds = new ArrayList();
        for (int i = 0; i < bindNames.length; i++) {
            ArrayList bindInfo = new ArrayList();
            BindValue overBind = ConfigReader.findBindValue(bindValues, bindNames[i]);
            if (overBind == null) {
                continue;
            }
            String type = QueryExecutor.getSnowflakeType(overBind.getDataType(), timestampType, bindingType);
            if (overBind.getValue() == null || StringUtils.isNullOrEmpty(type)) {
                type = "ANY";
            }
            bindInfo.add("type");
            bindInfo.add(type);
            bindInfo.add("value");
            if (overBind.getValue() == null) {
                bindInfo.add(new JsonNull());
            } else {
                bindInfo.add(QueryExecutor.getBindValueString(overBind.getDataType(), overBind, session, context));
            }
            binds.add(StringUtils.valueOf(i + 1));
            binds.add(bindInfo);
        }
        return binds;
    }

    /**
     * Every bind name must resolve: first by name, then, if the name is numeric, as a 1-based
     * index. Name 2 takes the second value, while 0 or a number past the list size stays
     * unresolved and raises error 393219. Every type is sent as ANY.
     */
    private ArrayList buildBindsStrict(String[] bindNames, BindValueList bindValues) throws Exception {
        ArrayList binds;
        binds = new ArrayList();
        for (int i = 0; i < bindNames.length; i++) {
            String bindName = bindNames[i];
            BindValue overBind = ConfigReader.findBindValue(bindValues, bindName);
            if (overBind == null) {
                if (StringUtils.isNumeric(bindNames[i])) {
                    int idx = StringUtils.toInt(bindName, -1);
                    if (idx > 0 && idx <= bindValues.size()) {
                        overBind = bindValues.get(idx - 1);
                    }
                }
            }

            if (overBind != null) {
                ArrayList bindInfo = new ArrayList();
                bindInfo.add("type");
                bindInfo.add("ANY");
                bindInfo.add("value");
                if (overBind.getValue() == null) {
                    bindInfo.add(new JsonNull());
                } else {
                    String bindValueString = QueryExecutor.getBindValueString(overBind.getDataType(), overBind, session, context);
                    // A non-null value whose conversion yields null is sent as the text null, not
                    // as JSON null.
                    bindInfo.add(bindValueString == null ? "null" : bindValueString);
                }

                binds.add(StringUtils.valueOf(i + 1));
                binds.add(bindInfo);
            } else {
                throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                        .category(SqlState.SQL)
                        .code(393219)
                        .message("Bind variable '{0}' not set.", bindNames[i])
                        .build());
            }
        }
        return binds;
    }

    // Turns the insert into a MERGE on the target table matched by its primary key columns.
    private SqlStatement buildMergeStatement(boolean isDescribe, StatementContext insert, BindValueList bindValues) throws Exception {
        InformationSchemaQueryBuilder targetTable = insert.getTable();
        ExpressionList values = insert.getColumns();

        ExpressionList updates = new ExpressionList();
        ExpressionList inserts = new ExpressionList();
        ExpressionList primaryKeys = new ExpressionList();

        // The target keeps its database, schema, name, sample and pivot under the alias Target.
        // The key subquery built later is aliased Source.
        InformationSchemaQueryBuilder srcTable = InformationSchemaQueryBuilder.of(targetTable.getDatabase(), targetTable.getSchema(),
                targetTable.getName()).alias("Target")
                .with(targetTable.getSample())
                .with(targetTable.getPivot()).build();
        // Without a column list, each table column is paired by position with the first value row
        // only; later rows are not read.
        if (values.size() == 0) {
            targetTable = insert.getTable();
            ColumnList cols = ConfigReader.getColumns(getConnection(), targetTable.getDatabase(),
                    targetTable.getSchema(), targetTable.getName());
            ExpressionList valLists = insert.getValueLists();
            for (int i = 0; i < cols.size(); i++) {
                ColumnMetadata col = (ColumnMetadata) cols.get(i);
                BaseExpression val = new ColumnReference(srcTable, col.getName(), ((Expression[]) valLists.get(0))[i]);
                ValueNode valExp = null;
                if (val.isParameter()) {
                    // Outside describe mode, a parameter is replaced by its bound value, converted
                    // with the column's type and inlined as a string value. In describe mode the
                    // parameter node itself is kept.
                    if (!isDescribe) {
                        BindValue overBind = ConfigReader.findBindValue(bindValues,
                                ((ColumnReference) val).getBindName());
                        valExp = new ValueNode(ValueType.STRING,
                                QueryExecutor.getBindValueString(col.getType(), overBind, session, context));
                    } else {
                        valExp = (ValueNode) val.getExpression();
                    }
                } else {
                    valExp = new ValueNode(val.getExpression().getValue());
                }
                // Primary key columns go only into the join keys; all other columns go into the
                // update set, and every column goes into the insert.
                if (col.isPrimaryKey())
                    primaryKeys.add(val);
                else
                    updates.add(new ColumnReference(srcTable, val.getName(), valExp));
                inserts.add(new ColumnReference(srcTable, val.getName(), valExp));
            }
        } else {

            ColumnList cols = ConfigReader.getColumns(getConnection(), targetTable.getDatabase(),
                    targetTable.getSchema(), targetTable.getName());

            for (int i = 0; i < values.size(); i++) {
                BaseExpression val = (BaseExpression) values.get(i);
                ColumnMetadata col = cols.getColumn(val.getName());
                // Listed columns not found in the table metadata are left out of the merge
                // entirely.
                if (col != null) {
                    ValueNode valExp = null;
                    if (val.isParameter()) {
                        if (isDescribe) {
                            valExp = (ValueNode) val.getExpression();
                        } else {
                            BindValue overBind = ConfigReader.findBindValue(bindValues,
                                    ((ColumnReference) val).getBindName());
                            valExp = new ValueNode(ValueType.STRING,
                                    QueryExecutor.getBindValueString(col.getType(), overBind, session, context));
                        }
                    } else {
                        valExp = new ValueNode(val.getExpression().getValue());
                    }

                    if (col.isPrimaryKey())
                        primaryKeys.add(val);
                    else
                        updates.add(new ColumnReference(srcTable, val.getName(), valExp));
                    inserts.add(new ColumnReference(srcTable, val.getName(), valExp));
                }
            }
        }

        // The merge needs a key to match rows on, so it is rejected when none of the used columns
        // is a primary key.
        if (primaryKeys.size() == 0) {
            throw ErrorFactory.create(new MessageBuilder("The primary was required for Merge statement."));
        }

        // Builds the Source select of key values. In describe mode a parameter key becomes a value
        // node made from its value, while a non-parameter key reuses its node.
        ExpressionList targetVals = new ExpressionList();
        for (int i = 0; i < primaryKeys.size(); i++) {
            BaseExpression val = (BaseExpression) primaryKeys.get(i);
            if (isDescribe) {
                ValueNode leftVal = (ValueNode) val.getExpression();
                if (leftVal.isParameter())
                    targetVals.add(new NamedValue(val.getName(),
                            new ValueNode(val.getExpression().getValue())));
                else
                    targetVals.add(new NamedValue(val.getName(), leftVal));
            } else {
                targetVals.add(new NamedValue(val.getName(), new ValueNode(val.getExpression().getValue())));
            }
        }

        SelectStatement keys = new SelectStatement();
        keys.setSelectList(targetVals);
        InformationSchemaQueryBuilder mergeSource = InformationSchemaQueryBuilder.of(
                keys).alias("Source").build();
        ColumnReference val = (ColumnReference) primaryKeys.get(0);
        // Equalities are chained to the left. Keys k1, k2, k3 give ((Target.k1 = Source.k1 AND
        // Target.k2 = Source.k2) AND Target.k3 = Source.k3).
        Condition expression = new ComparisonNode(new ColumnReference(
                srcTable, val.getName()),
                Operator.EQUAL, new ColumnReference(mergeSource, val.getName()));

        for (int i = 1; i < primaryKeys.size(); i++) {
            ColumnReference value = (ColumnReference) primaryKeys.get(i);
            expression = new LogicalNode(expression,
                    LogicalOperator.And, new ComparisonNode(new ColumnReference(srcTable,
                    value.getName()), Operator.EQUAL, new ColumnReference(mergeSource, value.getName())));
        }

        MergeStatement pt = null;
        ExpressionList child = new ExpressionList();
        // The insert action is placed before the update action.
        child.add(new MergeInsertClause(inserts));
        child.add(new MergeUpdateClause(updates));
        pt = new MergeStatement(null);
        pt.setTarget(srcTable);
        pt.setSource(mergeSource);
        pt.setCondition(expression);
        pt.setActions(child);
        return pt;
    }

    private String buildCallStatement(String sql, BindValueList bindValues) throws Exception {
        // The statement's SQL text is parsed as a possibly qualified procedure name, then rebuilt
        // from its database, schema and name parts.
        InformationSchemaQueryBuilder info = NameParser.parse(new RawName(sql), null);
        InformationSchemaQueryBuilder procedure = InformationSchemaQueryBuilder.of(info.getDatabase(), info.getSchema(),
                info.getName()).build();

        SqlGenerator builder = new DefaultSqlGenerator();
        StringBuilder bindHolder = new StringBuilder();
        StringBuilder callSql = new StringBuilder();
        callSql.append("CALL ").append(builder.generate(procedure)).append(" (");
        // Example: bind kinds 0, 1, 2 yield CALL <name> (?, ?), since only kinds 0 and 2 get a
        // placeholder. The count therefore matches the values buildPositionalBinds sends.
        for (int i = 0; i < bindValues.size(); i++) {
            BindValue overBind = bindValues.get(i);
            int bindTyp = overBind.getBindKind();
            if (bindTyp == 0 || bindTyp == 2) {
                if (bindHolder.length() > 0) {
                    bindHolder.append(", ");
                }
                bindHolder.append("?");
            }
        }
        callSql.append(bindHolder.toString()).append(")");
        return callSql.toString();
    }


    /**
     * Throws when TableNames marks the target table's name as temporary; a null table passes.
     */
    private void checkTempTable(InformationSchemaQueryBuilder targetTable)
            throws FunctionException {
        if (targetTable == null) {
            return;
        }
        if (targetTable == null || !TableNames.isTemporary(targetTable.getName())) {
            return;
        }
        throw ErrorFactory.create(new MessageBuilder("Temporary table functionality is disabled with Arrow support."));
    }

    /**
     * Returns the first value whose name equals bindName after stripChar removes '@' from both.
     * Returns null for a null or empty list or a null name.
     */
    private BindValue findBindByName(BindValueList bindValues, String bindName) {
        if (bindValues == null || bindValues.size() == 0) {
            return null;
        }
        if (bindName == null) {
            return null;
        }
        Iterator bi = bindValues.iterator();
        while (bi.hasNext()) {
            BindValue value = (BindValue) bi.next();
            if (StringUtils.isEqual(StringUtils.stripChar(value.getName(), '@'),
                    StringUtils.stripChar(bindName, '@'))) {
                return value;
            }
        }
        return null;
    }
}
