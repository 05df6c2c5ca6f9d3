package DradaTix;

/** A column type as tagged in the wire protocol. */
public class TypeDescriptor {
    protected int tag;

    public int getTag() { return tag; }
}
