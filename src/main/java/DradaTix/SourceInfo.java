package DradaTix;

/** The source position an expression node was parsed from. */
public interface SourceInfo extends FunctionElement {
}
