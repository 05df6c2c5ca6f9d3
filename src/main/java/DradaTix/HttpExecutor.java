package DradaTix;

/** Sends a request and returns its answer as text. */
class HttpExecutor {
    private ChunkDownloadTask last;

    String post(ChunkDownloadTask task) throws FunctionException {
        return send(task, "POST");
    }

    String get(ChunkDownloadTask task) throws FunctionException {
        return send(task, "GET");
    }

    /** The body of the last failed answer. */
    String getErrorResponse() {
        return last == null ? null : last.errorResponse;
    }

    /** Sends the request with this method; the answer as text. */
    String send(ChunkDownloadTask task, String method) throws FunctionException {
        last = task;
        task.method = method;
        task.execute();
        return StringUtils.fromBytes(task.response);
    }
}
