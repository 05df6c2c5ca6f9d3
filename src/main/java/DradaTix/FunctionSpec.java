package DradaTix;

/** The description of a function a call refers to. */
public class FunctionSpec {
}
