package DradaTix;

/**
 * Holds constants only; the private constructor prevents instances.
 */
final class ClauseMarker {
    /** Stands for the whole WHERE clause in a filter result. */
    static final Object WHERE_PLACEHOLDER = "WHERE";

    private ClauseMarker() {
    }
}
