package DradaTix;

/** CALL procedure(arguments) */
public class CallStatement extends SqlStatement {
    private final InformationSchemaQueryBuilder procedure;
    private final ExpressionList arguments;

    /**
     * procedure must not be null, because getName reads the name from it.
     */
    public CallStatement(InformationSchemaQueryBuilder procedure, ExpressionList arguments) {
        this.procedure = procedure;
        this.arguments = arguments;
    }

    public InformationSchemaQueryBuilder getProcedure() { return procedure; }

    /** The procedure's name. */
    public String getName() { return procedure.getName(); }

    public ExpressionList getArguments() { return arguments; }
}
