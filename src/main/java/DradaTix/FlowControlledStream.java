/*
 * Receive-window controller for a session. The constructor installs it as the session's flow
 * controller. Each read is counted, and when the base class reports that an update is due, a
 * window update is sent.
 */
package DradaTix;

class FlowControlledStream extends FlowController
{
	public FlowControlledStream(StreamSession conn, long receiveWindow, long maxWindow)
	{
		super(conn);
		this.receiveWindow = receiveWindow;
		this.receiveWindowSize = this.receiveWindow;
		this.maxReceiveWindow = maxWindow;
		conn.flowController = this;
	}
	
	@Override
	public void addBytesRead(long bytes)
	{
		super.addBytesRead(bytes);
		if(this.needsWindowUpdate()) {
			log("On should update receive window");
			session.sendWindowUpdate(false, -1L);
		}
	}
	
	@Override
	public long getReceiveWindow()
	{
		return super.getReceiveWindow();
	}
	
	/**
	 * The window only grows. With size 100 and max 500, a request for 300 gives 300 and a request
	 * for 900 gives 500; smaller requests change nothing.
	 */
	public void increaseWindow(long atLeast)
	{
		if(atLeast > receiveWindowSize)
		{
			receiveWindowSize = Math.min(atLeast, maxReceiveWindow);
			setLastUpdateTime(System.currentTimeMillis());
		}
	}
	
	@Override
	public String toString() {
		return "Connection " + super.toString();
	}
}
