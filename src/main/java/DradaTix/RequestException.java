package DradaTix;

/** An HTTP request that failed. */
class RequestException extends Exception {
    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
