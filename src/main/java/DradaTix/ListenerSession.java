package DradaTix;

import java.util.Vector;

public class ListenerSession extends SessionBase<StatsHolder, Object, SessionState>
{
	private Vector activeBuffers = new Vector();
	private Vector idleBuffers = new Vector();
	private Vector pendingBuffers = new Vector();
	
    private SessionListener listener=null;

	public ListenerSession(Object objListener,Object objRunner)
	{
		super(objListener, objRunner,0);
		if(objListener instanceof SessionListener)
			listener=(SessionListener)objListener;
        // Set even when objListener is not a SessionListener. The callbacks below then do nothing.
        notifyListener=true;
	}

	@Override
	protected SessionState createState()
	{
		return new SessionState();
	}

	@Override
	protected Vector getActiveBuffers()
	{
		// The buffer lists are recreated on demand if they were set to null.
		if(activeBuffers == null){ activeBuffers = new Vector(); }
        return activeBuffers;
	}

	@Override
	protected Vector getIdleBuffers()
	{
		if(idleBuffers == null){ idleBuffers = new Vector(); }
        return idleBuffers;
	}

	@Override
	protected Vector getPendingBuffers()
	{
		if(pendingBuffers == null){ pendingBuffers = new Vector(); }
        return pendingBuffers;
	}
	
	@Override
    protected String resolveAuth(PropertyRequest settings) throws DriverException
	{
        // Only GoogleProjectId and OAuthAuthorization are handled here; other properties go to
        // super. A get returns the value, while a set stores it and returns "".
        if(settings.isProperty("GoogleProjectId"))
		{
            if(settings.isGet())
                return getGoogleProjectId();
            setGoogleProjectId(settings.getValue());
		}
		else
		{
			if(!settings.isProperty("OAuthAuthorization"))
				return super.resolveAuth(settings);
			if(settings.isGet())
				return getOAuthAuthorization();
			setOAuthAuthorization(settings.getValue());
		}
		return "";
	}
    
    @Override
    public void onRowStatus(int pos, int amount, boolean result[])
    {
    	if(listener != null)
    		listener.onRowStatus(pos, amount, result);
    }
    
    @Override
    public void onProgress(int nameCode, String describeCode, String text, long seconds, String actionCode, String dbname, String queryID)
    {
    	if(listener !=null)
    		listener.onProgress(nameCode, describeCode, text, seconds, actionCode, dbname, queryID);
    }
}
