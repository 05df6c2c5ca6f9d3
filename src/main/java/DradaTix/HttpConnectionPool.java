/*
 * Keeps one shared map from each released connection to the time it was released. evictIdle closes
 * and removes every connection released at least maxIdleMillis ago.
 */
package DradaTix;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connections kept open for reuse; those idle too long are closed by evictIdle.
 */
final class HttpConnectionPool
{
  private static final HttpConnectionPool instance = new HttpConnectionPool();
  private final Map<Closeable, Long> idle = new ConcurrentHashMap<>();
  long maxIdleMillis = 60000;

  static HttpConnectionPool getInstance()
  {
    return instance;
  }

  void release(Closeable connection)
  {
    // Releasing the same connection again resets its time, because the map holds one entry per
    // connection.
    idle.put(connection, System.currentTimeMillis());
  }

  void evictIdle()
  {
    long limit = System.currentTimeMillis() - maxIdleMillis;
    idle.entrySet().removeIf(e -> {
      // A time equal to the limit counts as idle. A failed close is ignored, and the entry is
      // removed anyway.
      if (e.getValue() > limit)
        return false;
      try
      {
        e.getKey().close();
      }
      catch (IOException ignored)
      {
      }
      return true;
    });
  }
}
