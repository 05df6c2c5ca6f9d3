package DradaTix;

/** Receives the chunks of a transfer and hands them to onChunk while active and not cancelled. */
abstract class ChunkReceiver implements ActivatableComponent {
    private boolean active;
    private volatile boolean cancelled;

    protected ChunkReceiver(Object callback, Object state) {
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    public void cancel() {
        cancelled = true;
    }

    public void receive(byte[] data, String source, long length, int frameType) {
        if (active && !cancelled)
            onChunk(data, source, length, frameType);
    }

    protected abstract void onChunk(byte[] data, String source, long length, int frameType);
}
