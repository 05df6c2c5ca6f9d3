/*
 * Chunk receiver that appends each chunk's bytes to an attached TextBuffer. Attaching a buffer
 * activates the receiver, and attaching null deactivates it.
 */
package DradaTix;

class ListenerBinding extends ChunkReceiver {

    TextBuffer listener = null;

    public ListenerBinding(Object callback, Object state) {
        super(callback, state);
    }

    /**
     * Registers/unregisters the listener
     */
    public void setListener(TextBuffer listener) {
        this.listener = listener;
        setActive(this.listener != null);
    }

    /**
     * Cancels first, then clears the buffer, so onChunk drops any later chunks.
     */
    public void detach() {
        cancel();
        setListener(null);
    }

    @Override
    protected void onChunk(byte[] data, final String source, final long length, final int frameType) {
        if (listener != null) {
            listener.append(data);
        }
    }
}
