/*
 * Abstract contract for command handlers: build an execution plan from a context, bind named
 * parameter values, reset, and visit command nodes.
 */
package DradaTix;

abstract class AbstractCommandHandler {
    public abstract ExecutionPlan createPlan(CommandContext context) throws Exception;

    public abstract void bindParameter(String name, ParameterValue value);

    public abstract void reset() throws Exception;

    public abstract void visit(CommandNode node);
}
