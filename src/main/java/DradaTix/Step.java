package DradaTix;

/**
 * A step at a row; subclasses copy themselves.
 */
abstract class Step {
    protected final int row;

    protected Step(int row) {
        this.row = row;
    }

    protected Step(Step copy) throws Exception {
        this.row = copy.row;
    }

    protected abstract Step copy() throws Exception;
}
