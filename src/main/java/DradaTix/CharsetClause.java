package DradaTix;

/** A CHARACTER SET clause. */
public class CharsetClause {
    private final String name;

    public CharsetClause(String name) { this.name = name; }

    public String getName() { return name; }
}
