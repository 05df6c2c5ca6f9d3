package DradaTix;

/** The engine that runs a query over the session's data. */
interface QueryEngine {
    /**
     * Callers can ask whether this engine treats names case-sensitively.
     */
    boolean isCaseSensitive();
}
