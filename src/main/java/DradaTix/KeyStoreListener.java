package DradaTix;

/** Events of a key-store component. */
public interface KeyStoreListener {
  void onLog(int level, String message);

  void onProgress(long count, int total);
}
