/*
 * Lets one thread wait on a monitor for up to a given time until another calls signal, which wakes
 * all waiters. An interrupt ends the wait and is logged, not rethrown.
 */
package DradaTix;

/** Waits on and wakes up a monitor. */
final class SyncUtil {
    private SyncUtil() {
    }

    static void waitOn(Object monitor, long millis) {
        synchronized (monitor) {
            try {
                // Per Object.wait, a millis of 0 waits until notified.
                monitor.wait(millis);
            } catch (InterruptedException e) {
                LogUtil.logInterrupted(e);
            }
        }
    }

    static void signal(Object monitor) {
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }
}
