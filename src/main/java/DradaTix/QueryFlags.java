package DradaTix;

/** The run flags of a statement execution (as ADO.NET's CommandBehavior numbers them). */
final class QueryFlags {
    private QueryFlags() {
    }

    /** SchemaOnly (2): describe the statement without running it. */
    static boolean isSchemaOnly(int flags) {
        // Only bit 2 is tested; flags 6 gives true, and 4 gives false.
        return (flags & 2) != 0;
    }
}
