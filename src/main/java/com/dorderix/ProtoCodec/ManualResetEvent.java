package com.dorderix.ProtoCodec;

import android.util.Log;

/**
 * Implementation of a .NET style ManualResetEvent thread synchronization mechanism.
 */
public class ManualResetEvent extends EventWaitHandle
{
	/**
	 * Constructor
	 */
	public ManualResetEvent(String name)
	{
		super (name);
		// Every event starts unsignalled, so the first WaitOne blocks until Set is called.
		mWasSignalled = false;
	}
	
	/**
	 * Waits for the ManualResetEvent to be signaled
	 * @throws InterruptedException 
	 */
	public void WaitOne() throws InterruptedException
	{
		synchronized (mWaitObject) 
		{
			try
			{
				// Should we wait?
				while (!mWasSignalled)
				{
					// Yes, wait
					mWaitObject.wait();
				}
				
				// No, continue
			}
			catch(InterruptedException ex)
			{
				Log.v("ProtoCode", "Interrupted on WaitOne()");
				throw ex;
			}
		}
	}
	
	/**
	 * Waits for the ManualResetEvent to be signaled
	 * 
	 * @param millis	Wait time in ms
	 * 
	 * @return <code>false</code> if the object is signaled; <code>true</code> if a wait timed out before it was signaled
	 * @throws InterruptedException 
	 */
	public boolean WaitOne(int millis) throws InterruptedException
	{
		synchronized (mWaitObject) 
		{
			try
			{
				do
				{
					if (mWasSignalled)
					{
						return false;
					}
					
					// A millis of 0 waits without a limit, and a negative value makes wait throw
					// an exception.
					mWaitObject.wait(millis);
				}
				while (mWasSignalled || (millis <= 0));
				
				// Any wakeup with the flag still clear counts as a timeout, even if it was
				// spurious or came early.
				return true;
			}
			catch(InterruptedException ex)
			{
				Log.v("ProtoCode", "Interrupted on WaitOne().");
				throw ex;
			}
		}
	}
	
	/**
	 * Sets the state of the event to signaled, allowing one or more waiting threads to proceed.
	 */
	public void Set()
	{
		synchronized (mWaitObject)
		{
			// Notify any waiting object
			mWaitObject.notifyAll();
			
			// Mark message as signalled
			mWasSignalled = true;
		}
	}
	
	/**
	 * Sets the state of the event to nonsignaled, causing threads to block.
	 */
	public void Reset()
	{
		synchronized (mWaitObject)
		{
			// Mark message as not signalled
			mWasSignalled = false;
		}
	}
}
