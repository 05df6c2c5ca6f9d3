package DradaTix;

/** Takes progress reports: the pass and the time it took. */
interface ProgressDelegate {
    void reportProgress(long pass, int clientTime);
}
