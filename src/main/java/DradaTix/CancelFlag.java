package DradaTix;

import java.util.concurrent.CancellationException;

public class CancelFlag{

	/**
	 * Volatile so that a cancel() from another thread is seen by the thread polling
	 * throwIfCancelled().
	 */
	private volatile boolean cancelled;
	
	/**
	 * Marks the flag as cancelled.
	 */
	public void cancel(){
		this.cancelled = true;
	}
	
	/**
	 * Throws an exception if the flag is cancelled.
	 * @throws Exception
	 */
	public void throwIfCancelled() throws Exception{
		if(this.cancelled)
			throw new CancellationException();
	}
	
	/**
	 * Clears the flag so the same instance can be reused.
	 */
	public void resetCancel(){
		this.cancelled = false;
	}
	
}
