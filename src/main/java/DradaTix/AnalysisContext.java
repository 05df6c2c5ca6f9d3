/*
 * A context type for analysis; it holds no state.
 */
package DradaTix;

public class AnalysisContext {
}
