/*
 * Opens a JDBC connection, reads table column metadata and runs prepared statements, copying each
 * result set fully into memory. The constructor stores itself on the shared SessionProperties.
 * open must run before getColumns, prepareStatement or execute, since all three use the connection
 * field it sets. prepareStatement either prepares raw SQL or generates SQL from a parse tree and
 * keeps the generator's parameter names. execute then binds values by those names, or by position,
 * before reading rows into a MemoryResultSet.
 */
package DradaTix;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A JDBC connection: loads the driver class (when one is named), connects to the URL in the
 * "connectionstring" property with the other properties, runs statements and reads column metadata.
 */
public class JdbcConnectionBase implements JdbcConnection, DataSession {
    protected final SessionProperties properties;
    private final String driverClass;
    private String originalConnectionString;
    Connection connection;

    public JdbcConnectionBase(SessionProperties properties, String driverClass) {
        this.properties = properties;
        this.driverClass = driverClass;
        // Stores this object in the shared properties' connection field during construction.
        properties.connection = this;
    }

    /** Whether the driver class is one of the names. */
    static boolean is(String driverClass, String... names) {
        // Exact, case-sensitive match; with no names given the result is false.
        return Arrays.asList(names).contains(driverClass);
    }

    public void setOriginalConnectionString(String connectionString) {
        originalConnectionString = connectionString;
    }

    @Override
    public void open() throws Exception {
        // A null driver class skips explicit loading and leaves DriverManager to find an already
        // registered driver.
        if (driverClass != null)
            Class.forName(driverClass);
        Properties p = new Properties();
        // Every non-null property except the URL itself is passed to the driver, e.g. a property
        // user=x becomes the driver property user=x.
        for (String name : properties.getPropertyNames())
            if (!name.equals("connectionstring") && properties.getProperty(name) != null)
                p.setProperty(name, properties.getProperty(name));
        connection = DriverManager.getConnection(properties.getProperty("connectionstring"), p);
    }

    @Override
    public void close() throws Exception {
        if (connection != null)
            connection.close();
        // Clearing the field makes a second close call do nothing.
        connection = null;
    }

    /** The columns of the table named as given, else as the database stores the names unquoted. */
    @Override
    public ColumnMetadata[] getColumns(String catalog, String schema, String table, String column) throws Exception {
        // Asks first with the names as given, and only when that finds no columns retries with
        // folded names, e.g. orders becomes ORDERS on a database that stores unquoted names in
        // upper case.
        ColumnMetadata[] columns = columns(catalog, schema, table, column);
        return columns.length > 0 ? columns : columns(catalog, stored(schema), stored(table), column);
    }

    private ColumnMetadata[] columns(String catalog, String schema, String table, String column) throws Exception {
        List<ColumnMetadata> columns = new ArrayList<>();
        // A null column name becomes the pattern %, which matches every column of the table.
        try (ResultSet rs = connection.getMetaData().getColumns(catalog, schema, table, column == null ? "%" : column)) {
            while (rs.next()) {
                String name = rs.getString("COLUMN_NAME");
                // The label is the name here, and precision and length both come from COLUMN_SIZE.
                // Autoincrement holds only for the exact string YES. Nullable is true for any
                // NULLABLE value but 0, so a column whose nullability is unknown counts as
                // nullable.
                columns.add(new ColumnMetadata(rs.getInt("ORDINAL_POSITION"), rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"), null, name,
                        name, rs.getInt("DATA_TYPE"), rs.getInt("DECIMAL_DIGITS"), rs.getInt("COLUMN_SIZE"), rs.getInt("COLUMN_SIZE"), 0, "YES".equals(rs.getString("IS_AUTOINCREMENT")),
                        false, false, rs.getInt("NULLABLE") != 0, true, false, true, rs.getString("REMARKS"), rs.getString("COLUMN_DEF"),
                        Arrays.asList("SystemDataType", rs.getString("TYPE_NAME"))));
            }
        }
        return columns.toArray(new ColumnMetadata[0]);
    }

