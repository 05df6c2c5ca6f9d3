package DradaTix;

/** Receives a session's row status, progress and variable assignments. */
interface SessionListener {
    void onRowStatus(int pos, int amount, boolean[] result);

    default void onVariableSet(String name, String value) {
    }

    void onProgress(int nameCode, String describeCode, String text, long seconds, String actionCode, String dbname, String queryID);
}
