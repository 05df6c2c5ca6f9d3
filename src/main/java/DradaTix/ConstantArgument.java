package DradaTix;

/** An argument with a fixed value, standing in for a missing one. */
public class ConstantArgument extends ArgumentCursor {
    public ConstantArgument(Object value) { super(value); }
}
