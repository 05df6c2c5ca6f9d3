/*
 * Base of aggregates: setValue feeds values, getValue gives the result, reset starts over, and
 * copy makes a new instance.
 */
package DradaTix;

/** An aggregate: accumulates values into one. */
public abstract class AggregateFunction {
    protected final String name;

    protected AggregateFunction(String name) { this.name = name; }

    protected abstract AggregateFunction copy();

    protected abstract void reset();

    public abstract boolean isEmpty();

    public abstract void setValue(Object value);

    public abstract Object getValue();
}
