package DradaTix;

/** Facts about Snowflake object types. */
final class UtilFlags {
    private UtilFlags() {
    }

    /** The TABLE_TYPE values of INFORMATION_SCHEMA.TABLES that are tables, and those that are views. */
    static final String[] tableTypes = {"BASE TABLE", "TEMPORARY TABLE", "EXTERNAL TABLE"}, viewTypes = {"VIEW", "MATERIALIZED VIEW"};

    /** A SHOW command's object kind as a table type: VIEW or TABLE. */
    static String normalizeTableType(String kind) {
        return StringUtils.containsIgnoreCase(kind, "VIEW") ? "VIEW" : "TABLE";
    }

    /** Rows of tables can be inserted, updated and deleted; those of views can't. */
    static boolean isUpdatable(String tableType) {
        return !StringUtils.containsIgnoreCase(tableType, "VIEW");
    }
}
