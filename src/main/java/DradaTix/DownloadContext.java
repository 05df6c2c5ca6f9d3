package DradaTix;

import java.util.ArrayDeque;

/** Buffers for chunk downloads in three sizes (small, medium, large), kept for reuse. */
class DownloadContext {
    private final int[] sizes;
    private final ArrayDeque<byte[]>[] free = new ArrayDeque[] {new ArrayDeque<>(), new ArrayDeque<>(), new ArrayDeque<>()};
    private boolean cancelled;

    DownloadContext(int small, int medium, int large) {
        sizes = new int[] {small, medium, large};
    }

    /** A buffer for a chunk of this many bytes, from the smallest size that holds it. */
    synchronized ChunkBuffer allocate(int size) {
        int b = size <= sizes[0] ? 0 : size <= sizes[1] ? 1 : 2;
        byte[] bytes = free[b].poll();
        return new ChunkBuffer(this, bytes != null && bytes.length >= size ? bytes : new byte[Math.max(size, sizes[b])]);
    }

    synchronized void recycle(byte[] bytes) {
        for (int b = 0; b < 3 && !cancelled; b++)
            if (bytes.length <= sizes[b] || b == 2) {
                free[b].push(bytes);
                return;
            }
    }

    synchronized void trimSmall(int keep) { trim(0, keep); }

    synchronized void trimMedium(int keep) { trim(1, keep); }

    synchronized void trimLarge(int keep) { trim(2, keep); }

    /** Frees the kept buffers beyond one of each size. */
    synchronized void compact() {
        for (int b = 0; b < 3; b++)
            trim(b, 1);
    }

    /** Keeps no more buffers. */
    synchronized void cancel() {
        cancelled = true;
    }

    synchronized void clear() {
        for (ArrayDeque<byte[]> f : free)
            f.clear();
    }

    private void trim(int b, int keep) {
        while (free[b].size() > keep)
            free[b].pop();
    }
}
