package DradaTix;

/** A bare word, such as a date part name. */
public class IdentifierNode extends ValueNode {
    public IdentifierNode(String name) {
        super(ValueType.IDENTIFIER, name);
    }
}
