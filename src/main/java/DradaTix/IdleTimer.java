/*
 * Daemon timer whose task asks the shared HTTP connection pool to evict idle connections, first
 * after delay and then every interval milliseconds.
 */
package DradaTix;

import java.util.Timer;
import java.util.TimerTask;

class IdleTimer extends Timer
{
  private IdleTask idleTask = new IdleTask();

  public IdleTimer()
  {
    super("HttpIdleTimer", true);
  }

  public void scheduleIdle(long delay, long interval)
  {
    schedule(idleTask = new IdleTask(), delay, interval);
  }

  class IdleTask extends TimerTask
  {
    @Override
    public void run()
    {
      HttpConnectionPool.getInstance().evictIdle();
    }
  }
}
