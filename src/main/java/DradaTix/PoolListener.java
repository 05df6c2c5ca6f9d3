/*
 * Receives callbacks from chunk download workers. Only onChunkError and logWarning must be
 * implemented; every other callback defaults to doing nothing. The nested types are empty markers
 * except PoolTask, a unit of work whose run may throw any exception.
 */
package DradaTix;

/** Hears what the chunk download workers do. Only failures need an answer. */
interface PoolListener {
    /** The worker group, the work it runs, and what the events carry. */
    interface PoolWorker {
    }

    interface PoolTask {
        void run() throws Exception;
    }

    interface DownloadTask {
    }

    interface DownloadProgress {
    }

    interface SessionEvent {
    }

    interface Event {
    }

    interface ListenerContext {
    }

    interface ListenerStatus {
    }

    /**
     * Gets the worker, its task and the exception in one call.
     */
    void onChunkError(PoolWorker worker, PoolTask task, Exception error);

    void logWarning(String message);

    default void onSessionUpdate(SessionEvent event) {
    }

    default void onStarted(DownloadTask task) {
    }

    default void onFinished(DownloadTask task) {
    }

    default void onFailed(DownloadTask task) {
    }

    default void onProgress(DownloadTask task, DownloadProgress progress) {
    }

    default void onProgressDone(DownloadTask task, DownloadProgress progress) {
    }

    default void onEvent(Event event) {
    }

    default void onStart(ListenerContext context) {
    }

    default void onStop(ListenerContext context) {
    }

    default void onRetry(ListenerContext context) {
    }

    default void onBegin(ListenerContext context, ListenerStatus status) {
    }

    default void onEnd(ListenerContext context, ListenerStatus status) {
    }
}
