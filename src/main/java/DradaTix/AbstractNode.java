package DradaTix;

/** A command the service runs as written (PUT, GET, ...), not a SQL statement the engine renders. */
public abstract class AbstractNode extends SqlStatement {
    protected AbstractNode(SessionContext context) {
    }

    /** The command's text. */
    public abstract String describe();
}
