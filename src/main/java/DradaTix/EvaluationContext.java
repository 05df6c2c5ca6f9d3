package DradaTix;

/**
 * The context an engine function is evaluated in.
 */
public interface EvaluationContext {
}
