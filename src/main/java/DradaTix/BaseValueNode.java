package DradaTix;

/** A node holding a value, with the raw value it was read from. */
public abstract class BaseValueNode {
    private Object baseValue;

    protected BaseValueNode(Object baseValue) { this.baseValue = baseValue; }

    /** Puts the node in its empty state. */
    protected void init() { reset(); }

    protected abstract void reset();

    protected abstract BaseValueNode copy();

    public Object getBaseValue() { return baseValue; }

    public void setBaseValue(Object baseValue) { this.baseValue = baseValue; }
}
