package DradaTix;

import java.util.Map;
import java.util.TreeMap;

/** A command the engine runs for a statement on a connection, with the statement's parameters and options. */
abstract class QueryCommand {
    protected QueryConnection connection;
    protected QueryStatement statement;
    protected Object[] parameters;
    /** Whether the command's rows are loaded into memory before they are read. */
    protected boolean loadIntoMemory;
    private final Map<Integer, String> options = new TreeMap<>();

    void bind(QueryConnection connection, QueryStatement statement, Object[] parameters, boolean loadIntoMemory) {
        this.connection = connection;
        this.statement = statement;
        this.parameters = parameters;
        this.loadIntoMemory = loadIntoMemory;
    }

    public void initialize() throws Exception {
    }

    /** Turns on an option (a bit flag) by its name. */
    protected void addOption(int flag, String name) {
        options.put(flag, name);
    }

    public abstract ResultSet2 execute() throws Exception;
}
