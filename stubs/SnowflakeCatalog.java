/*
 * Part of the stand-in for the Snowflake service (see SnowflakeStandIn): the SHOW and DESC commands,
 * answered from the catalogs of its embedded H2 databases in the column order Snowflake documents;
 * stored procedures and functions (CREATE/DROP keep their declarations, which SHOW and DESC list; they
 * are not run); BEGIN, COMMIT, ROLLBACK and ALTER SESSION SET AUTOCOMMIT on the session's connection.
 */
package stubs;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnowflakeCatalog {
    static final String NAME = "(\"(?:[^\"]|\"\")*\"|[\\w$]+)";
    static final String SCOPE = "(?:\\s+LIKE\\s+'([^']*)')?(?:\\s+IN\\s+(?:(ACCOUNT|DATABASE|SCHEMA|TABLE|VIEW)\\b\\s*)?([^\\s]+)?)?";
    static final String[] RULES = {"CASCADE", "RESTRICT", "SET NULL", "NO ACTION", "SET DEFAULT"};
    static final String[] DEFERRABILITY = {"INITIALLY DEFERRED", "INITIALLY IMMEDIATE", "NOT DEFERRABLE"};
    final SnowflakeStandIn standIn;
    /** Procedures and functions by kind, database, schema, name and argument types. */
    final Map<String, Routine> routines = new ConcurrentHashMap<>();

    /** A procedure or function as declared. */
    static class Routine {
        String kind, db, schema, name, returns, language, body, comment;
        boolean secure;
        List<String[]> args = new ArrayList<>();

        String types() {
            StringJoiner j = new StringJoiner(", ");
            for (String[] a : args)
                j.add(a[1].replaceAll("\\(.*", "").toUpperCase());
            return j.toString();
        }
    }

    /** The catalog scope a SHOW command names: null parts mean all. */
    static class Scope {
        String db, schema, table, like;
    }

    SnowflakeCatalog(SnowflakeStandIn standIn) {
        this.standIn = standIn;
    }

    public static void install(SnowflakeStandIn s) {
        SnowflakeCatalog c = new SnowflakeCatalog(s);
        SnowflakeStandIn.DEFAULTS.putIfAbsent("AUTOCOMMIT", "true");
        Map<Pattern, SnowflakeStandIn.Command> later = new LinkedHashMap<>(s.commands);
        s.commands.clear();   // AUTOCOMMIT goes before the general ALTER SESSION
        s.addCommand("ALTER\\s+SESSION\\s+SET\\s+AUTOCOMMIT\\s*=\\s*'?(\\w+)'?", c::autocommit);
        s.commands.putAll(later);
        s.addCommand("SHOW\\s+DATABASES" + SCOPE, (x, m) -> c.databases(x, c.scope(x, m, 1, "ACCOUNT")));
        s.addCommand("SHOW\\s+SCHEMAS" + SCOPE, (x, m) -> c.schemas(x, c.scope(x, m, 1, "DATABASE")));
        s.addCommand("SHOW\\s+(TABLES|VIEWS|OBJECTS)" + SCOPE, (x, m) -> c.tables(x, m.group(1).toUpperCase(), c.scope(x, m, 2, "SCHEMA")));
        s.addCommand("SHOW\\s+COLUMNS" + SCOPE, (x, m) -> c.columns(x, c.scope(x, m, 1, "SCHEMA")));
        s.addCommand("SHOW\\s+(PRIMARY|IMPORTED|EXPORTED)\\s+KEYS" + SCOPE, (x, m) -> c.keys(x, m.group(1).toUpperCase(), c.scope(x, m, 2, "SCHEMA")));
        s.addCommand("SHOW\\s+(?:USER\\s+)?(PROCEDURES|FUNCTIONS)" + SCOPE, (x, m) -> c.routines(x, m.group(1).toUpperCase().replaceAll("S$", ""), c.scope(x, m, 2, "SCHEMA")));
        s.addCommand("CREATE\\s+(OR\\s+REPLACE\\s+)?(SECURE\\s+)?(PROCEDURE|FUNCTION)\\s+(.+)", c::create);
        s.addCommand("DROP\\s+(PROCEDURE|FUNCTION)\\s+(IF\\s+EXISTS\\s+)?([^(]+)\\(([^)]*)\\)", c::drop);
        s.addCommand("DESC(?:RIBE)?\\s+(PROCEDURE|FUNCTION)\\s+([^(]+)\\(([^)]*)\\)", c::describe);
        s.addCommand("(?:BEGIN|START)(?:\\s+(?:TRANSACTION|WORK))?(?:\\s+NAME\\s+\\S+)?", (x, m) -> c.transaction(x, "BEGIN"));
        s.addCommand("(COMMIT|ROLLBACK)(?:\\s+WORK)?", (x, m) -> c.transaction(x, m.group(1).toUpperCase()));
        // The version is a fixed string in this stub, while Snowflake returns the version the
        // account actually runs.
        s.addCommand("SELECT\\s+CURRENT_VERSION\\(\\)", (x, m) -> SnowflakeResult.text(SnowflakeResult.SELECT, new String[] {"CURRENT_VERSION()"},
                List.<Object[]>of(new Object[] {"8.0.0 (stand-in)"})));
    }

    /** Reads LIKE and IN ... from groups g, g+1, g+2; without IN the scope is the session's (down to the given level). */
    Scope scope(SnowflakeStandIn.Session s, Matcher m, int g, String level) {
        Scope sc = new Scope();
        sc.like = m.group(g) == null ? null : m.group(g).toUpperCase().replace("%", ".*").replace('_', '.');
        String kind = m.group(g + 1) == null ? null : m.group(g + 1).toUpperCase(), name = m.group(g + 2);
        if (kind == null && name == null) {
            kind = level;
            name = level.equals("ACCOUNT") ? null : level.equals("DATABASE") ? s.db : s.db + "." + s.schema;
        }
        if ("ACCOUNT".equals(kind) || name == null)
            return sc;
        List<String> parts = new ArrayList<>();
        Matcher p = Pattern.compile(NAME).matcher(name);
        while (p.find())
            parts.add(SnowflakeStandIn.ident(p.group()));
        int want = "TABLE".equals(kind) || "VIEW".equals(kind) ? 3 : "SCHEMA".equals(kind) ? 2 : kind == null ? parts.size() : 1;
        if (want == 3 && parts.size() == 1)   // names relative to the session's database and schema
            parts.add(0, s.schema);
        if (parts.size() < want)
            parts.add(0, s.db);
        sc.db = parts.get(0);
        sc.schema = parts.size() > 1 ? parts.get(1) : null;
        sc.table = parts.size() > 2 ? parts.get(2) : null;
        return sc;
    }

    List<String> databases(Scope sc) {
        List<String> dbs = new ArrayList<>(new TreeSet<>(standIn.databases));
        dbs.removeIf(d -> sc.db != null && !d.equals(sc.db));
        return dbs;
    }

    boolean like(Scope sc, String name) {
        return sc.like == null || name.toUpperCase().matches(sc.like);
    }

    static Connection open(String db) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
    }

    SnowflakeResult databases(SnowflakeStandIn.Session s, Scope sc) {
        List<Object[]> rows = new ArrayList<>();
        for (String d : databases(new Scope()))
            if (like(sc, d))
                rows.add(new Object[] {"", d, "N", d.equals(s.db) ? "Y" : "N", "", s.role, "", "", "1", "STANDARD"});
        return SnowflakeResult.text(SnowflakeResult.SHOW, new String[] {"created_on", "name", "is_default", "is_current", "origin", "owner",
                "comment", "options", "retention_time", "kind"}, rows);
    }

    SnowflakeResult schemas(SnowflakeStandIn.Session s, Scope sc) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (String d : databases(sc))
            try (Connection c = open(d); ResultSet rs = c.getMetaData().getSchemas()) {
                while (rs.next())
                    if (like(sc, rs.getString(1)))
                        rows.add(new Object[] {"", rs.getString(1), "N", d.equals(s.db) && rs.getString(1).equals(s.schema) ? "Y" : "N", d, s.role, "", "", "1"});
            }
        return SnowflakeResult.text(SnowflakeResult.SHOW, new String[] {"created_on", "name", "is_default", "is_current", "database_name",
                "owner", "comment", "options", "retention_time"}, rows);
    }

    /** The tables and views of the scope: {database, schema, name, kind, comment}. */
    List<String[]> list(Scope sc, String kinds) throws Exception {
        List<String[]> out = new ArrayList<>();
        for (String d : databases(sc))
            try (Connection c = open(d); ResultSet rs = c.getMetaData().getTables(null, sc.schema, sc.table, null)) {
                while (rs.next()) {
                    String type = rs.getString("TABLE_TYPE"), kind = type.contains("VIEW") ? "VIEW" : type.contains("TABLE") ? "TABLE" : null;
                    if (kind != null && kinds.contains(kind) && !"INFORMATION_SCHEMA".equals(rs.getString("TABLE_SCHEM")) && like(sc, rs.getString("TABLE_NAME")))
                        out.add(new String[] {d, rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"), kind, Objects.toString(rs.getString("REMARKS"), "")});
                }
            }
        return out;
    }

    SnowflakeResult tables(SnowflakeStandIn.Session s, String what, Scope sc) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (String[] t : list(sc, what.equals("OBJECTS") ? "TABLE VIEW" : what.equals("TABLES") ? "TABLE" : "VIEW"))
            if (what.equals("VIEWS"))
                rows.add(new Object[] {"", t[2], "", t[0], t[1], s.role, t[4], "", "false", "false"});
            else
                rows.add(new Object[] {"", t[2], t[0], t[1], t[3], t[4], "", "0", "0", s.role, "1"});
        String[] names = what.equals("VIEWS") ? new String[] {"created_on", "name", "reserved", "database_name", "schema_name", "owner", "comment",
                "text", "is_secure", "is_materialized"} : new String[] {"created_on", "name", "database_name", "schema_name", "kind", "comment",
                "cluster_by", "rows", "bytes", "owner", "retention_time"};
        return SnowflakeResult.text(SnowflakeResult.SHOW, names, rows);
    }

    SnowflakeResult columns(SnowflakeStandIn.Session s, Scope sc) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (String[] t : list(sc, "TABLE VIEW"))
            try (Connection c = open(t[0])) {
                SnowflakeResult shape = SnowflakeResult.of(c.createStatement().executeQuery(
                        "SELECT * FROM \"" + t[1].replace("\"", "\"\"") + "\".\"" + t[2].replace("\"", "\"\"") + "\" WHERE 1=0"));
                try (ResultSet rs = c.getMetaData().getColumns(null, t[1], t[2], null)) {
                    for (int i = 0; rs.next(); i++) {
                        SnowflakeResult.Col col = shape.cols.get(i);
                        String type = "{\"type\":\"" + col.type.toUpperCase() + "\",\"precision\":" + col.precision + ",\"scale\":" + col.scale
                                + ",\"length\":" + col.length + ",\"nullable\":" + col.nullable + "}";
                        boolean auto = "YES".equals(rs.getString("IS_AUTOINCREMENT"));
                        rows.add(new Object[] {t[2], t[1], rs.getString("COLUMN_NAME"), type, col.nullable ? "true" : "false",
                                auto ? "" : Objects.toString(rs.getString("COLUMN_DEF"), ""), "COLUMN", "", Objects.toString(rs.getString("REMARKS"), ""),
                                t[0], auto ? "IDENTITY START 1 INCREMENT 1" : ""});
                    }
                }
            }
        return SnowflakeResult.text(SnowflakeResult.SHOW, new String[] {"table_name", "schema_name", "column_name", "data_type", "null?",
                "default", "kind", "expression", "comment", "database_name", "autoincrement"}, rows);
    }

    SnowflakeResult keys(SnowflakeStandIn.Session s, String which, Scope sc) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (String[] t : list(sc, "TABLE"))
            try (Connection c = open(t[0])) {
                DatabaseMetaData md = c.getMetaData();
                try (ResultSet rs = which.equals("PRIMARY") ? md.getPrimaryKeys(null, t[1], t[2])
                        : which.equals("IMPORTED") ? md.getImportedKeys(null, t[1], t[2]) : md.getExportedKeys(null, t[1], t[2])) {
                    while (rs.next())
                        if (which.equals("PRIMARY"))
                            rows.add(new Object[] {"", t[0], t[1], t[2], rs.getString("COLUMN_NAME"), rs.getString("KEY_SEQ"), rs.getString("PK_NAME"), "false", ""});
                        else
                            rows.add(new Object[] {"", rs.getString("PKTABLE_CAT"), rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME"),
                                    rs.getString("PKCOLUMN_NAME"), rs.getString("FKTABLE_CAT"), rs.getString("FKTABLE_SCHEM"), rs.getString("FKTABLE_NAME"),
                                    rs.getString("FKCOLUMN_NAME"), rs.getString("KEY_SEQ"), RULES[rs.getInt("UPDATE_RULE")], RULES[rs.getInt("DELETE_RULE")],
                                    rs.getString("FK_NAME"), rs.getString("PK_NAME"), DEFERRABILITY[rs.getInt("DEFERRABILITY") - 5], "false", ""});
                }
            }
        String[] names = which.equals("PRIMARY") ? new String[] {"created_on", "database_name", "schema_name", "table_name", "column_name",
                "key_sequence", "constraint_name", "rely", "comment"} : new String[] {"created_on", "pk_database_name", "pk_schema_name",
                "pk_table_name", "pk_column_name", "fk_database_name", "fk_schema_name", "fk_table_name", "fk_column_name", "key_sequence",
                "update_rule", "delete_rule", "fk_name", "pk_name", "deferrability", "rely", "comment"};
        return SnowflakeResult.text(SnowflakeResult.SHOW, names, rows);
    }

    SnowflakeResult routines(SnowflakeStandIn.Session s, String kind, Scope sc) {
        List<Object[]> rows = new ArrayList<>();
        for (Routine r : new TreeMap<>(routines).values())
            if (r.kind.equals(kind) && (sc.db == null || r.db.equals(sc.db)) && (sc.schema == null || r.schema.equals(sc.schema)) && like(sc, r.name))
                rows.add(new Object[] {"", r.name, r.schema, "N", "N", "N", "" + r.args.size(), "" + r.args.size(),
                        r.name + "(" + r.types() + ") RETURN " + r.returns, r.comment == null ? "user-defined " + kind.toLowerCase() : r.comment,
                        r.db, r.returns.toUpperCase().startsWith("TABLE") ? "Y" : "N", "N", r.secure ? "Y" : "N"});
        return SnowflakeResult.text(SnowflakeResult.SHOW, new String[] {"created_on", "name", "schema_name", "is_builtin", "is_aggregate",
                "is_ansi", "min_num_arguments", "max_num_arguments", "arguments", "description", "catalog_name", "is_table_function",
                "valid_for_clustering", "is_secure"}, rows);
    }

    /** db.schema.name relative to the session: {db, schema, name}. */
    String[] qualified(SnowflakeStandIn.Session s, String name) {
        List<String> parts = new ArrayList<>();
        Matcher p = Pattern.compile(NAME).matcher(name.trim());
        while (p.find())
            parts.add(SnowflakeStandIn.ident(p.group()));
        while (parts.size() < 3)
            parts.add(0, parts.size() == 2 ? s.db : s.schema);
        return parts.toArray(new String[0]);
    }

    static String key(String kind, String[] q, String types) {
        return kind + "|" + String.join(".", q) + "(" + types.replaceAll("\\s+", "").toUpperCase() + ")";
    }

    SnowflakeResult create(SnowflakeStandIn.Session s, Matcher m) throws Exception {
        Routine r = new Routine();
        r.kind = m.group(3).toUpperCase();
        r.secure = m.group(2) != null;
        String text = m.group(4);
        int open = text.indexOf('('), depth = 0, close = open;
        for (; close < text.length(); close++)
            if (text.charAt(close) == '(')
                depth++;
            else if (text.charAt(close) == ')' && --depth == 0)
                break;
        String[] q = qualified(s, text.substring(0, open));
        r.db = q[0];
        r.schema = q[1];
        r.name = q[2];
        for (String a : text.substring(open + 1, close).split(",(?![^(]*\\))"))
            if (!a.isBlank())
                r.args.add(new String[] {SnowflakeStandIn.ident(a.trim().split("\\s+", 2)[0]), a.trim().split("\\s+", 2)[1].trim()});
        Matcher d = Pattern.compile("(?is)\\s*RETURNS\\s+(.+?)\\s*(?:(?:NOT\\s+)?NULL\\s*)?(?:LANGUAGE\\s+(\\w+))?\\s*(?:COMMENT\\s*=\\s*'([^']*)')?\\s*(?:EXECUTE\\s+AS\\s+\\w+\\s*)?AS\\s+(.*)")
                .matcher(text.substring(close + 1));
        if (!d.matches())
            throw new SnowflakeStandIn.SfException("001003", "42000", "SQL compilation error:\nsyntax error in the " + r.kind.toLowerCase() + " definition.");
        r.returns = d.group(1).replaceAll("\\s+", " ");
        r.language = d.group(2) == null ? "SQL" : d.group(2).toUpperCase();
        r.comment = d.group(3);
        // The body is only kept as text for DESC and is never run in this stub, while Snowflake
        // runs a procedure's body when it is called.
        r.body = d.group(4);
        String k = key(r.kind, q, r.types());
        if (routines.containsKey(k) && m.group(1) == null)
            throw new SnowflakeStandIn.SfException("002002", "42710", "SQL compilation error:\nObject '" + r.name + "' already exists.");
        routines.put(k, r);
        return SnowflakeResult.status(SnowflakeResult.DDL, r.kind.charAt(0) + r.kind.substring(1).toLowerCase() + " " + r.name + " successfully created.");
    }

    SnowflakeResult drop(SnowflakeStandIn.Session s, Matcher m) throws Exception {
        String kind = m.group(1).toUpperCase();
        if (routines.remove(key(kind, qualified(s, m.group(3)), m.group(4))) == null && m.group(2) == null)
            throw new SnowflakeStandIn.SfException("002003", "02000", "SQL compilation error:\n" + kind + " '" + m.group(3).trim() + "' does not exist or not authorized.");
        return SnowflakeResult.status(SnowflakeResult.DDL, m.group(3).trim() + " successfully dropped.");
    }

    SnowflakeResult describe(SnowflakeStandIn.Session s, Matcher m) throws Exception {
        String kind = m.group(1).toUpperCase();
        Routine r = routines.get(key(kind, qualified(s, m.group(2)), m.group(3)));
        if (r == null)
            throw new SnowflakeStandIn.SfException("002003", "02000", "SQL compilation error:\n" + kind + " '" + m.group(2).trim() + "' does not exist or not authorized.");
        StringJoiner sig = new StringJoiner(", ", "(", ")");
        for (String[] a : r.args)
            sig.add(a[0] + " " + a[1].toUpperCase());
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] {"signature", sig.toString()});
        rows.add(new Object[] {"returns", r.returns.toUpperCase()});
        rows.add(new Object[] {"language", r.language});
        rows.add(new Object[] {"body", r.body});
        return SnowflakeResult.text(SnowflakeResult.SHOW, new String[] {"property", "value"}, rows);
    }

    SnowflakeResult autocommit(SnowflakeStandIn.Session s, Matcher m) throws Exception {
        boolean on = m.group(1).equalsIgnoreCase("TRUE");
        s.set("AUTOCOMMIT", on ? "true" : "false");
        if (on && !s.conn.getAutoCommit())
            s.conn.commit();
        s.conn.setAutoCommit(on);
        return SnowflakeResult.status(SnowflakeResult.ALTER_SESSION, "Statement executed successfully.");
    }

    /** BEGIN opens a transaction; COMMIT and ROLLBACK end it, back to the session's AUTOCOMMIT. */
    SnowflakeResult transaction(SnowflakeStandIn.Session s, String what) throws Exception {
        if (what.equals("BEGIN"))
            s.conn.setAutoCommit(false);
        else {
            if (!s.conn.getAutoCommit()) {
                if (what.equals("COMMIT"))
                    s.conn.commit();
                else
                    s.conn.rollback();
            }
            s.conn.setAutoCommit(!"false".equalsIgnoreCase(s.params.get("AUTOCOMMIT")));
        }
        return SnowflakeResult.status(SnowflakeResult.TCL, "Statement executed successfully.");
    }
}
