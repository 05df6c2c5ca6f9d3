package DradaTix;

/** A run of tasks (a TaskScheduler), as its tasks and its listener see it. */
interface Job {
}
