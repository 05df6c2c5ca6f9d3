package DradaTix;

/** A task run by name with the values of its context. */
public interface Plugin {
    String getName();

    void execute(PluginContext context) throws FunctionException;
}
