package DradaTix;

/** Sends a recorder's requests: how often to retry and whether to be strict. */
public class RequestSender {
  private int retries;
  private boolean strict;

  public RequestSender(Object owner, Object enlisted) { }

  public void setRetries(int retries) { this.retries = retries; }
  public void setStrict(boolean strict) { this.strict = strict; }
}
