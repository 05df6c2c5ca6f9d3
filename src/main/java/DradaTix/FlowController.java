package DradaTix;

/**
 * Send credit and receive window for one session stream. All offsets are cumulative byte counts
 * since the stream started.
 */
class FlowController
{
	protected long bytesSent = 0;
	protected long sendWindow = 0;
	protected long blockedOffset = 0;

	protected long bytesRead = 0;
	protected long pendingBytes = 0;
	protected long receiveWindow = 0;
	protected long receiveWindowSize = 0;
	protected long maxReceiveWindow = 0;
	protected long lastUpdateTime = 0;
	protected long lastUpdateBytes = 0;

	protected StreamSession session = null;
	protected RttEstimator rttEstimator = null;

	public FlowController(StreamSession session)
	{
		this.session = session;
		this.rttEstimator = this.session.getRttEstimator();
	}

	// Returns the offset at which this endpoint blocked.
	public long getBlockedOffset()
	{
		return this.blockedOffset;
	}

	// Returns true if this endpoint blocks on the send window.
	public boolean tryBlock()
	{
		// Reports a block only once per window offset. Further calls return false until
		// updateSendWindow raises the window.
		if (this.getAvailableWindow() == 0 && this.sendWindow != this.blockedOffset)
		{
			this.blockedOffset = this.sendWindow;
			return true;
		}
		return false;
	}

	// Returns the number of bytes that may still be sent within the send window.
	public long getAvailableWindow()
	{
		// bytesSent may pass sendWindow, so the result is clamped to zero rather than going
		// negative.
		if (this.bytesSent > this.sendWindow)
			return 0;
		return this.sendWindow - this.bytesSent;
	}

	// Updates the send window.
	public void updateSendWindow(long newOffset)
	{
		// The window only moves forward, so smaller or repeated offsets are ignored.
		if (newOffset > this.sendWindow)
		{
			this.sendWindow = newOffset;
			this.log("On update send window");
		}
	}

	// Update the number of bytes that have been sent.
	public void addBytesSent(long size)
	{
		this.bytesSent += size;
	}

	// Update the number of bytes that have been read.
	public void addBytesRead(long bytes)
	{
		// The first read starts the clock that autoTuneWindow measures against.
		if (this.bytesRead == 0)
			this.setLastUpdateTime(System.currentTimeMillis());
		this.bytesRead += bytes;
	}

	// Returns a new receive window, or zero if no update should be sent.
	public long getReceiveWindow()
	{
		// Zero until at most a quarter of the window remains. For example, with window 5000 and
		// size 4000, an update is due once 4000 bytes are read.
		if (!this.needsWindowUpdate())
			return 0;

		this.autoTuneWindow();

		// The window is an absolute offset: 1000 bytes read plus size 4000 gives 5000.
		this.receiveWindow = this.bytesRead + this.receiveWindowSize;

		return this.receiveWindow;
	}

	// Whether the receive window needs to grow.
	public boolean needsWindowUpdate()
	{
		// Whenever 75% of the receive window has been used, the window is grown so the
		// other side doesn't get blocked.
		return (this.receiveWindow - this.bytesRead) <= (this.receiveWindowSize * 0.25);
	}

	// Automatically adjusts the receive window to increase throughput.
	protected void autoTuneWindow()
	{
		// Skip the adjustment if we've read less than half the current window since the last tuning.
		long adjustAt = this.receiveWindowSize / 2;
		long sinceLast = this.bytesRead - this.lastUpdateBytes;
		if (sinceLast <= adjustAt)
			return;

		int srtt = this.rttEstimator.getSmoothedRtt();

		// Not ready yet if the smoothed RTT has not been estimated.
		if (srtt == 0)
			return;

		// Evaluate where reading these bytes takes place relative to the current receive window
		float lastUpdateReceiveWindowFraction = (float) sinceLast / (float) this.receiveWindowSize;
		long now = System.currentTimeMillis();
		// The window doubles, capped at maxReceiveWindow, when the data arrived faster than 4 ×
		// fraction × srtt. For example, half a window with srtt 100 must arrive within 200 ms.
		if ((now - this.lastUpdateTime) < (4 * lastUpdateReceiveWindowFraction * srtt))
		{
			// Grow the window size to optimize data rate.
			this.receiveWindowSize = Math.min(2 * this.receiveWindowSize, this.maxReceiveWindow);
		}
		// The clock resets even when the window did not grow.
		this.setLastUpdateTime(now);
	}

	protected void setLastUpdateTime(long time)
	{
		this.lastUpdateTime = time;
		// Snapshots bytesRead so the next tuning counts only the bytes read after this point.
		this.lastUpdateBytes = this.bytesRead;
	}

	public void log(String message)
	{
		if (this.session.logger.isDebugEnabled())
			this.session.log("[FLOW CONTROL] " + message + ", " + this.toString());
	}

	@Override
	public String toString()
	{
		return "BytesSent(" + this.bytesSent + "), SendWindow(" + this.sendWindow + "), " +
			"BlockedOffset(" + this.blockedOffset + "), " +
			"BytesRead(" + this.bytesRead + "), ReceiveWindow(" + this.receiveWindow + "), " +
			"ReceiveWindowSize(" + this.receiveWindowSize + ")";
	}
}
