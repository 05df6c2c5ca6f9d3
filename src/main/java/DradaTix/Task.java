package DradaTix;

/** A piece of work a TaskScheduler runs: an upload or a download of one file. */
interface Task {
    void execute(Job job) throws Exception;
}
