package DradaTix;

/** A kind of database the SQL is written for. */
public class DatabaseType {
    private final String name;

    DatabaseType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
