/*
 * Wraps a fixed thread pool of at least one thread, so a count of 0 or less still gives one. Each
 * task runs on a daemon thread named chunk-download. An Exception thrown by a task goes to the
 * listener's onChunkError along with this pool and the task; Errors are not caught.
 */
package DradaTix;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs download tasks on daemon threads and reports their failures to the listener. */
class WorkerPool implements PoolListener.PoolWorker {
    private final PoolListener listener;
    private final ExecutorService executor;

    WorkerPool(PoolListener listener, int threads) {
        this.listener = listener;
        executor = Executors.newFixedThreadPool(Math.max(1, threads), r -> {
            Thread t = new Thread(r, "chunk-download");
            t.setDaemon(true);
            return t;
        });
    }

    void submit(PoolListener.PoolTask task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                listener.onChunkError(this, task, e);
            }
        });
    }

    void shutdown() {
        executor.shutdownNow();
    }
}
