package DradaTix;

/** Receives a recorder's events; a handler may set skip[0] to drop a segment or data. */
public interface RecordHandler {
  void onValue(int index, String value);
  void onElement(int index, String name, String id);
  void onSegment(String segmentName, boolean[] skip);
  void onData(byte[] data, String path, String value, String name, boolean[] skip);
  void onMessage(String message);
}
