package com.dorderix.ProtoCodec;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

/**
 * Encapsulates a thread running a message handler.
 */
public class MessageHandlerThread extends HandlerThread 
{
    /**
     * Interface called when OnMessageReceived is raised on the handler.
     */
    public static interface IMessageReceived
    {
    	/**
    	 * Handles messages raised to this thread.
    	 */
        void OnMessageReceived(Message msg);
    }

    /**
     * Handler implementation
     */
    private Handler mHandler;
    
    /**
     * Message received delegate
     */
    private IMessageReceived mMessageReceivedHandler;

    /**
     * Constructor. Starts the thread and waits until its handler is ready.
     */
    public MessageHandlerThread()
    {
        super("MessageHandlerThread");
        // The handler is created on the new thread in onLooperPrepared, so the constructor polls
        // until it exists. mHandler is not volatile, so this thread may not see the assignment
        // promptly.
        start();
        
        // Wait for thread to init.
        while (mHandler == null)
        {
        	SystemClock.sleep(50);
        }
    }

    /**
     * Gets the handler implementation for the thread
     * @returns The handler for the thread.
     */
    public Handler GetHandler()
    {
        return mHandler;
    }

    /**
     * Sets the OnMessageReceive delegate for this handler
     * @param val delegate
     */
    public synchronized void SetMessageReceivedHandler(IMessageReceived val)
    {
    	// This is synchronized with HandlerCallback, so swapping the receiver never overlaps a
    	// delivery in progress.
    	mMessageReceivedHandler = val;
    }

    /**
     * Callback invoked when a message is raised to the Android handler.  Dispatches the callback to 
     * the assigned Message received callback.
     * 
     * @param msg The message raised.
     */
    private synchronized void HandlerCallback(Message msg)
    {
        // Messages that arrive before a receiver is set are dropped.
        if (mMessageReceivedHandler != null)
        {
        	// Deliver the callback
            mMessageReceivedHandler.OnMessageReceived(msg);
        }
    }
    
    /**
     * Prepares the message handler
     */
    protected void onLooperPrepared()
    {  
    	// Init the handler
    	mHandler = new Handler()
	    {
		    // This override only calls the base method, so message dispatch is unchanged.
		    @Override
		    public void dispatchMessage (Message msg)
	    	{
		    	super.dispatchMessage(msg);
	    	}
		    
		    // Forward the message to the receiver
		    @Override
		    public void handleMessage(Message msg) 
		    {
		    	super.handleMessage(msg);
		    	// The base handleMessage does nothing. The receiver runs on this handler thread
		    	// while holding this object's lock.
		    	HandlerCallback(msg);
		    }
	    };	    
    }
}
