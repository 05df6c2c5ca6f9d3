package DradaTix;

/** Receives a component's log lines: level, source (such as the client host) and text. */
public interface EventLogger {
  /**
   * level is a plain int; the interface fixes no scale for it.
   */
  void log(int level, String source, String message);
}
