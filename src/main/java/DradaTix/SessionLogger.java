package DradaTix;

/** Receives the driver's log lines: level (1 = errors ... 5 = most detail), tag, text with {n} for the arguments. */
public interface SessionLogger {
    void log(int level, Object tag, String message, Object... args);
}
