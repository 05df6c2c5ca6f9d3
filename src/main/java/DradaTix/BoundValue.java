/*
 * Immutable pair of a parameter value and a flag saying whether it is resolved; both are fixed at
 * construction.
 */
package DradaTix;

/** A parameter value; resolved once bound. */
public class BoundValue {
    private final Object value;
    private final boolean resolved;

    public BoundValue(Object value, boolean resolved) {
        this.value = value;
        this.resolved = resolved;
    }

    public Object getValue() { return value; }

    public boolean isResolved() { return resolved; }
}
