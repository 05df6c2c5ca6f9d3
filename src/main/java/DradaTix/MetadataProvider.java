package DradaTix;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MetadataProvider implements DatabaseMetadata,
                                         TransactionalConnection,
                                         MetadataDelegate {
    private MetadataDelegate delegate;
    private Boolean autoCommit;
    private BatchExecutor batchExecutor;
    private RequestConfig properties;
    private SnowflakeAuthenticator authenticator;
    private SessionState session;

    /** A provider over the query engine's Snowflake session: its settings, signed in. */
    protected MetadataProvider(SnowflakeSession source) {
        this(source.getProperties(), null);
        this.session = source.getNativeHandle();
    }

    public MetadataProvider(RequestConfig source, MetadataDelegate delegate) {
        this.delegate = delegate;
        this.properties = source;
    }

    @Override
    public MetadataDelegate getDelegate() throws Exception {
        return this.delegate;
    }

    @Override
    public boolean getAutoCommit() throws Exception {
        if (this.autoCommit == null) {
            String value = QueryExecutor.showSessionParameter("autocommit", this.properties, this.session);
            this.autoCommit = StringUtils.toBoolean(value, true);
        }

        return this.autoCommit;
    }

    @Override
    public Catalog[] getCatalogs() throws Exception {
        ResultSet2 handle = null;

        try {

            List<Catalog> result = new ArrayList<>();
            String sql = this.buildShowDatabasesSql();
            handle = QueryExecutor.executeSimpleQuery(sql, this.properties, this.session);

            while (handle.next()) {
                String catalog = (String) handle.getValue(1, Types.VARCHAR);
                if (catalog == null)
                    continue;

                Catalog row = new Catalog(catalog, null);
                result.add(row);
            }

            return result.toArray(new Catalog[result.size()]);
        } finally {
            if (handle != null)
                handle.close();
        }
    }

    @Override
    public Schema[] getSchemas(String name) throws Exception {
        String catalog = this.resolveDatabase(name, this.properties);
        boolean ignoreCase =
                this.properties.getBooleanProperty("ignorecase", false);
        ResultSet2 handle = null;
        List<Schema> result = new ArrayList<>();

        try {


            String sql = this.buildShowSchemasSql(catalog);
            handle = QueryExecutor.executeSimpleQuery(sql, this.properties, this.session);

            while (handle.next()) {
                String cat = (String) handle.getValue(4, Types.VARCHAR);
                String schema = (String) handle.getValue(1, Types.VARCHAR);

                if (schema == null)
                    continue;
                if (catalog != null) {
                    if (ignoreCase) {
                        if (!cat.equalsIgnoreCase(catalog))
                            continue;
                    } else {
                        if (!cat.equals(catalog))
                            continue;
                    }
                }

                Schema row = new Schema(cat, schema, null);
                result.add(row);
            }
        } catch (ErrorCodeException exception) {
            if (exception.getErrorCode() != 2043)
                throw exception;
        } finally {
            if (handle != null)
                handle.close();
        }

        return result.toArray(new Schema[result.size()]);
    }

    @Override
    public TableInfo[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception {
        catalog = this.resolveDatabase(catalog, this.properties);
        schemaPattern = this.resolveSchema(schemaPattern, this.properties);

        ResultSet2 handle = null;
        List<TableInfo> result = new ArrayList<>();
        boolean includeTableTypes =
                this.properties.getBooleanProperty("includetabletypes", false);
        boolean ignoreCase =
                this.properties.getBooleanProperty("ignorecase", false);

        try {
            String sql = null;
            boolean[] outputs = new boolean[2];
            int catalogOrdinal = 0;
            int schemaOrdinal = 0;
            int tableOrdinal = 0;
            int typeOrdinal = 0;
            int remarkOrdinal = 0;

            if (includeTableTypes) {
                catalogOrdinal = 0;
                schemaOrdinal = 1;
                tableOrdinal = 2;
                typeOrdinal = 3;
                remarkOrdinal = 4;
                sql = this.buildTablesQuery(includeTableTypes,
                                            catalog,
                                            schemaPattern,
                                            tableNamePattern,
                                            types);
            } else {
                sql = this.buildShowObjectsSql(includeTableTypes,
                                               catalog,
                                               schemaPattern,
                                               tableNamePattern,
                                               types,
                                               outputs);
                catalogOrdinal = outputs[0] ? 3 : 2;
                schemaOrdinal = outputs[0] ? 4 : 3;
                tableOrdinal = 1;
                typeOrdinal = 4;
                remarkOrdinal = outputs[0] ? 6 : 5;
            }

            handle = QueryExecutor.executeSimpleQuery(sql, this.properties, this.session);
            while (handle.next()) {
                String cat = (String) handle.getValue(catalogOrdinal, Types.VARCHAR);
                String schema = (String) handle.getValue(schemaOrdinal, Types.VARCHAR);
                String name = (String) handle.getValue(tableOrdinal, Types.VARCHAR);
                if (name == null)
                    continue;
                if (catalog != null) {
                    if (ignoreCase) {
                        if (!cat.equalsIgnoreCase(catalog))
                            continue;
                    } else {
                        if (!cat.equals(catalog))
                            continue;
                    }
                }
                if (schemaPattern != null) {
                    if (ignoreCase) {
                        if (!schema.equalsIgnoreCase(schemaPattern))
                            continue;
                    } else {
                        if (!schema.equals(schemaPattern))
                            continue;
                    }
                }
                if (tableNamePattern != null) {
                    if (ignoreCase) {
                        if (!name.equalsIgnoreCase(tableNamePattern))
                            continue;
                    } else {
                        if (!name.equals(tableNamePattern))
                            continue;
                    }
                }

                String type = null;
                if (includeTableTypes)
                    type = (String) handle.getValue(typeOrdinal, Types.VARCHAR);
                else if (outputs[0])
                    type = "VIEW";
                else if (outputs[1])
                    type = "TABLE";
                else
                    type = (String) handle.getValue(typeOrdinal, Types.VARCHAR);

                String remark = (String) handle.getValue(remarkOrdinal, Types.VARCHAR);
                if (!includeTableTypes)
                    type = UtilFlags.normalizeTableType(type);

                TableInfo row =
                        new TableInfo(cat, schema, name, type, null,
                                      remark, false,
                                      QueryExecutor.getUpdatableFlags(type));
                result.add(row);
            }

        } catch (ErrorCodeException exception) {
            if (exception.getErrorCode() != 2043)
                throw exception;
        } finally {
            if (handle != null)
                handle.close();
        }

        return result.toArray(new TableInfo[result.size()]);
    }

    @Override
    public ColumnMetadata[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnPattern) throws Exception {
        catalog = this.resolveDatabase(catalog, this.properties);
        schemaPattern = this.resolveSchema(schemaPattern, this.properties);
        boolean ignoreCase = this.properties.getBooleanProperty("ignorecase", false);
        ResultSet2 handle = null;
        List<ColumnMetadata> result = new ArrayList<>();

        try {
            String key;
            Hashtable<String, PrimaryKeyInfo> keys = new Hashtable<>();
            String sql = this.buildShowKeysSql(catalog, schemaPattern,
                                               tableNamePattern, "PRIMARY",
                                               ignoreCase);
            handle = QueryExecutor.executeSimpleQuery(sql, this.properties, this.session);
            while (handle.next()) {
                PrimaryKeyInfo key_info =
                        new PrimaryKeyInfo((String) handle.getValue(1, Types.VARCHAR),
                                           (String) handle.getValue(2, Types.VARCHAR),
                                           (String) handle.getValue(3, Types.VARCHAR),
                                           (String) handle.getValue(4, Types.VARCHAR),
                                           (String) handle.getValue(5, Types.VARCHAR),
                                           (String) handle.getValue(6, Types.VARCHAR),
                                           (String) handle.getValue(7, Types.VARCHAR));
                key = this.buildKeyLookup(key_info.catalog,
                                          key_info.schema,
                                          key_info.table,
                                          key_info.column);
                keys.put(key, key_info);
            }

            int ordinal = 0;
            sql = this.buildShowColumnsSql(catalog,
                                           schemaPattern,
                                           tableNamePattern,
                                           ignoreCase);
            handle.close();
            handle = QueryExecutor.executeSimpleQuery(sql, this.properties, this.session);

            while (handle.next()) {
                String cat = (String) handle.getValue(9, Types.VARCHAR);
                String schema = (String) handle.getValue(1, Types.VARCHAR);
                String table = (String) handle.getValue(0, Types.VARCHAR);
                String column = (String) handle.getValue(2, Types.VARCHAR);
                String type = (String) handle.getValue(3, Types.VARCHAR);
                String autoincrement = (String) handle.getValue(10, Types.VARCHAR);
                String defaultValue = (String) handle.getValue(5, Types.VARCHAR);
                String comment = (String) handle.getValue(8, Types.VARCHAR);
                boolean nullable = StringUtils.equalsIgnoreCase
                        ((String) handle.getValue(4, Types.VARCHAR), "True");
                if (column == null)
                    continue;
                if (catalog != null) {
                    if (ignoreCase) {
                        if (!cat.equalsIgnoreCase(catalog))
                            continue;
                    } else {
                        if (!cat.equals(catalog))
                            continue;
                    }
                }
                if (schemaPattern != null) {
                    if (ignoreCase) {
                        if (!schema.equalsIgnoreCase(schemaPattern))
                            continue;
                    } else {
                        if (!schema.equals(schemaPattern))
                            continue;
                    }
                }
                if (tableNamePattern != null) {
                    if (ignoreCase) {
                        if (!table.equalsIgnoreCase(tableNamePattern))
                            continue;
                    } else {
                        if (!table.equals(tableNamePattern))
                            continue;
                    }
                }

                boolean isPrimaryKey = false;
                String primaryKeyName = "";
                key = this.buildKeyLookup(cat, schema, table, column);
                if (keys.containsKey(key)) {
                    isPrimaryKey = true;
                    primaryKeyName = keys.get(key).keyName;
                }

                boolean useExtendedTypes = this.session.useExtendedTypes();
                boolean downcastNumbers = this.properties.getBooleanProperty("DowncastNumbers", true);
                ColumnInfo columnInfo = ColumnInfo.parse(type);
                int sqlType = QueryExecutor.getSqlType(columnInfo.typeName,
                                               columnInfo.precision,
                                               columnInfo.scale,
                                               useExtendedTypes,
                                               downcastNumbers);
                ColumnTypeInfo info =
                        ColumnTypeInfo.of(sqlType,
                                                                           sqlType ==
                                                                                   Types.VARCHAR ||
                                                                                   sqlType ==
                                                                                           Types.BINARY ||
                                                                                   sqlType ==
                                                                                           Types.VARBINARY ?
                                                                                   columnInfo.length :
                                                                                   -1,
                                                                           sqlType ==
                                                                                   Types.DECIMAL ||
                                                                                   sqlType ==
                                                                                           Types.BIGINT ?
                                                                                   columnInfo.precision :
                                                                                   -1,
                                                                           sqlType ==
                                                                                   Types.DECIMAL ||
                                                                                   sqlType ==
                                                                                           Types.BIGINT ||
                                                                                   sqlType ==
                                                                                           Types.TIME ||
                                                                                   sqlType ==
                                                                                           Types.TIMESTAMP ?
                                                                                   columnInfo.scale :
                                                                                   -1);

                List<String> extensions = new ArrayList<>();
                extensions.add("sf_internaltype");
                extensions.add(columnInfo.typeName);
                extensions.add("sf_autoincrement");
                extensions.add(StringUtils.autoIncrementValue(autoincrement));
                if (columnInfo.precision != -1) {
                    extensions.add("sf_numeric_precision");
                    extensions.add(StringUtils.valueOf(columnInfo.precision));
                }
                if (columnInfo.scale != -1) {
                    extensions.add("sf_numeric_scale");
                    extensions.add(StringUtils.valueOf(columnInfo.scale));
                }
                if (isPrimaryKey && !StringUtils.isNullOrEmpty(primaryKeyName)) {
                    extensions.add("PrimaryKeyName");
                    extensions.add(primaryKeyName);
                }

                boolean isAutoIncrement = true;
                if (StringUtils.isNullOrEmpty(autoincrement) && !StringUtils.containsIgnoreCase(defaultValue, "nextval"))
                    isAutoIncrement = false;

                ColumnMetadata row =
                        new ColumnMetadata(ordinal,
                                           cat,
                                           schema,
                                           table,
                                           column,
                                           sqlType,
                                           0,
                                           info.columnSize,
                                           info.bufferLength,
                                           info.decimalDigits,
                                           isAutoIncrement,
                                           isAutoIncrement,
                                           false,
                                           nullable,
                                           isAutoIncrement,
                                           isPrimaryKey,
                                           isAutoIncrement,
                                           comment,
                                           "",
                                           extensions);
                result.add(row);
                ++ordinal;
            }
        } catch (ErrorCodeException exception) {
            if (exception.getErrorCode() != 2043)
                throw exception;
        } finally {
            if (handle != null)
                handle.close();
        }

        return result.toArray(new ColumnMetadata[result.size()]);
    }

    @Override
    public PrimaryKey[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        catalog = this.resolveDatabase(catalog, this.properties);
        schema = this.resolveSchema(schema, this.properties);
        List<PrimaryKey> result = new ArrayList<>();
        boolean ignoreCase = this.properties.getBooleanProperty("ignorecase", false);
        ResultSet2 handle = null;

        try {

            String sql = this.buildShowKeysSql(catalog, schema, table,
                                               "PRIMARY", ignoreCase);
            handle = QueryExecutor.executeSimpleQuery(sql, this.properties, this.session);

            while (handle.next()) {
                String cat = (String) handle.getValue(1, Types.VARCHAR);
                String sch = (String) handle.getValue(2, Types.VARCHAR);
                String tab = (String) handle.getValue(3, Types.VARCHAR);
                String col = (String) handle.getValue(4, Types.VARCHAR);
                short seq =
                        StringUtils.parseShort((String) handle.getValue(5, Types.VARCHAR),
                                               (short) 1);
                String name = (String) handle.getValue(6, Types.VARCHAR);
                String deferrability = (String) handle.getValue(7, Types.VARCHAR);

                if (catalog != null) {
                    if (ignoreCase) {
                        if (!cat.equalsIgnoreCase(catalog))
                            continue;
                    } else {
                        if (!cat.equals(catalog))
                            continue;
                    }
                }
                if (schema != null) {
                    if (ignoreCase) {
                        if (!sch.equalsIgnoreCase(schema))
                            continue;
                    } else {
                        if (!sch.equals(schema))
                            continue;
                    }
                }
                if (table != null) {
                    if (ignoreCase) {
                        if (!tab.equalsIgnoreCase(table))
                            continue;
                    } else {
                        if (!tab.equals(table))
                            continue;
                    }
                }

                PrimaryKey row = new PrimaryKey(seq,
                                                name,
                                                cat,
                                                sch,
                                                tab,
                                                col,
                                                null);
                result.add(row);
            }

        } catch (ErrorCodeException exception) {
            if (exception.getErrorCode() != 2043)
                throw exception;
        } finally {
            if (handle != null)
                handle.close();
        }

        return result.toArray(new PrimaryKey[result.size()]);
    }

    @Override
    public ForeignKey[] getCrossReferences(String parentCatalog, String parentSchema, String table, int direction) throws Exception {
        parentCatalog = this.resolveDatabase(parentCatalog, this.properties);
        parentSchema = this.resolveSchema(parentSchema, this.properties);
        boolean ignoreCase =
                this.properties.getBooleanProperty("ignorecase", false);
        ResultSet2 handle = null;
        List<ForeignKey> result = new ArrayList<>();

        try {
            String sql =
                this.buildShowKeysSql(parentCatalog, parentSchema, table,
                                      direction == 1 ? "IMPORTED" : "EXPORTED",
                                      ignoreCase);
            handle = QueryExecutor.executeSimpleQuery(sql, this.properties, this.session);

            while (handle.next()) {
                String pkCat = (String) handle.getValue(1, Types.VARCHAR);
                String pkSchema = (String) handle.getValue(2, Types.VARCHAR);
                String pkTable = (String) handle.getValue(3, Types.VARCHAR);
                String pkCol = (String) handle.getValue(4, Types.VARCHAR);
                String fkCat = (String) handle.getValue(5, Types.VARCHAR);
                String fkSchema = (String) handle.getValue(6, Types.VARCHAR);
                String fkTable = (String) handle.getValue(7, Types.VARCHAR);
                String fkCol = (String) handle.getValue(8, Types.VARCHAR);
                short keySeq = ((Short) handle.getValue(9, Types.SMALLINT)).shortValue();
                String updateRule = (String) handle.getValue(10, Types.VARCHAR);
                String deleteRule = (String) handle.getValue(11, Types.VARCHAR);
                String deferrability = (String) handle.getValue(14, Types.VARCHAR);
                String fkName = (String) handle.getValue(12, Types.VARCHAR);
                String pkName = (String) handle.getValue(13, Types.VARCHAR);

                if (parentCatalog != null) {
                    if (ignoreCase) {
                        if (!parentCatalog.equalsIgnoreCase(direction ==
                                                                    1 ?
                                                            fkCat :
                                                            pkCat))
                            continue;
                    } else {
                        if (!parentCatalog.equals(direction == 1 ? fkCat : pkCat))
                            continue;
                    }
                }
                if (parentSchema != null) {
                    if (ignoreCase) {
                        if (!parentSchema.equalsIgnoreCase(direction ==
                                                                   1 ?
                                                           fkSchema :
                                                           pkSchema))
                            continue;
                    } else {
                        if (!parentSchema.equals(direction == 1 ? fkSchema : pkSchema))
                            continue;
                    }
                }
                if (table != null) {
                    if (ignoreCase) {
                        if (!table.equalsIgnoreCase(direction == 1 ? fkTable : pkTable))
                            continue;
                    } else {
                        if (!table.equals(direction == 1 ? fkTable : pkTable))
                            continue;
                    }
                }

                ForeignKey row = new ForeignKey(keySeq,
                                                pkCat,
                                                pkSchema,
                                                pkTable,
                                                pkCol,
                                                fkCat,
                                                fkSchema,
                                                fkTable,
                                                fkCol,
                                                deleteRule,
                                                updateRule,
                                                this.toDeferrability(deferrability),
                                                java.util.Arrays.asList("ForeignKeyName", fkName, "PrimaryKeyName", pkName));
                result.add(row);
            }

        } catch (ErrorCodeException exception) {
            if (exception.getErrorCode() != 2043)
                throw exception;
        } finally {
            if (handle != null)
                handle.close();
        }

        return result.toArray(new ForeignKey[result.size()]);
    }

    @Override
    public ProcedureInfo[] getPrivileges(String catalog, String schema, String procedure) throws Exception {
        return ConfigReader.fetchProcedureInfo(this.properties,
                                               catalog,
                                               schema,
                                               procedure);
    }

    @Override
    public FunctionInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        catalog = this.resolveDatabase(catalog, this.properties);
        schemaPattern = this.resolveSchema(schemaPattern, this.properties);
        ResultSet2 handle = null;
        List<FunctionInfo> result = new ArrayList<>();

        try {
            boolean builtIn =
                    this.properties.getBooleanProperty("EnableBuiltInProcedure",
                                                       true);
            boolean ignoreCase =
                    this.properties.getBooleanProperty("ignorecase", false);

            String sql = this.buildShowProceduresSql(catalog, schemaPattern,
                                                     procedureNamePattern,
                                                     builtIn);
            handle = QueryExecutor.executeSimpleQuery(sql, this.properties, this.session);


            while (handle.next()) {
                String cat = (String) handle.getValue(10, Types.VARCHAR);
                String schema = (String) handle.getValue(2, Types.VARCHAR);
                String name = (String) handle.getValue(1, Types.VARCHAR);
                String comment = (String) handle.getValue(9, Types.VARCHAR);
                String signature = (String) handle.getValue(8, Types.VARCHAR);

                if (catalog != null) {
                    if (ignoreCase) {
                        if (!cat.equalsIgnoreCase(catalog))
                            continue;
                    } else {
                        if (!cat.equals(catalog))
                            continue;
                    }
                }
                if (schemaPattern != null) {
                    if (ignoreCase) {
                        if (!schema.equalsIgnoreCase(schemaPattern))
                            continue;
                    } else {
                        if (!schema.equals(schemaPattern))
                            continue;
                    }
                }
                if (procedureNamePattern != null) {
                    if (ignoreCase) {
                        if (!name.equalsIgnoreCase(procedureNamePattern))
                            continue;
                    } else {
                        if (!name.equals(procedureNamePattern))
                            continue;
                    }
                }

                FunctionInfo row =
                        new FunctionInfo(cat, schema, name, signature, null,
                                         false, comment, null);
                result.add(row);
            }
        } catch (ErrorCodeException exception) {
            if (exception.getErrorCode() != 2043)
                throw exception;
        } finally {
            if (handle != null)
                handle.close();
        }

        return result.toArray(new FunctionInfo[result.size()]);
    }

    @Override
    public FunctionColumn[] getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        if (StringUtils.equalsIgnoreCase(procedureNamePattern,
                                         "GetSSOAuthorizationURL") ||
                StringUtils.equalsIgnoreCase(procedureNamePattern,
                                             "GetOAuthAccessToken") ||
                StringUtils.equalsIgnoreCase(procedureNamePattern,
                                             "GetOAuthAuthorizationURL") ||
                StringUtils.equalsIgnoreCase(procedureNamePattern,
                                             "RefreshOAuthAccessToken"))
            return this.delegate.getProcedureColumns(catalog, schemaPattern,
                                                     procedureNamePattern);

        catalog = this.resolveDatabase(catalog, this.properties);
        schemaPattern = this.resolveSchema(schemaPattern, this.properties);
        ResultSet2 handle = null;
        List<FunctionColumn> result = new ArrayList<>();

        try {
            boolean builtIn =
                    this.properties.getBooleanProperty("EnableBuiltInProcedure",
                                                       true);

            String sql = buildShowProceduresSql(catalog, schemaPattern,
                                                procedureNamePattern, builtIn);
            handle = QueryExecutor.executeSimpleQuery(sql, this.properties, this.session);

            while (handle.next()) {
                String cat = (String) handle.getValue(10, Types.VARCHAR);
                String schema = (String) handle.getValue(2, Types.VARCHAR);
                String name = (String) handle.getValue(1, Types.VARCHAR);
                String signature = (String) handle.getValue(8, Types.VARCHAR);
                String comment = (String) handle.getValue(9, Types.VARCHAR);
                boolean secure =
                        StringUtils.toBoolean((String) handle.getValue(13, Types.VARCHAR),
                                              false);

                if (catalog != null) {
                    if (!cat.equalsIgnoreCase(catalog))
                        continue;
                }
                if (schemaPattern != null) {
                    if (!schema.equalsIgnoreCase(schemaPattern))
                        continue;
                }
                if (procedureNamePattern != null) {
                    if (!name.equalsIgnoreCase(procedureNamePattern))
                        continue;
                }

                if (secure)
                    continue;

                // Take the text between the first '(' and its matching ')'
                int begin = signature.indexOf('(');
                int finish = begin + 1;
                int count = 1;
                for (int i = finish; i < signature.length(); ++i) {
                    char ch = signature.charAt(i);
                    if (ch == '(') {
                        count += 1;
                    } else if (ch == ')') {
                        count -= 1;
                        if (count == 0) {
                            finish = i;
                            break;
                        }
                    }
                }
                String arguments = signature.substring(begin + 1, finish);

                sql = buildDescProcedureSql(cat, schema, name, arguments);
                ResultSet2 signatureHandle =
                        QueryExecutor.executeSimpleQuery(sql, this.properties, this.session);

                int matched = 0;
                String returnType = null;
                while (signatureHandle.next()) {
                    String property = (String) signatureHandle.getValue(0, Types.VARCHAR);
                    String value = (String) signatureHandle.getValue(1, Types.VARCHAR);
                    if (StringUtils.equalsIgnoreCase(property, "signature")) {
                        matched += 1;
                        arguments = value;
                    } else if (StringUtils.equalsIgnoreCase(property,
                                                            "returns")) {
                        matched += 2;
                        returnType = value;
                    }

                    if (matched == 2)
                        break;
                }
                signatureHandle.close();

                if (StringUtils.isNullOrEmpty(returnType))
                    continue;

                if (!StringUtils.startsWith(returnType, "TABLE", true)) {
                    int keepOpen = -1;
                    int keepClose = -1;
                    if (returnType.indexOf("(") > 0)
                        keepOpen = returnType.indexOf("(");
                    if (returnType.indexOf(")") > 0)
                        keepClose = returnType.indexOf(")");
                    int keepScale = -1;
                    int keepPrecision = -1;
                    if (keepOpen > 0 && keepClose > 0) {
                        String[] tokens =
                                StringUtils.split(returnType.substring(keepOpen +
                                                                       1,
                                                                       keepClose),
                                                  true, ",");
                        keepPrecision = StringUtils.toInt(tokens[0], -1);
                        if (tokens.length == 2)
                            keepScale = StringUtils.toInt(tokens[1], -1);
                        returnType =
                                returnType.substring(0, keepOpen);
                    }

                    String[] values =
                            StringUtils.split(returnType, true, " ");
                    if (values.length > 1)
                        returnType = values[0];
                    int targetType = QueryExecutor.getSqlType(returnType,
                                                      keepPrecision,
                                                      keepScale,
                                                      this.session.useExtendedTypes(),
                                                      this.properties.getBooleanProperty("DowncastNumbers",
                                                                                         true));
                    ColumnTypeInfo info =
                            ColumnTypeInfo.of(targetType,
                                                targetType == Types.VARCHAR ?
                                                keepPrecision : -1,
                                                keepPrecision, keepScale);

                    String expression =
                            MessageFormatter.format("[{0}].[{1}].[{2}].[@{3}]",
                                               new String[] { cat, schema,
                                                              name, name });
                    FunctionColumn row =
                            new FunctionColumn(0, expression, cat, schema,
                                               name, signature, name,
                                               3, targetType,
                                               info.columnSize,
                                               info.bufferLength,
                                               info.decimalDigits, true,
                                               true, returnType, comment,
                                               null);
                    result.add(row);
                } else {
                    int keepOpen = -1;
                    int keepClose = -1;
                    if (returnType.indexOf("(") >= 0)
                        keepOpen = returnType.indexOf("(");
                    if (returnType.indexOf(")") > 0)
                        keepClose = returnType.indexOf(")");
                    if (keepOpen >= 0 && keepClose > 0)
                        returnType = returnType.substring(keepOpen + 1, keepClose);

                    String[] elements =
                            StringUtils.split(returnType, true, ",");
                    for (int i = 0;i < elements.length; ++i) {
                        String[] values =
                                StringUtils.split(elements[i], true, " ");
                        if (values.length == 2) {
                            String column = values[0];
                            String column_type = values[1];
                            int targetType =
                                    QueryExecutor.getSqlType(column_type,
                                                     0,
                                                     0,
                                                     this.session.useExtendedTypes(),
                                                     this.properties.getBooleanProperty("DowncastNumbers",
                                                                                        true));
                            ColumnTypeInfo info =
                                    ColumnTypeInfo.of(targetType,
                                                        targetType ==
                                                                Types.VARCHAR ?
                                                        128 * 1024 * 1024 :
                                                        -1, -1, -1);

                            String expression =
                                    MessageFormatter.format("[{0}].[{1}].[{2}].[@{3}]",
                                                       new String[] { cat,
                                                                      schema,
                                                                      name,
                                                                      column });
                            FunctionColumn row =
                                    new FunctionColumn(0, expression, cat,
                                                       schema, name, signature,
                                                       column, 3, targetType,
                                                       info.columnSize,
                                                       info.bufferLength,
                                                       info.decimalDigits,
                                                       true, true, column_type,
                                                       comment, null);
                            result.add(row);
                        }
                    }
                }

                int keepOpen = -1;
                int keepClose = -1;
                if (arguments.indexOf("(") >= 0)
                    keepOpen = arguments.indexOf("(");
                if (arguments.indexOf(")") > 0)
                    keepClose = arguments.indexOf(")");
                if (keepOpen >= 0 && keepClose > 0)
                    arguments = arguments.substring(keepOpen + 1, keepClose);

                String[] elements =
                        StringUtils.split(arguments, true, ",");
                for (int i = 0; i < elements.length; ++i) {
                    String[] values =
                            StringUtils.split(elements[i], true, " ");
                    if (values.length == 2) {
                        String column = values[0];
                        String column_type = values[1];
                        int targetType =
                                QueryExecutor.getSqlType(column_type,
                                                       0,
                                                       0,
                                                       this.session.useExtendedTypes(),
                                                       this.properties.getBooleanProperty("DowncastNumbers",
                                                                                          true));
                        ColumnTypeInfo info =
                                ColumnTypeInfo.of(targetType,
                                                    targetType == Types.VARCHAR ?
                                                    128 * 1024 * 1024 : -1,
                                                    -1, -1);

                        String expression =
                                MessageFormatter.format("[{0}].[{1}].[{2}].[@{3}]",
                                                   new String[] { cat, schema,
                                                                  name,
                                                                  column });
                        FunctionColumn row =
                                new FunctionColumn(0, expression, cat,
                                                   schema, name, signature,
                                                   column, 1, targetType,
                                                   info.columnSize,
                                                   info.bufferLength,
                                                   info.decimalDigits, true,
                                                   true, column_type, comment, null);
                        result.add(row);
                    }
                }
            }
        } catch (ErrorCodeException exception) {
            if (exception.getErrorCode() != 2043)
                throw exception;
        } finally {
            if (handle != null)
                handle.close();
        }

        return result.toArray(new FunctionColumn[result.size()]);
    }

    @Override
    public FunctionInfo[] getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
        catalog = this.resolveDatabase(catalog, this.properties);
        schemaPattern = this.resolveSchema(schemaPattern, this.properties);
        ResultSet2 handle = null;
        List<FunctionInfo> result = new ArrayList<>();

        try {
            boolean builtIn =
                    this.properties.getBooleanProperty("EnableBuiltInProcedure",
                                                       true);
            boolean ignoreCase =
                    this.properties.getBooleanProperty("ignorecase", false);

            String sql = this.buildShowFunctionsSql(catalog, schemaPattern,
                                                    functionNamePattern,
                                                    builtIn, ignoreCase);
            handle = QueryExecutor.executeSimpleQuery(sql, this.properties, this.session);

            while (handle.next()) {
                String cat = (String) handle.getValue(10, Types.VARCHAR);
                String schema = (String) handle.getValue(2, Types.VARCHAR);
                String name = (String) handle.getValue(1, Types.VARCHAR);
                String comment = (String) handle.getValue(9, Types.VARCHAR);
                String signature = (String) handle.getValue(8, Types.VARCHAR);

                if (catalog != null) {
                    if (ignoreCase) {
                        if (!cat.equalsIgnoreCase(catalog))
                            continue;
                    } else {
                        if (!cat.equals(catalog))
                            continue;
                    }
                }
                if (schemaPattern != null) {
                    if (ignoreCase) {
                        if (!schema.equalsIgnoreCase(schemaPattern))
                            continue;
                    } else {
                        if (!schema.equals(schemaPattern))
                            continue;
                    }
                }
                if (functionNamePattern != null) {
                    if (ignoreCase) {
                        if (!name.equalsIgnoreCase(functionNamePattern))
                            continue;
                    } else {
                        if (!name.equals(functionNamePattern))
                            continue;
                    }
                }

                FunctionInfo row =
                        new FunctionInfo(cat, schema, name, signature,
                                         "function", false, comment,
                                         null);
                result.add(row);
            }
        } catch (ErrorCodeException exception) {
            if (exception.getErrorCode() != 2043)
                throw exception;
        } finally {
            if (handle != null)
                handle.close();
        }

        return result.toArray(new FunctionInfo[result.size()]);
    }

    @Override
    public FunctionColumn[] getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
        catalog = this.resolveDatabase(catalog, this.properties);
        schemaPattern = this.resolveSchema(schemaPattern, this.properties);
        ResultSet2 handle = null;
        List<FunctionColumn> result = new ArrayList<>();

        try {
            boolean ignoreCase =
                    this.properties.getBooleanProperty("ignorecase", false);
            String sql =
                buildShowFunctionsSql(catalog, schemaPattern,
                                      functionNamePattern,
                                      this.properties.getBooleanProperty("EnableBuiltInProcedure",
                                                                         true),
                                      ignoreCase);
            handle = QueryExecutor.executeSimpleQuery(sql, this.properties, this.session);

            while (handle.next()) {
                String cat = (String) handle.getValue(10, Types.VARCHAR);
                String schema = (String) handle.getValue(2, Types.VARCHAR);
                String name = (String) handle.getValue(1, Types.VARCHAR);
                String signature = (String) handle.getValue(8, Types.VARCHAR);
                String comment = (String) handle.getValue(9, Types.VARCHAR);

                if (catalog != null) {
                    if (!cat.equalsIgnoreCase(catalog))
                        continue;
                }
                if (schemaPattern != null) {
                    if (!schema.equalsIgnoreCase(schemaPattern))
                        continue;
                }
                if (functionNamePattern != null) {
                    if (!name.equalsIgnoreCase(functionNamePattern))
                        continue;
                }
                if (StringUtils.isNullOrEmpty(signature) ||
                        !signature.contains("(") ||
                        !signature.contains(")"))
                    continue;

                // Take the text between the first '(' and its matching ')'
                int begin = signature.indexOf('(');
                int finish = begin + 1;
                int count = 1;
                for (int i = finish; i < signature.length(); ++i) {
                    char ch = signature.charAt(i);
                    if (ch == '(') {
                        count += 1;
                    } else if (ch == ')') {
                        count -= 1;
                        if (count == 0) {
                            finish = i;
                            break;
                        }
                    }
                }
                String arguments = signature.substring(begin + 1, finish);

                sql = this.buildDescFunctionSql(cat, schema, name, arguments);
                ResultSet2 signatureHandle =
                        QueryExecutor.executeSimpleQuery(sql, this.properties, this.session);

                int matched = 0;
                String returnType = null;
                while (signatureHandle.next()) {
                    String property = (String) signatureHandle.getValue(0, Types.VARCHAR);
                    String value = (String) signatureHandle.getValue(1, Types.VARCHAR);
                    if (StringUtils.equalsIgnoreCase(property, "signature")) {
                        matched += 1;
                        arguments = value;
                    } else if (StringUtils.equalsIgnoreCase(property,
                                                            "returns")) {
                        matched += 2;
                        returnType = value;
                    }

                    if (matched == 2)
                        break;
                }
                signatureHandle.close();

                if (!StringUtils.isNullOrEmpty(returnType)) {
                    if (!StringUtils.startsWith(returnType, "TABLE",
                                                true)) {
                        int keepOpen = -1;
                        int keepClose = -1;
                        if (returnType.contains("("))
                            keepOpen = returnType.indexOf("(");
                        if (returnType.contains(")"))
                            keepClose = returnType.indexOf(")");
                        int keepScale = -1;
                        int keepPrecision = -1;
                        if (keepOpen >= 0 && keepClose > 0) {
                            String[] tokens =
                                    StringUtils.split(returnType.substring(keepOpen +
                                                                           1,
                                                                           keepClose),
                                                      true, ",");
                            keepPrecision =
                                    StringUtils.toInt(tokens[0], -1);
                            if (tokens.length == 2)
                                keepScale = StringUtils.toInt(tokens[1], -1);
                            returnType =
                                    returnType.substring(0, keepOpen);
                        }

                        String[] values = StringUtils.split(returnType, true, " ");
                        if (values.length > 1)
                            returnType = values[0];
                        int targetType =
                                QueryExecutor.getSqlType(returnType,
                                                       keepPrecision,
                                                       keepScale,
                                                       this.session.useExtendedTypes(),
                                                       this.properties.getBooleanProperty("DowncastNumbers",
                                                                                          true));
                        ColumnTypeInfo info =
                                ColumnTypeInfo.of(targetType,
                                                    targetType ==
                                                            Types.VARCHAR ?
                                                    keepPrecision : -1,
                                                    keepPrecision, keepScale);

                        String expression =
                                MessageFormatter.format("[{0}].[{1}].[{2}].[@{3}]",
                                                   new String[] { cat,
                                                                  schema,
                                                                  name,
                                                                  "RETURN" });
                        FunctionColumn row =
                                new FunctionColumn(0, expression, cat,
                                                   schema, name, signature,
                                                   "RETURN", 3, targetType,
                                                   info.columnSize,
                                                   info.bufferLength,
                                                   info.decimalDigits,
                                                   true, true, returnType,
                                                   comment, null);
                        result.add(row);
                    } else {
                        int keepOpen = -1;
                        int keepClose = -1;
                        if (returnType.contains("("))
                            keepOpen = returnType.indexOf("(");
                        if (returnType.contains(")"))
                            keepClose = returnType.indexOf(")");
                        if (keepOpen >= 0 && keepClose > 0)
                            returnType = returnType.substring(keepOpen + 1, keepClose);

                        String[] elements = StringUtils.split(returnType, true, ",");
                        for (int i = 0; i < elements.length; ++i) {
                            String[] values =
                                    StringUtils.split(elements[i], true, " ");
                            if (values.length == 2) {
                                String column = "RETURN_" + values[0];
                                String column_type = values[1];
                                int targetType =
                                        QueryExecutor.getSqlType(column_type, 0,
                                                               0,
                                                               this.session.useExtendedTypes(),
                                                               this.properties.getBooleanProperty("DowncastNumbers",
                                                                                                  true));
                                ColumnTypeInfo info =
                                        ColumnTypeInfo.of(targetType,
                                                            targetType ==
                                                                    Types.VARCHAR ?
                                                            128 * 1024 * 1024 :
                                                            -1,
                                                            -1, -1);

                                String expression =
                                        MessageFormatter.format("[{0}].[{1}].[{2}].[@{3}]",
                                                           new String[] { cat,
                                                                          schema,
                                                                          name,
                                                                          column });
                                FunctionColumn row =
                                        new FunctionColumn(0, expression,
                                                           cat, schema, name,
                                                           signature, column,
                                                           3, targetType,
                                                           info.columnSize,
                                                           info.bufferLength,
                                                           info.decimalDigits,
                                                           true, true,
                                                           column_type,
                                                           comment, null);
                                result.add(row);
                            }
                        }
                    }
                }

                if (!StringUtils.isNullOrEmpty(arguments)) {
                    int keepOpen = -1;
                    int keepClose = -1;
                    if (arguments.contains("("))
                        keepOpen = arguments.indexOf("(");
                    if (arguments.contains(")"))
                        keepClose = arguments.indexOf(")");
                    if (keepOpen >= 0 && keepClose > 0)
                        arguments = arguments.substring(keepOpen + 1, keepClose);

                    String[] elements = StringUtils.split(arguments, true, ",");
                    for (int i = 0; i < elements.length; ++i) {
                        String[] values =
                                StringUtils.split(elements[i], true, " ");
                        if (values.length == 2) {
                            String column = values[0];
                            String column_type = values[1];
                            int targetType =
                                    QueryExecutor.getSqlType(column_type, 0, 0,
                                                           this.session.useExtendedTypes(),
                                                           this.properties.getBooleanProperty("DowncastNumbers",
                                                                                              true));
                            ColumnTypeInfo info =
                                    ColumnTypeInfo.of(targetType,
                                                        targetType ==
                                                                Types.VARCHAR ?
                                                        128 * 1024 * 1024 : -1,
                                                        -1, -1);

                            String expression =
                                    MessageFormatter.format("[{0}].[{1}].[{2}].[@{3}]",
                                                       new String[] { cat,
                                                                      schema,
                                                                      name,
                                                                      column });
                            FunctionColumn row =
                                    new FunctionColumn(0, expression, cat,
                                                       schema, name, signature,
                                                       column, 1, targetType,
                                                       info.columnSize,
                                                       info.bufferLength,
                                                       info.decimalDigits,
                                                       true, true, column_type,
                                                       comment, null);
                            result.add(row);
                        }
                    }
                }
            }
        } catch (ErrorCodeException exception) {
            if (exception.getErrorCode() != 2043)
                throw exception;
        } finally {
            if (handle != null)
                handle.close();
        }

        return result.toArray(new FunctionColumn[result.size()]);
    }

    @Override
    public StatementHandle newStatementExecutor(ParsedStatement queryContext) throws Exception {
        StatementHandle handle = this.createNativeQueryExecutor(queryContext);
        if (handle != null)
            return handle;

        if (queryContext.getSessionContext().getParseTree() instanceof AbstractNode)
            return new FileTransferStatement(this.properties,
                                             this.session, queryContext);

        return new StatementExecutor(this.properties,
                                     this.session, queryContext);
    }

    @Override
    public DescribeResult fetchResult(StatementHandle statementHandle) throws Exception {
        if (statementHandle instanceof StatementExecutor)
            return ((StatementExecutor) statementHandle).describe();

        return null;
    }

    @Override
    public ResultSet2 fetchBatch(StatementHandle statementHandle, BindValueList parameters, int maxRows) throws Exception {
        String procedureName = null;
        SessionContext context =
                statementHandle.getContext().getSessionContext();
        StatementType type = context.getStatementType();
        if (type == StatementType.CALL &&
                context.getCallNode() != null)
            procedureName = context.getCallNode().getName();
        else if (type == StatementType.EXEC &&
                context.getExecNode() != null)
            procedureName = context.getExecNode().getProcName();
        else if (type == StatementType.SP)
            procedureName = NameParser.parse(new RawName(context.getSql()), null).getName();

        if (StringUtils.equalsIgnoreCase(procedureName,
                                         "GetSSOAuthorizationURL") ||
                StringUtils.equalsIgnoreCase(procedureName,
                                             "GetOAuthAccessToken") ||
                StringUtils.equalsIgnoreCase(procedureName,
                                             "GetOAuthAuthorizationURL") ||
                StringUtils.equalsIgnoreCase(procedureName,
                                             "RefreshOAuthAccessToken"))
            return this.delegate.fetchBatch(statementHandle, parameters,
                                            maxRows);

        if (statementHandle instanceof StatementExecutor)
            return ((StatementExecutor) statementHandle).executeWithBindings(parameters,
                                                                             maxRows);

        StatementExecutor executor =
                new StatementExecutor(this.properties, this.session,
                                      statementHandle.getContext());
        return executor.executeWithBindings(parameters, maxRows);
    }

    @Override
    public void testConnection() throws Exception {
        if (this.authenticator == null) {
            this.authenticator = this.createAuthenticator(this.properties);
            this.session = this.authenticator.openSession();
        }

        StatementExecutor executor = null;
        ResultSet2 handle = null;
        try {
            SessionContext context = SessionContext.parse("select CURRENT_VERSION();");
            ParsedStatement queryContext = new ParsedStatement(context);
            executor =
                    new StatementExecutor(this.properties, this.session, queryContext);
            handle = executor.executeWithBindings(null, 0);
            if (!handle.next())
                throw new Exception("Check version failed.");
        } catch (Exception cause) {
            throw new Exception("Test connection failed, error: " +
                                        StringUtils.getErrorMessage(cause));
        } finally {
            if (handle != null)
                handle.close();
            if (executor != null)
                executor.release();
        }
    }

    @Override
    public void initSession() throws Exception {
        if (this.authenticator == null) {
            this.authenticator = this.createAuthenticator(this.properties);
            this.session = this.authenticator.openSession();
        }
    }

    @Override
    public void close() throws Exception {
        if (delegate != null)
            delegate.close();
        this.clearCache();
    }

    @Override
    public void flush() throws Exception {
    }

    @Override
    public void setAutoCommit(boolean enable) throws Exception {
        if (enable == this.getAutoCommit())
            return;

        String sql =
                QueryExecutor.buildAlterSessionStatement("autocommit", enable ? "True" : "False");
        QueryExecutor.executeSimpleQuery(sql, this.properties, this.session).close();
        this.autoCommit = enable;
    }

    @Override
    public void beginTransaction() throws Exception {
        QueryExecutor.executeSimpleQuery("begin transaction",
                                       this.properties, this.session).close();
    }

    @Override
    public void commitTransaction() throws Exception {
        QueryExecutor.executeSimpleQuery("commit", this.properties, this.session).close();
    }

    @Override
    public void rollbackTransaction() throws Exception {
        QueryExecutor.executeSimpleQuery("rollback", this.properties, this.session).close();
    }

    @Override
    public void setIsolation(int level) throws Exception {
    }

    @Override
    public void releaseExecutor(StatementHandle statementHandle) throws Exception {
        if (statementHandle instanceof StatementExecutor)
            ((StatementExecutor) statementHandle).closeResult();

    }

    @Override
    public void execute(StatementHandle statementHandle, SessionContext context) throws Exception {
        int attempt = 2;

        do {
            try {
                if (this.batchExecutor == null)
                    this.batchExecutor = new BatchExecutor(this.properties,
                                                           this.session);
                this.batchExecutor.execute(statementHandle, context);
                break;
            } catch (FunctionException exception) {
                if (ErrorFactory.findCode(exception) == null)
                    throw exception;

                if (attempt < 2 || !this.shouldRetry(exception))
                    throw exception;
            } finally {
                attempt -= 1;
            }

        } while (attempt > 0);
    }

    @Override
    public void executeWithParams(StatementHandle statementHandle, SessionContext context, BindValueList parameters) throws Exception {
        int attempt = 2;

        do {
            try {
                if (this.batchExecutor == null)
                    this.batchExecutor = new BatchExecutor(this.properties,
                                                           this.session);
                this.batchExecutor.executeWithParams(statementHandle,
                                                     context,
                                                     parameters);
                break;
            } catch (FunctionException exception) {
                if (ErrorFactory.findCode(exception) == null)
                    throw exception;
                if (attempt < 2 || !this.shouldRetry(exception))
                    throw exception;
            } finally {
                attempt -= 1;
            }
        } while (attempt > 0);
    }

    @Override
    public void clearCache() throws Exception {
        if (this.batchExecutor != null) {
            this.batchExecutor.clear();
            this.batchExecutor = null;
        }
    }

    @Override
    public int[] getUpdateCounts() throws Exception {
        int attempt = 2;
        int[] result = new int[0];

        do {
            try {
                if (this.batchExecutor != null) {
                    result = this.batchExecutor.getUpdateCounts();
                    break;
                }

                return result;
            } catch (FunctionException exception) {
                if (ErrorFactory.findCode(exception) == null)
                    throw exception;
                if (attempt < 2 || !this.shouldRetry(exception))
                    throw exception;
            } finally {
                attempt -= 1;
            }
        } while (attempt > 0);

        return result;
    }

    @Override
    public int getUpdateCount(int index) {
        if (this.batchExecutor == null)
            return 0;

        return this.batchExecutor.getUpdateCount(index);
    }

    @Override
    public Exception getErrorAt(int index) {
        if (this.batchExecutor == null)
            return null;

        return this.batchExecutor.getErrorAt(index);
    }

    @Override
    public int getErrorCount() {
        if (this.batchExecutor == null)
            return 0;

        return this.batchExecutor.getErrorCount();
    }

    @Override
    public boolean shouldRetry(Exception exception) {
        boolean retry = false;

        if (ErrorFactory.findCode(exception) != null) {
            try {
                this.session.renew();
                retry = true;
            } catch (Exception ignored) {
                /* intentionally ignored */
            }
        }

        return retry;
    }

    @Override
    public void handleError(Exception exception) {
    }

    private String buildShowDatabasesSql() throws Exception {
        return "SHOW DATABASES IN ACCOUNT";
    }

    private String buildShowSchemasSql(String catalog) throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append("SHOW SCHEMAS ");

        if (catalog != null)
            builder.append("IN ").append(QueryExecutor.escapeDoubleQuotes(catalog));

        return builder.toString();
    }

    private String buildShowObjectsSql(boolean includeSubtypes,
                                       String catalog, String schema,
                                       String tableName, String[] types,
                                       boolean[] outputs) throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append("SHOW ");

        boolean hasView = false;
        boolean hasTable = false;
        if (!includeSubtypes && types != null && types.length == 1) {
            if (StringUtils.equalsIgnoreCase(types[0], "TABLE"))
                hasTable = true;
            else if (StringUtils.equalsIgnoreCase(types[0], "VIEW"))
                hasView = true;

            outputs[0] = hasView;
            outputs[1] = hasTable;
            if (hasTable)
                builder.append("TABLES ");
            if (hasView)
                builder.append("VIEWS ");
            if (!hasTable && !hasView)
                builder.append("OBJECTS ");
        } else {
            outputs[0] = false;
            outputs[1] = false;
            builder.append("OBJECTS ");
        }

        if (catalog == null) {
            builder.append("IN ACCOUNT");
        } else if (schema == null) {
            builder.append("IN DATABASE ").append(QueryExecutor.escapeDoubleQuotes(catalog));
        } else {
            builder.append("IN SCHEMA ").append(QueryExecutor.escapeDoubleQuotes(catalog)).append(".").append(
                    QueryExecutor.escapeDoubleQuotes(schema));
        }

        return builder.toString();
    }

    private String buildTablesQuery(boolean includeSubtypes, String catalog,
                                    String schema, String name, String[] types) throws Exception {
        SelectStatement select = new SelectStatement();

        select.setFrom(InformationSchemaQueryBuilder.create(catalog, "INFORMATION_SCHEMA", "TABLES").build());

        ExpressionList list = new ExpressionList();
        list.add(new ColumnReference(null, "TABLE_CATALOG"));
        list.add(new ColumnReference(null, "TABLE_SCHEMA"));
        list.add(new ColumnReference(null, "TABLE_NAME"));
        list.add(new ColumnReference(null, "TABLE_TYPE"));
        list.add(new ColumnReference(null, "COMMENT"));
        select.setSelectList(list);

        List<Condition> conditions = new ArrayList<>();
        if (catalog != null)
            conditions.add(Condition.comparison("TABLE_CATALOG",
                                                Operator.EQUAL, catalog));
        if (schema != null)
            conditions.add(Condition.comparison("TABLE_SCHEMA",
                                                Operator.EQUAL, schema));
        if (name != null)
            conditions.add(Condition.comparison("TABLE_NAME",
                                                Operator.EQUAL, name));

        List<Condition> subconds = new ArrayList<>();
        if (types != null) {
            if (!includeSubtypes) {
                List<String> array = new ArrayList<>();
                for (int i = 0; i < types.length; ++i) {
                    if (StringUtils.equalsIgnoreCase(types[i], "TABLE") ||
                            StringUtils.equalsIgnoreCase(types[i],
                                                         "BASE TABLE")) {
                        for (int j = 0; j < UtilFlags.tableTypes.length;
                             ++j)
                            array.add(UtilFlags.tableTypes[j]);
                    } else if (StringUtils.equalsIgnoreCase(types[i], "VIEW")) {
                        for (int j = 0; j < UtilFlags.viewTypes.length;
                             ++j)
                            array.add(UtilFlags.viewTypes[j]);
                    }
                }
                types = array.toArray(new String[array.size()]);
            }

            for (int i = 0; i < types.length; ++i) {
                subconds.add(Condition.comparison("TABLE_TYPE",
                                                  Operator.EQUAL, types[i]));
            }
        }

        if (subconds.size() > 0)
            conditions.add(Condition.logical(subconds, LogicalOperator.Or));

        Condition condition =
                Condition.logical(conditions, LogicalOperator.And);
        select.setWhere(condition);

        SqlFormatter formatter = new SqlFormatter();
        String sql = formatter.format(select);
        return sql;
    }

    private String buildShowKeysSql(String catalog, String schema,
                                    String table, String prefix,
                                    boolean ignoreCase) throws Exception {
        if (ignoreCase) {
            catalog =
                    StringUtils.isNullOrEmpty(catalog) ? catalog : catalog.toUpperCase();
            schema =
                    StringUtils.isNullOrEmpty(schema) ? schema : schema.toUpperCase();
            table =
                    StringUtils.isNullOrEmpty(table) ? table : table.toUpperCase();
        }

        StringBuilder builder = new StringBuilder();
        builder.append("SHOW ").append(prefix).append(" KEYS ").append("IN ");

        if (catalog != null) {
            if (schema != null) {
                if (table != null) {
                    builder.append("TABLE ").append(QueryExecutor.escapeDoubleQuotes(catalog)).append(".").append(
                            QueryExecutor.escapeDoubleQuotes(schema)).append(".").append(
                            QueryExecutor.escapeDoubleQuotes(table));
                } else {
                    builder.append("SCHEMA ").append(QueryExecutor.escapeDoubleQuotes(catalog)).append(".").append(
                            QueryExecutor.escapeDoubleQuotes(schema));
                }
            } else {
                builder.append("DATABASE ").append(QueryExecutor.escapeDoubleQuotes(catalog));
            }
        } else {
            builder.append("ACCOUNT");
        }

        return builder.toString();
    }

    private String buildShowColumnsSql(String catalog, String schema,
                                       String table,
                                       boolean ignoreCase) throws Exception {
        if (ignoreCase) {
            catalog =
                    StringUtils.isNullOrEmpty(catalog) ? catalog : catalog.toUpperCase();
            schema =
                    StringUtils.isNullOrEmpty(schema) ? schema : schema.toUpperCase();
            table =
                    StringUtils.isNullOrEmpty(table) ? table : table.toUpperCase();
        }

        StringBuilder builder = new StringBuilder();
        builder.append("SHOW COLUMNS ");

        if (catalog == null) {
            builder.append("IN ACCOUNT");
        } else if (schema == null) {
            builder.append("IN DATABASE ").append(QueryExecutor.escapeDoubleQuotes(catalog));
        } else {
            if (table == null) {
                builder.append("IN SCHEMA ").append(
                        QueryExecutor.escapeDoubleQuotes(catalog)).append(".").append(
                        QueryExecutor.escapeDoubleQuotes(schema));
            } else {
                builder.append("IN TABLE ").append(
                        QueryExecutor.escapeDoubleQuotes(catalog)).append(".").append(
                        QueryExecutor.escapeDoubleQuotes(schema)).append(".").append(
                        QueryExecutor.escapeDoubleQuotes(table));
            }
        }

        return builder.toString();
    }

    private String buildShowProceduresSql(String catalog, String schema,
                                          String name,
                                          boolean builtin) throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append("SHOW ");

        if (builtin)
            builder.append("PROCEDURES ");
        else
            builder.append("USER PROCEDURES ");

        if (catalog == null) {
            builder.append("IN ACCOUNT");
        } else if (schema == null) {
            builder.append("IN DATABASE ").append(QueryExecutor.escapeDoubleQuotes(catalog));
        } else {
            builder.append("IN SCHEMA ").append(QueryExecutor.escapeDoubleQuotes(catalog)).append(".").append(
                    QueryExecutor.escapeDoubleQuotes(schema));
        }

        return builder.toString();
    }

    private String buildDescProcedureSql(String catalog, String schema,
                                         String procedure,
                                         String arguments) throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append("DESC PROCEDURE ");

        if (catalog == null) {
            if (schema != null)
                builder.append(QueryExecutor.escapeDoubleQuotes(schema)).append(".");
        } else {
            if (schema != null) {
                builder.append(QueryExecutor.escapeDoubleQuotes(catalog)).append(
                        ".").append(QueryExecutor.escapeDoubleQuotes(schema)).append(
                        ".");
            }
        }

        builder.append(QueryExecutor.escapeDoubleQuotes(procedure)).append("(");
        builder.append(arguments).append(")");
        return builder.toString();
    }

    private String buildShowFunctionsSql(String catalog, String schema,
                                         String name, boolean builtin,
                                         boolean escape) throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append("SHOW ");

        if (builtin)
            builder.append("FUNCTIONS ");
        else
            builder.append("USER FUNCTIONS ");

        if (!StringUtils.isNullOrEmpty(name)) {
            if (escape)
                name = StringUtils.escapeLike(name);

            builder.append("LIKE '").append(escapeStringLiteral(name)).append("' ");
        }

        if (catalog == null) {
            builder.append("IN ACCOUNT");
        } else if (schema == null) {
            builder.append("IN DATABASE ").append(QueryExecutor.escapeDoubleQuotes(catalog));
        } else {
            builder.append("IN SCHEMA ").append(QueryExecutor.escapeDoubleQuotes(catalog)).append(".").append(
                    QueryExecutor.escapeDoubleQuotes(schema));
        }

        return builder.toString();
    }

    private static String escapeStringLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private String buildDescFunctionSql(String catalog, String schema,
                                        String function,
                                        String arguments) throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append("DESC FUNCTION ");

        if (catalog == null) {
            if (schema != null)
                builder.append(QueryExecutor.escapeDoubleQuotes(schema)).append(".");
        } else {
            if (schema != null) {
                builder.append(QueryExecutor.escapeDoubleQuotes(catalog)).append(
                        ".").append(QueryExecutor.escapeDoubleQuotes(schema)).append(
                        ".");
            }
        }

        builder.append(QueryExecutor.escapeDoubleQuotes(function)).append("(");
        builder.append(arguments).append(")");
        return builder.toString();
    }

    private int toDeferrability(String deferrable) {
        if (deferrable == null ||
                StringUtils.equalsIgnoreCase(deferrable, "NOT DEFERRABLE"))
            return DatabaseMetaData.importedKeyNotDeferrable;
        if (StringUtils.equalsIgnoreCase(deferrable, "INITIALLY DEFERRED"))
            return DatabaseMetaData.importedKeyInitiallyDeferred;
        if (StringUtils.equalsIgnoreCase(deferrable, "INITIALLY IMMEDIATE"))
            return DatabaseMetaData.importedKeyInitiallyImmediate;
        return DatabaseMetaData.importedKeyNotDeferrable;
    }

    private String buildKeyLookup(String catalog, String schema,
                                  String table, String column) {
        StringBuilder builder = new StringBuilder();
        if (!StringUtils.isNullOrEmpty(catalog))
            builder.append(catalog);
        builder.append("\u0000");

        if (!StringUtils.isNullOrEmpty(schema))
            builder.append(schema);
        builder.append("\u0000");

        if (!StringUtils.isNullOrEmpty(table))
            builder.append(table);
        builder.append("\u0000");

        if (!StringUtils.isNullOrEmpty(column))
            builder.append(column);
        builder.append("\u0000");

        return builder.toString();
    }

    private StatementHandle createNativeQueryExecutor(ParsedStatement context) throws Exception {
        QueryNode node = context.getSessionContext().getQuery();
        StatementType type = context.getSessionContext().getStatementType();

        if (node != null && type == StatementType.SELECT) {

            ExpressionList list = node.getColumns();

            if (list.size() != 1)
                return null;

            if (!(list.get(0) instanceof ColumnReference))
                return null;

            InformationSchemaQueryBuilder objectName = node.getQueryBuilder();
            if (!objectName.isTableFunction())
                return null;

            if (!StringUtils.equalsIgnoreCase(objectName.getName(),
                                              "NativeQuery"))
                return null;

            if (node instanceof SelectStatement) {
                SelectStatement queryNode = (SelectStatement) node;
                if (queryNode.getWhereClause() != null ||
                        (queryNode.getGroupByList() != null &&
                                queryNode.getGroupByList().size() != 0) ||
                        (queryNode.getOrderByList() != null &&
                                queryNode.getOrderByList().size() != 0) ||
                        (queryNode.getLimitList() != null &&
                                queryNode.getLimitList().size() != 0))
                    throw ErrorFactory.create("NativeQuery",
                                                 "The query cannot be executed. When NativeQuery is used, only SELECT * FROM NativeQuery() is allowed.",
                                                 new Object[0]);
            }

            ValueNode literal =
                    (ValueNode) objectName.getArgumentList().get(0);
            String sql = literal.getText();

            SessionContext sessionContext = SessionContext.parse(sql);
            ParsedStatement queryContext = new ParsedStatement(sessionContext);
            NativeQueryStatement statement = new NativeQueryStatement(this.properties, queryContext);
            statement.setPrefetch(true);
            return statement;
        }

        return null;
    }

    private String resolveDatabase(String catalog, RequestConfig properties) {
        if (StringUtils.isNullOrEmpty(catalog)) {
            catalog = properties.getProperty("database");
            catalog = StringUtils.defaultIfEmpty(catalog, null);

            if (StringUtils.isNullOrEmpty(catalog) &&
                    this.session.hasDatabase())
                catalog = this.session.getDatabase();
        }

        return catalog;
    }

    private String resolveSchema(String schema, RequestConfig properties) {
        if (StringUtils.isNullOrEmpty(schema)) {
            schema = properties.getProperty("schema");
            schema = StringUtils.defaultIfEmpty(schema, null);

            if (StringUtils.isNullOrEmpty(schema) && this.session.hasDatabase())
                schema = this.session.getSchema();
        }

        return schema;
    }

    private SnowflakeAuthenticator createAuthenticator(RequestConfig properties) throws FunctionException {
        if (this.authenticator != null)
            return this.authenticator;

        String scheme = properties.getProperty("authscheme");
        if (StringUtils.equalsIgnoreCase(scheme, "PASSWORD"))
            return new PasswordAuthenticator(properties);
        else if (StringUtils.equalsIgnoreCase(scheme, "OKTA") ||
                StringUtils.equalsIgnoreCase(scheme, "OKTAMFA"))
            return new OktaAuthenticator(properties);
        else if (StringUtils.equalsIgnoreCase(scheme, "PRIVATEKEY"))
            return new PrivateKeyAuthenticator(properties);
        else if (StringUtils.equalsIgnoreCase(scheme, "PingFederate") ||
                StringUtils.equalsIgnoreCase(scheme, "ExternalBrowser"))
            return new ExternalBrowserAuthenticator2(properties);
        else if (AuthSchemeChecks.isFederated(scheme))
            return new FederatedAuthenticator(properties);
        else if (StringUtils.equalsIgnoreCase(scheme, "ProgrammaticAccessToken"))
            return new ProgrammaticAccessTokenAuthenticator(properties);
        else if (StringUtils.equalsIgnoreCase(scheme, "WorkloadIdentityFederation"))
            return new WorkloadIdentityAuthenticator(properties);
        throw ErrorFactory.wrap(new SnowflakeException("Auth Scheme Not Implemented: " + scheme));
    }

    /** Unquoted Snowflake names are upper-cased, so names compare without regard to case. */
    public boolean isCaseSensitive() {
        return false;
    }

    public Object getProperty(String name) throws Exception {
        return this.properties == null ? null : this.properties.getProperty(name);
    }

    /** The query engine's session, schema cache and column readers; this provider runs no engine. */
    public QuerySession getSession() {
        return null;
    }

    public SchemaCache getCache() {
        return null;
    }

    public ResultValueReader getRightColumns() {
        return null;
    }

    public ResultValueReader getLeftColumns() {
        return null;
    }

    /** The Snowflake session, once initSession() has signed in. */
    public SessionState getNativeSession() {
        return this.session;
    }
}
