package DradaTix;

import java.io.IOException;
import java.net.http.HttpTimeoutException;

/** Builds the driver's exceptions and tells which failed requests are worth retrying. */
public final class ErrorFactory {
    private ErrorFactory() {
    }

    /** The error a description gives: a SnowflakeException when it carries a service code or SQL state. */
    public static DriverException create(MessageBuilder message) {
        String state = message.properties.get("exception.sqlstate"), code = message.properties.get("exception.code");
        if (state == null && code == null)
            return new DriverException(message.code, message.message);
        return new SnowflakeException(null, StringUtils.toInt(code, message.code), state, message.message);
    }

    public static DriverException toException(MessageBuilder message) {
        return create(message);
    }

    /** The session is gone or expired (Snowflake's 3901xx codes): SQL state 08001. */
    public static DriverException createSessionError(MessageBuilder message) {
        return new SnowflakeException(null, StringUtils.toInt(message.properties.get("exception.code"), message.code), "08001", message.message);
    }

    public static DriverException createRequestError(MessageBuilder message) {
        return create(message);
    }

    public static DriverException create(String message) {
        return new DriverException(message);
    }

    /** The error of a source (a feature, a function): the pattern with each {n} replaced by the n-th argument. */
    public static DriverException create(String source, String pattern, Object[] args) {
        return new DriverException(source + ": " + MessageFormatter.format(pattern, args));
    }

    public static DriverException wrap(Throwable cause) {
        return cause instanceof DriverException ? (DriverException) cause : new DriverException(cause);
    }

    public static DriverException wrap(Throwable cause, MessageBuilder message) {
        return new DriverException(cause, message.code, message.message);
    }

    /** The FunctionException an HTTP answer with a failing status gives. */
    static FunctionException httpError(int status, String body, String retryAfter) {
        String message = "HTTP " + status + (StringUtils.isNullOrEmpty(body) ? "" : ": " + body);
        return new FunctionException("HTTP", message, new HttpStatus(status, message, StringUtils.toInt(retryAfter, 0) * 1000L));
    }

    /** Timeouts, broken connections, and HTTP 408, 429 and 5xx answers are worth another try. */
    public static boolean isRetryable(FunctionException e) {
        Throwable cause = e.getCause();
        if (cause instanceof HttpStatus) {
            int status = ((HttpStatus) cause).getErrorCode();
            return status == 408 || status == 429 || status >= 500;
        }
        return cause instanceof IOException;
    }

    public static boolean isRetryable(Exception e) {
        return e instanceof FunctionException && isRetryable((FunctionException) e);
    }

    /** The SQL state of a Snowflake error among e and its causes, or null. */
    public static String getSqlState(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause())
            if (t instanceof SnowflakeException)
                return ((SnowflakeException) t).getSqlState();
        return null;
    }

    /** A retryable FunctionException among the causes of e, or null. */
    public static FunctionException findRetryable(FunctionException e) {
        for (Throwable t = e.getCause(); t != null; t = t.getCause())
            if (t instanceof FunctionException && isRetryable((FunctionException) t))
                return (FunctionException) t;
        return null;
    }

    public static FunctionException toRetryableError(FunctionException e) {
        return isRetryable(e) ? e : findRetryable(e);
    }

    public static boolean isTimeoutError(FunctionException e) {
        return e.getCause() instanceof HttpTimeoutException;
    }

    /** The code of a session error (Snowflake's 3901xx, which a renewed session may cure) in the exception or its causes, else null. */
    public static String findCode(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause())
            if (t instanceof ErrorCodeException && ((ErrorCodeException) t).getErrorCode() / 100 == 3901)
                return String.valueOf(((ErrorCodeException) t).getErrorCode());
        return null;
    }

    /** A source that doesn't offer some metadata: no rows rather than a failure. */
    public static boolean isIgnorable(Exception e) {
        return e instanceof java.sql.SQLFeatureNotSupportedException;
    }

    /** The wait in milliseconds the server asked for (Retry-After), or 0. */
    public static int getRetryDelay(FunctionException e) {
        return e.getCause() instanceof HttpStatus ? (int) ((HttpStatus) e.getCause()).retryAfter : 0;
    }

    /** The status of a failed HTTP request, with the wait the server asked for. */
    static final class HttpStatus extends ErrorCodeException {
        final long retryAfter;

        HttpStatus(int status, String message, long retryAfter) {
            super(status, message);
            this.retryAfter = retryAfter;
        }
    }
}
