package DradaTix;

/** An element of a function tree: a function node or its source. */
public interface FunctionElement {
}
