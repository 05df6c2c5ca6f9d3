package DradaTix;

/** SHOW objects; the object type says which (4 columns, 33 tables). */
public class ShowStatement extends SqlStatement {
    private final int objectType;

    public ShowStatement(int objectType) { this.objectType = objectType; }

    public int getObjectType() { return objectType; }
}
