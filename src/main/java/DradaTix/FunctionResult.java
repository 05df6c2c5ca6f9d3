package DradaTix;

/** The result of a function, or an argument to one. */
public interface FunctionResult {
    Object getValue();
}
