package DradaTix;

/** Receives the log of a signing. */
interface SigningListener {
  int getLogLevel();

  boolean isLoggingEnabled();

  void log(int level, String message, String prefix);
}
