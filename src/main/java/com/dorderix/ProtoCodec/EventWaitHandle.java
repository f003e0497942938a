package com.dorderix.ProtoCodec;

/**
 * Base class of all WaitHandle classes. 
 */
public abstract class EventWaitHandle 
{
	/**
	 * Name of the wait handle
	 */
	protected final String mName;
	
	/**
	 * Wait object used for synchronizing calls to Wait(), Set(), Reset()
	 */
	protected final Object mWaitObject;
	
	/**
	 * Has the handle been signalled yet
	 */
	protected boolean mWasSignalled;
	
	/**
	 * Constructor.
	 */
	protected EventWaitHandle(String name)
	{
		mName = name;
		// Each handle has its own private monitor, so outside code that locks the handle object
		// cannot interfere with waiters.
		mWaitObject = new Object();
	}
	
	/**
	 * Blocks current thread indefinitely until signalled
	 * @throws InterruptedException 
	 */
	public abstract void WaitOne() throws InterruptedException;
	
	/**
	 * Blocks current thread for the indicated length of time or until signalled.
	 * 
	 * @param	millis	Number of milliseconds to wait
	 * 
	 * @return	<code>true</code> if the wait timed out; otherwise, <code>false</code>
	 * @throws InterruptedException 
	 */
	public abstract boolean WaitOne(int millis) throws InterruptedException;
	
	/**
	 * Signals the wait handle.
	 */
	public abstract void Set();
	
	/**
	 * Sets the <code>EventWaitHandle</code> state to nonsignaled, causing threads to 
	 * block.
	 */
	public void Reset()
	{
		// no-op for base class
	}
}
