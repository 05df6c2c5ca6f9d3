/*
 * Immutable flag that tells a comparison whether operand types are ignored.
 */
package DradaTix;

/** How operands are compared. */
public class CompareContext {
    private final boolean ignoreTypes;

    public CompareContext(boolean ignoreTypes) { this.ignoreTypes = ignoreTypes; }

    public boolean ignoresTypes() { return ignoreTypes; }
}
