package DradaTix;

public interface ErrorListener {
    /**
     * Receives the error; it returns nothing to its caller.
     */
    void onError(Exception error);
}
