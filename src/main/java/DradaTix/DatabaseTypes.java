package DradaTix;

/** The kinds of database the dialects write for. */
public final class DatabaseTypes {
    public static final DatabaseType SNOWFLAKE = new DatabaseType("Snowflake");

    private DatabaseTypes() {
    }
}
