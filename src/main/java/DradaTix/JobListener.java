package DradaTix;

/** Hears what the tasks of a TaskScheduler do. */
interface JobListener {
    void onStarted(Job job);

    void onFinished(Job job);

    void onFailed(Job job);

    void onProgress(Job job, Task task);

    /** A task ended, whether or not it failed. */
    void onProgressDone(Job job, Task task);

    void onChunkError(Job job, Task task, Exception e);

    void logWarning(String message);
}
