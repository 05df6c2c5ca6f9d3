/*
 * Adapts progress-listener callbacks to a progress delegate. Each data-read event forwards its
 * pass and client time, while the name, entry, flag and count callbacks do nothing. A null
 * delegate turns every call into a no-op.
 */
package DradaTix;

class ProgressForwarder implements ProgressListener
{
  ProgressDelegate delegate;

  public ProgressForwarder(ProgressDelegate delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public void onDataRead(byte[] data, String requestId, long pass, int clientTime)
  {
    if (delegate != null)
      delegate.reportProgress(pass,clientTime);
  }

  @Override
  public void onNames(String[] record, boolean[] flags)
  {
    // not used
  }

  @Override
  public void onEntry(String schema, int section, int index, String table, boolean[] flags)
  {
    // not used
  }

  @Override
  public void onFlags(int source, boolean[] flags)
  {
    // not used
  }

  @Override
  public void onCount(int count)
  {
    // not used
  }
}
