package DradaTix;

final class TableFunctions {
    private TableFunctions() {
    }

    /** Table functions whose output columns must be declared in a WITH clause. */
    static boolean requiresWithClause(String name) {
        return StringUtils.equalsIgnoreCase(name, "OPENJSON") || StringUtils.equalsIgnoreCase(name, "OPENXML");
    }
}
