package DradaTix;

/** Names of the tables the driver makes up: the one-row #dummy table and the Table#TEMP tables of batch writes. */
final class TableNames {
    private TableNames() {
    }

    static boolean isDummyName(String name) {
        return "#dummy".equalsIgnoreCase(name);
    }

    static boolean isTemporary(String name) {
        return name != null && name.toUpperCase().endsWith("#TEMP");
    }

    /** Tables that exist only in the driver, so the service knows no keys of them. */
    static boolean isIgnored(String name) {
        return isDummyName(name) || isTemporary(name);
    }
}
