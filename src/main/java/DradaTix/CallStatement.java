package DradaTix;

/** CALL procedure(arguments) */
public class CallStatement extends SqlStatement {
    private final InformationSchemaQueryBuilder procedure;
    private final ExpressionList arguments;

    public CallStatement(InformationSchemaQueryBuilder procedure, ExpressionList arguments) {
        this.procedure = procedure;
        this.arguments = arguments;
    }

    public InformationSchemaQueryBuilder getProcedure() { return procedure; }

    public ExpressionList getArguments() { return arguments; }
}
