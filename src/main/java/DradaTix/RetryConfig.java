package DradaTix;

/** How often and how far apart failed requests are tried again: RetryCount and RetryInterval (ms). */
final class RetryConfig {
    private RetryConfig() {
    }

    static int getRetryCount(RequestConfig props) {
        return props.getInt("RetryCount", 3);
    }

    static int getRetryInterval(RequestConfig props) {
        return props.getInt("RetryInterval", 1000);
    }

    /** How many timeouts a wait for a chunk may last: one for each try of its download. */
    static int resolveThreadCount(RequestConfig props) {
        return getRetryCount(props) + 1;
    }
}
