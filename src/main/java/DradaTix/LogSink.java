package DradaTix;

/** Receives log lines: severity, message, tag. */
interface LogSink {
    void write(int severity, String message, String tag);
}
