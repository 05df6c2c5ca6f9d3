package DradaTix;

/** Events of a proxy connection: log lines, data, and the proxy's HTTP answers. */
public interface ProxyListener {
  void onLog(int level, String message);

  void onData(byte[] data);

  void onEvent(int event, String message, int httpStatusCode, String httpStatusLine, String headers, String cookies,
      int dataLength);
}