    /** A plain name as the database stores it unquoted: in upper or lower case where it folds names so. */
    String stored(String name) throws Exception {
        // Names that are not plain identifiers, such as my-table or a pattern containing %, come
        // back unchanged.
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*"))
            return name;
        DatabaseMetaData md = connection.getMetaData();
        // Upper-case folding is checked first; a database reporting neither keeps the name in its
        // given case.
        return md.storesUpperCaseIdentifiers() ? name.toUpperCase() : md.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
    }

    /** Writes trees in this database's SQL: its identifier quotes, ? for the parameter markers. */
    DefaultSqlGenerator generator() throws Exception {
        // Trimmed because JDBC reports a single space when identifier quoting is unsupported,
        // which leaves names with no quotes at all.
        String q = connection.getMetaData().getIdentifierQuoteString().trim();
        DefaultSqlGenerator g = new DefaultSqlGenerator();
        g.quoteNames = true;
        // With a double-quote string the name pattern becomes "%s"; the second argument is the
        // parameter marker text.
        g.quoter = new NameQuoter(q + "%s" + q, "?");
        return g;
    }

    /** A tree is written in this database's SQL, and its parameters are bound by name; text is run as written. */
    @Override
    public PreparedQuery prepareStatement(QueryRequest request) throws Exception {
        SqlStatement tree = request.getContext().getParseTree();
        // Without a parse tree the stored SQL text is prepared as it is, and the null name array
        // makes execute bind by position.
        if (tree == null)
            return new PreparedQuery(connection.prepareStatement(request.getContext().getSql()), null);
        DefaultSqlGenerator g = generator();
        // The names are taken from the generator after generate has run, and execute binds the
        // i-th name to marker i+1.
        return new PreparedQuery(connection.prepareStatement(g.generate(tree)), g.getParameters().stream().map(ValueNode::getText).toArray(String[]::new));
    }

    @Override
    public ResultSet2 execute(PreparedQuery query, BindList parameters, int mode) throws Exception {
        PreparedStatement ps = query.statement;
        String[] names = query.parameterNames;
        // Loops over the name count when names exist, else the bind list size, else zero times. A
        // name of ? takes the value at the same position; any other name is looked up in the bind
        // list. Example: names [id, ?] bind marker 1 from the value named id and marker 2 from
        // parameters.get(1).
        for (int i = 0; i < (names != null ? names.length : parameters != null ? parameters.size() : 0); i++)
            ps.setObject(i + 1, (names != null && !"?".equals(names[i]) ? ConfigReader.findBindValue(parameters, names[i]) : parameters.get(i)).getValue());
        // A statement that yields an update count or no result returns null, not an empty set.
        if (!ps.execute())
            return null;
        // The JDBC result set is closed once every row is copied, so the returned rows no longer
        // depend on it.
        try (ResultSet rs = ps.getResultSet()) {
            ResultSetMetaData md = rs.getMetaData();
            ColumnMetadata[] columns = new ColumnMetadata[md.getColumnCount()];
            // JDBC columns count from 1 and the array from 0, hence i - 1.
            for (int i = 1; i <= columns.length; i++)
                columns[i - 1] = new ColumnMetadata(i, md.getCatalogName(i), md.getSchemaName(i), md.getTableName(i), null, md.getColumnName(i), md.getColumnLabel(i),
                        md.getColumnType(i), md.getScale(i), md.getPrecision(i), md.getPrecision(i), 0, md.isAutoIncrement(i), md.isCaseSensitive(i), md.isCurrency(i),
                        md.isNullable(i) != ResultSetMetaData.columnNoNulls, md.isSearchable(i), md.isSigned(i), md.isWritable(i), null, null,
                        Arrays.asList("SystemDataType", md.getColumnTypeName(i)));
            MemoryResultSet rows = new MemoryResultSet(columns, null);
            while (rs.next()) {
                Object[] row = new Object[columns.length];
                // getObject returns each value as the driver's default Java type, with no
                // conversion here.
                for (int i = 0; i < row.length; i++)
                    row[i] = rs.getObject(i + 1);
                rows.addRow(row);
            }
            return rows;
        }
    }
}
