/*
 * Base of the window functions: the constructor wraps each argument of the FunctionNode in a
 * WindowParam, in argument order. validateParams rejects a call with no arguments and describes
 * the output as an INTEGER column of width 10, named after the window. Subclasses supply
 * createState and nextWindow, which build and advance the list of windows a value falls into.
 */
package DradaTix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/** A window function: its parameters and the window each value falls in. */
public abstract class AbstractWindow {
    private final FunctionNode function;
    private final String name;
    protected final WindowContext context;
    private final List<WindowParam> params = new ArrayList<>();

    protected AbstractWindow(FunctionNode function, String name, WindowContext context) {
        this.function = function;
        this.name = name;
        this.context = context;
        for (Expression arg : function.getArguments())
            params.add(new WindowParam(arg));
    }

    public String getName() { return name; }

    public List<WindowParam> getParams() { return params; }

    /** Checks the parameters; gives the column the function fills: the window number. */
    protected ColumnMetadata validateParams(ValidationContext vc) throws Exception {
        // With no arguments the call fails with the message naming the function, before any column
        // is described.
        if (params.isEmpty())
            throw ErrorFactory.create(new MessageBuilder(393217, "Wrong parameters in function " + function.getName()));
        return new ColumnMetadata(name, Types.INTEGER, 10);
    }

    protected abstract Window nextWindow(List<Window> windows, Object value) throws Exception;

    protected abstract Window createState(List<Window> windows) throws Exception;
}
