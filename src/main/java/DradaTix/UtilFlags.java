package DradaTix;

/** Facts about Snowflake object types. */
final class UtilFlags {
    private UtilFlags() {
    }

    /** Rows of tables can be inserted, updated and deleted; those of views can't. */
    static boolean isUpdatable(String tableType) {
        return !StringUtils.containsIgnoreCase(tableType, "VIEW");
    }
}
