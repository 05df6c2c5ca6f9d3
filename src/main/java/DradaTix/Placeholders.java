package DradaTix;

final class Placeholders {
    /** Calls the table function given as its argument. */
    static final String FUNCTION_NAME = "TABLEFUNCTION";

    private Placeholders() {
    }
}
