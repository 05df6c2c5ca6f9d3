package DradaTix;

/** The tags of the driver's log lines: what part of the work a line is about. */
public enum LogLevel {
    EXECUTION, CONNECTION, SESSION, CACHE, INSERT, CHUNK_DATA, CHUNK_INFO, CHUNK_URL, CHUNK_ERROR, WORKER_POOL, Resolver, UPLOAD, DEBUG, INFO, WARNING, ERROR;

    /** This tag, marked with the connection (or session) it is about. */
    public String forConnection(Object id) {
        return name() + "[" + id + "]";
    }
}
