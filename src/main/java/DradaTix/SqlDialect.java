package DradaTix;

/** The SQL dialect of a data source: type names and the names it knows. */
public class SqlDialect {
    /** The dialect of MySQL accounts. */
    public static final SqlDialect MySQL = new SqlDialect();

    /** The dialect's name for a java.sql.Types code. */
    public String typeName(int sqlType) {
        return SqlTypes.nameOf(sqlType);
    }

    /** The dialect's own spelling of a name, or null when it has none. */
    public String find(RawName name) throws Exception {
        return null;
    }
}
