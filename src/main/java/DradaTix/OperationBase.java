package DradaTix;

/** Base of the operations: keeps the name (or owner) it was made for. */
abstract class OperationBase {
    protected final Object name;

    protected OperationBase(Object name) {
        this.name = name;
    }
}
