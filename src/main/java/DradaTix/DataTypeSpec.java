package DradaTix;

/** A data type as written: its name and its parenthesized parameters. */
public class DataTypeSpec {
    private final String name;
    private final String[] parameters;

    public DataTypeSpec(String name, String[] parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() { return name; }

    public String[] getParameters() { return parameters; }
}
