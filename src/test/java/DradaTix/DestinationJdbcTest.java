package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DestinationJdbcTest {
    /**
     * These tests expect a local PostgreSQL with database "test" and user "postgres", and a local
     * MariaDB on port 3306 with user "root".
     */
    static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";

    /**
     * Arguments are key, value pairs. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    static Hashtable<String, String> props(String... kv) {
        Hashtable<String, String> h = new Hashtable<>();
        for (int i = 0; i < kv.length; i += 2)
            h.put(kv[i], kv[i + 1]);
        return h;
    }

    /**
     * Reads every column of every row as Types.OTHER. A statement that returns no result set
     * yields an empty list.
     */
    static List<List<Object>> query(DatabaseConnection c, String sql) throws Exception {
        ResultSet2 rs = c.execute(c.prepareStatement(new QueryRequest(SessionContext.parse(sql), 1)), null, 0);
        List<List<Object>> rows = new ArrayList<>();
        while (rs != null && rs.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().length; i++)
                row.add(rs.getValue(i, Types.OTHER));
            rows.add(row);
        }
        return rows;
    }

    static DatabaseConnection postgres(JdbcConnectionFactory f) throws Exception {
        return f.getConnection("org.postgresql.Driver", props("connectionstring", PG, "user", "postgres"));
    }

    @Test
    void pooledConnectionsToPostgresMariaDbAndSqlite(@TempDir Path dir) throws Exception {
        JdbcConnectionFactory f = new JdbcConnectionFactory(null);
        JdbcConnection pg = f.getConnection("org.postgresql.Driver", props("connectionstring", PG, "user", "postgres"));
        // The same properties given in a different order return the same pooled connection.
        assertSame(pg, f.getConnection("org.postgresql.Driver", props("user", "postgres", "connectionstring", PG)));
        assertEquals(2, ((Number) query(pg, "SELECT 1 + 1").get(0).get(0)).intValue());
        // A "User" key that differs only in case still logs in as postgres.
        assertEquals("postgres", query(f.getConnection("org.postgresql.Driver", props("connectionstring", PG, "User", "postgres")), "SELECT current_user").get(0).get(0));
        query(pg, "DROP TABLE IF EXISTS \"D1 Odd\"");
        // "Mixed" and mixed are two distinct columns, so the quoted and unquoted names must not be
        // merged.
        query(pg, "CREATE TABLE \"D1 Odd\" (\"Mixed\" int, mixed int)");
        query(pg, "INSERT INTO \"D1 Odd\" VALUES (1, 100), (2, 200)");
        assertEquals("[[1], [2]]", query(pg, "SELECT \"Mixed\" AS \"My Alias\" FROM \"D1 Odd\" ORDER BY \"Mixed\"").toString());
        // Unquoted Mixed.Mixed folds to the lower-case column, so the values come from mixed (100,
        // 200), not from "Mixed".
        assertEquals("[[100], [200]]", query(pg, "SELECT \"Mixed\".Mixed FROM \"D1 Odd\" AS \"Mixed\" ORDER BY mixed").toString());
        BindList one = new BindList();
        one.add(new BindValue("p", Types.INTEGER, 1));
        // Bracketed names are rewritten for PostgreSQL, and the bound 1 deletes only the row where
        // "Mixed" = 1.
        pg.execute(pg.prepareStatement(new QueryRequest(SessionContext.parse("DELETE FROM [D1 Odd] WHERE \"Mixed\" = ?"), 1)), one, 0);
        assertEquals("[[200]]", query(pg, "SELECT [mixed] FROM \"D1 Odd\"").toString());
        query(pg, "DROP TABLE \"D1 Odd\"");
        JdbcConnection maria = f.getConnection("org.mariadb.jdbc.Driver", props("connectionstring", "jdbc:mariadb://127.0.0.1:3306/test", "user", "root"));
        assertInstanceOf(MariaDbConnection.class, maria);
        assertEquals("test", query(maria, "SELECT DATABASE()").get(0).get(0));
        Hashtable<String, String> lite = props("connectionstring", "pooling://org.sqlite.JDBC/jdbc:sqlite:" + dir.resolve("a.db"));
        JdbcConnection sqlite = f.getConnection("ignored", lite);
        assertInstanceOf(SqliteConnection.class, sqlite);
        assertSame(sqlite, f.getConnection("ignored", lite));
        assertEquals(3, ((Number) query(sqlite, "SELECT 3").get(0).get(0)).intValue());
        // closeAll clears each pooled connection's JDBC connection and empties the pool, so the
        // next request builds a new object.
        f.closeAll();
        assertNull(((JdbcConnectionBase) pg).connection);
        assertNotSame(pg, postgres(f));
        f.closeAll();
    }

    @Test
    void driverChoiceAndOpenErrors(@TempDir Path dir) throws Exception {
        JdbcConnectionFactory f = new JdbcConnectionFactory(null);
        Hashtable<String, String> p = props("connectionstring", "jdbc:sqlite:" + dir.resolve("b.db"));
        // The connection class is chosen by driver name. The Oracle choice also writes
        // storesuppercaseidentifiers into the caller's table, and an unknown driver gets
        // DefaultJdbcConnection.
        assertInstanceOf(OracleConnection.class, f.createConnectionImpl("oracle.jdbc.OracleDriver", p));
        assertEquals("true", p.get("storesuppercaseidentifiers"));
        assertInstanceOf(AvroDriverSupport.class, f.createConnectionImpl("cdata.jdbc.avro.AvroDriver", p));
        assertInstanceOf(CDataConnection.class, f.createConnectionImpl("cdata.jdbc.excel.ExcelDriver", p));
        assertInstanceOf(DefaultJdbcConnection.class, f.createConnectionImpl("org.example.Driver", p));
        // An Oracle driver missing from the classpath throws ClassNotFoundException, and a URL no
        // driver accepts throws SQLException.
        assertThrows(ClassNotFoundException.class, () -> f.getConnection("oracle.jdbc.OracleDriver", props("connectionstring", "jdbc:oracle:thin:@h:1521/x")));
        assertThrows(java.sql.SQLException.class, () -> f.getConnection("org.example.Driver", props("connectionstring", "jdbc:nosuch:x")));
        assertTrue(((DriverBase) f.createConnectionImpl("cdata.jdbc.avro.AvroDriver", p)).getConnectionProperties().restricted);
    }

    @Test
    void tableHelperOnPostgres() throws Exception {
        JdbcConnectionFactory f = new JdbcConnectionFactory(null);
        DatabaseConnection c = postgres(f);
        query(c, "DROP SCHEMA IF EXISTS dest15 CASCADE");
        query(c, "CREATE SCHEMA dest15");
        query(c, "CREATE TABLE dest15.\"Use3_Mixed\" (id int)");
        // The lookup keeps the table name's case, so "Use3_Mixed" is found.
        assertTrue(TableHelper.tableExists(c, InformationSchemaQueryBuilder.create(null, "dest15", "Use3_Mixed").build()));
        query(c, "CREATE TABLE dest15.src (id int, name varchar(10))");
        query(c, "INSERT INTO dest15.src VALUES (1, 'a'), (2, 'b')");
        InformationSchemaQueryBuilder src = InformationSchemaQueryBuilder.create(null, "dest15", "src").build();
        InformationSchemaQueryBuilder copy = InformationSchemaQueryBuilder.create(null, "dest15", "copy").build();
        assertFalse(TableHelper.tableExists(c, copy));
        // createTableAs copies the rows as well as the shape, which the count of 2 confirms.
        TableHelper.createTableAs(c, copy, src);
        assertTrue(TableHelper.tableExists(c, copy));
        assertEquals(2L, ((Number) query(c, "SELECT count(*) FROM dest15.copy").get(0).get(0)).longValue());
        // toColumnInfo gives the type upper-cased and the size as the string "10".
        ColumnDefinition name = TableHelper.toColumnInfo(c.getColumns(null, "dest15", "copy", "name")[0]);
        assertEquals("VARCHAR", name.type);
        assertEquals("10", name.size);
        TableHelper.dropTable(c, copy, true);
        assertFalse(TableHelper.tableExists(c, copy));
        // Dropping a missing table does not throw when the flag is true, and throws when it is
        // false.
        TableHelper.dropTable(c, copy, true);
        assertThrows(Exception.class, () -> TableHelper.dropTable(c, copy, false));
        query(c, "DROP SCHEMA dest15 CASCADE");
        f.closeAll();
    }

    @Test
    void bulkInsertFromCursorIntoPostgres() throws Exception {
        JdbcConnectionFactory f = new JdbcConnectionFactory(null);
        JdbcConnectionBase c = (JdbcConnectionBase) postgres(f);
        query(c, "DROP TABLE IF EXISTS dest15_bulk");
        query(c, "CREATE TABLE dest15_bulk (id int, name varchar(20))");
        MemoryResultSet cursor = new MemoryResultSet(new ColumnMetadata[] { new ColumnMetadata("id", Types.INTEGER, 10),
                new ColumnMetadata("skip", Types.VARCHAR, 10), new ColumnMetadata("name", Types.VARCHAR, 20) }, null);
        for (int i = 1; i <= 5; i++)
            cursor.addRow(new Object[] { i, "x", "n" + i });
        ColumnMetadata[] columns = c.getColumns(null, "public", "dest15_bulk", null);
        Options o = new Options();
        o.windowSize = 2;
        // The map is indexed by cursor column and holds the target column index, with -1 skipping.
        // Cursor column 1 ("skip") is left out, so the SQL lists only id and name. Five rows with
        // a window of 2 are still all counted.
        UpdateResult r = new BulkInsertStatement(new StatementFactory(c), null, 0).insert(cursor, new InformationSchemaQueryBuilder("dest15_bulk"), columns, new Integer[] { 0, -1, 1 }, o);
        assertEquals(5, r.rowCount);
        assertEquals("INSERT INTO dest15_bulk (id, name) VALUES (?, ?)",
                new BulkInsertStatement(new StatementFactory(c), null, 0).buildInsertSql(new InformationSchemaQueryBuilder("dest15_bulk"), columns, new Integer[] { 0, -1, 1 }, o));
        assertEquals("[[1, n1], [5, n5]]", query(c, "SELECT id, name FROM dest15_bulk WHERE id IN (1, 5) ORDER BY id").toString());
        // Autocommit is on again after the bulk insert.
        assertTrue(c.connection.getAutoCommit());
        MemoryResultSet bad = new MemoryResultSet(new ColumnMetadata[] { new ColumnMetadata("id", Types.VARCHAR, 10) }, null);
        MemoryResultSet text = new MemoryResultSet(bad.getMetaData(), null);
        text.addRow(new Object[] { "400" });
        // The text "400" is converted for the int column.
        assertEquals(1, new BulkInsertStatement(new StatementFactory(c), null, 0).insert(text, new InformationSchemaQueryBuilder("dest15_bulk"), columns, new Integer[] { 0 }, new Options()).rowCount);
        bad.addRow(new Object[] { "7" });
        bad.addRow(new Object[] { "not a number" });
        assertThrows(Exception.class, () -> new BulkInsertStatement(new StatementFactory(c), null, 0).insert(bad, new InformationSchemaQueryBuilder("dest15_bulk"), columns, new Integer[] { 0 }, new Options()));
        // 5 + 1 = 6 rows remain. The "7" sent alongside the failing row was not kept.
        assertEquals(6L, ((Number) query(c, "SELECT count(*) FROM dest15_bulk").get(0).get(0)).longValue());
        query(c, "DROP TABLE dest15_bulk");
        f.closeAll();
    }

    @Test
    void cacheCleanerOnSqlitePostgresAndDerby(@TempDir Path dir) throws Exception {
        JdbcConnectionFactory f = new JdbcConnectionFactory(null);
        // The same cleaner steps run on a SQLite file, PostgreSQL and in-memory Derby.
        for (DatabaseConnection db : new DatabaseConnection[] { f.getConnection("org.sqlite.JDBC", props("connectionstring", "jdbc:sqlite:" + dir.resolve("cache.db"))),
                postgres(f), f.getConnection("org.apache.derby.jdbc.EmbeddedDriver", props("connectionstring", "jdbc:derby:memory:cache18;create=true")) }) {
            JdbcConnectionBase c = (JdbcConnectionBase) db;
            PluginContext ctx = new PluginContext();
            ctx.put("connection", c.properties);
            // Running before any cache table exists must not fail.
            new CacheCleaner().execute(ctx);
            for (String t : new String[] { "sys_tables", "sys_sps", "sys_spparams" })
                query(c, "CREATE TABLE \"" + t + "\" (x int)");
            query(c, "CREATE TABLE \"sys_tablecolumns\" (\"TableName\" varchar(9), \"ColumnName\" varchar(9))");
            query(c, "INSERT INTO \"sys_tablecolumns\" VALUES ('t1', 'a'), ('t1', 'b'), ('t2', 'c')");
            // TABLECOLUMNS with a Name deletes only that table's rows, so the t1 rows go and t2
            // stays.
            ctx.put("CacheType", "TABLECOLUMNS");
            ctx.put("Name", "t1");
            new CacheCleaner().execute(ctx);
            assertEquals("[[t2]]", query(c, "SELECT [TableName] FROM [sys_tablecolumns]").toString());
            // TABLES drops only sys_tables, which is why sys_sps still reports its one column.
            ctx.put("CacheType", "TABLES");
            new CacheCleaner().execute(ctx);
            assertEquals(0, c.getColumns(null, null, "sys_tables", null).length);
            assertEquals(1, c.getColumns(null, null, "sys_sps", null).length);
            // With no CacheType, every remaining cache table is dropped. A further run with
            // nothing left must not fail.
            ctx.remove("CacheType");
            new CacheCleaner().execute(ctx);
            for (String t : new String[] { "sys_sps", "sys_spparams", "sys_tablecolumns" })
                assertEquals(0, c.getColumns(null, null, t, null).length);
            new CacheCleaner().execute(ctx);
        }
        f.closeAll();
    }
}
