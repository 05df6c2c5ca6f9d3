package DradaTix;

/** Receives a session's row status and progress events. */
interface SessionListener {
    void onRowStatus(int pos, int amount, boolean[] result);

    void onProgress(int nameCode, String describeCode, String text, long seconds, String actionCode, String dbname, String queryID);
}
