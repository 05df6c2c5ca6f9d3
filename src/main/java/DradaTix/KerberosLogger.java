/*
 * Kerberos handler that sends its log events to a LogSink with a "[Kerberos]" prefix; after
 * release, later calls write nothing.
 */
package DradaTix;

class KerberosLogger extends KerberosHandler
{
  private LogSink logger = null;
  
  public KerberosLogger(Object connection, Object statement, LogSink logger)
  {
    super(connection, statement);
    this.logger = logger;
  }
  
  @Override
	public void log(int severity, String msg, String tag)
  {
		if (logger != null)
		{
			// The caller's tag is ignored and every entry is written with the tag "Kerberos".
			logger.write(severity, "[Kerberos] " + msg, "Kerberos");
		}
  }
	
  @Override
	public void logMessage(int dir, String desc)
  { 
		if (logger != null)
		{
			logger.write(3, "[Kerberos] Direction: " + dir + ", Description: " + desc, "Kerberos");
		}
  }
	
  public void release()
  {
		logger = null;
	}
}
