package DradaTix;

/** The log used when a session has none: the library's log, at FINE. */
final class LoggerFactory {
    private static final SessionLogger DEFAULT = (level, tag, message, args) -> LogUtil.LOG.fine("[" + tag + "] " + MessageFormatter.format(message, args));

    private LoggerFactory() {
    }

    static SessionLogger getDefault() {
        return DEFAULT;
    }
}
