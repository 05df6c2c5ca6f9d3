/*
 * Step that also carries an active flag and a Handle; copy() goes through the private constructor,
 * which carries both over, the Handle by reference.
 */
package DradaTix;

class RetainableStep extends Step implements Retainable {

    private boolean active;
    private Handle handle;

    public RetainableStep(int row, boolean active, Handle handle) {
        super(row);
        this.active = active;
        this.handle = handle;
    }

    private RetainableStep(RetainableStep copy) throws Exception {
        super(copy);
        this.active = copy.active;
        this.handle = copy.handle;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void deactivate() {
        // No method sets active back to true, so deactivation is permanent for this instance.
        active = false;
    }

    @Override
    public Handle getHandle() {
        return handle;
    }

    @Override
    protected Step copy() throws Exception {
        return new RetainableStep(this);
    }
}
