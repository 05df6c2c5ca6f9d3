package DradaTix;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tasks on a pool of threads, telling the listener when each starts, fails and ends (the ends one at a time). */
class TaskScheduler implements Job {
    private final JobListener listener;
    private final ExecutorService pool;

    TaskScheduler(JobListener listener, int threads) {
        this.listener = listener;
        pool = Executors.newFixedThreadPool(Math.max(1, threads), r -> {
            Thread t = new Thread(r, "stage-transfer");
            t.setDaemon(true);
            return t;
        });
    }

    void add(Task task) {
        pool.execute(() -> {
            listener.onProgress(this, task);
            try {
                task.execute(this);
            } catch (Exception e) {
                listener.onChunkError(this, task, e);
            } finally {
                synchronized (listener) {
                    listener.onProgressDone(this, task);
                }
            }
        });
    }

    /** Takes no more tasks; those queued still run. */
    void shutdown() {
        pool.shutdown();
    }
}
