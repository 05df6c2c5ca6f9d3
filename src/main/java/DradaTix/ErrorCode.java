/*
 * A fixed, immutable triple of server error code, SQLSTATE and message. It offers shared constants
 * and copies that differ only in their message.
 */
package DradaTix;

/** A MySQL server error: code, SQLSTATE and message. */
final class ErrorCode {
    public static final ErrorCode HANDSHAKE_ERROR = new ErrorCode(1043, "08S01", "Bad handshake");
    public static final ErrorCode ACCESS_DENIED = new ErrorCode(1045, "28000", "Access denied");

    final int code;
    final String sqlState;
    final String message;

    private ErrorCode(int code, String sqlState, String message) {
        this.code = code;
        this.sqlState = sqlState;
        this.message = message;
    }

    /**
     * Keeps the code and SQLSTATE; for example, ACCESS_DENIED.withMessage(text) is still
     * 1045/28000.
     */
    public ErrorCode withMessage(String message) {
        return new ErrorCode(code, sqlState, message);
    }
}
