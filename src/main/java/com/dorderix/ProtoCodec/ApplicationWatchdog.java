package com.dorderix.ProtoCodec;

import android.os.SystemClock;
import android.util.Log;

/**
 * <p>Class for detecting and logging application delays.</p>
 * 
 * <p>This watchdog expects the main message loop of the application Pet() the watchdog in its
 * main message pipe loop.  Any delays between pets of the watchdog that are greater than grace period will
 * result in a log message.</p>
 */
public class ApplicationWatchdog 
{
	/**
	 * Singleton instance of the watchdog
	 */
	private static ApplicationWatchdog sInstance;
	
	/**
	 * How long to wait for the UI thread to process a message
	 */
	private long mWatchdogGracePeriod = 200;	// milliseconds
	
	/**
	 * How frequently to check watchdog timestamp
	 */
	private long mWatchdogInterval = 50;		// milliseconds
	
	/**
	 * Tag for log messages
	 */
	private String mTag = "ApplicationWatchdog";
	
	/**
	 * Thread that maintains watchdog
	 */
	private ApplicationWatchdogThread mWatchdogThread;
	
	/**
	 * Timestamp for last watchdog pet
	 */
	private long mPetTimestamp = 0;
	
	/**
	 * Constructor.
	 */
	private ApplicationWatchdog() 
	{
		// The monitor thread starts as soon as the singleton is built and is never stopped from
		// outside, since Cancel is only reachable on the inner thread.
		mWatchdogThread = new ApplicationWatchdogThread();
		mWatchdogThread.start();
	}
	
	/**
	 * Gets the singleton ApplicationWatchdog
	 * 
	 * @return Singleton instance of ApplicationWatchdog
	 */
	public synchronized static ApplicationWatchdog GetWatchdog()
	{
		if (sInstance == null)
		{
			sInstance = new ApplicationWatchdog();
		}
		
		return sInstance;
	}
	
	/**
	 * Pet the watchdog.
	 */
	public void Pet()
	{
		// elapsedRealtime is used so that wall-clock changes cannot create or hide a delay. The
		// field is not volatile, so the watchdog thread may see the update late.
		mPetTimestamp = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Processes watchdog pets
	 *
	 *  Prompts for application delay check.
	 */
	private class ApplicationWatchdogThread extends Thread
	{
		/**
		 * Flag indicating whether watchdog is stopping.
		 */
		private boolean mStopping = false; 
		
		/**
		 * Constructor.
		 */
		public ApplicationWatchdogThread()
		{
			super("ApplicationWatchdogThread");
		}
		
		/**
		 * Cancels watchdog and ends thread.
		 */
		public void Cancel()
		{
			mStopping = true;
			interrupt();
		}
		
		/**
		 * Implements the Thread run method 
		 */
		public void run()
		{
			try
			{
				while (!mStopping)
				{
					// Check time since last watchdog pet
					CheckApplicationDelay();
					
					// The delay is only checked every 50 ms, so a stall is reported with up to
					// that much lag. A long stall is logged again on every pass until the next
					// pet.
					sleep(mWatchdogInterval);
				}
			}
			catch (Exception ex)
			{
				// An interrupt from Cancel lands here while sleeping and ends the loop, as does
				// any other exception.
				Log.v(mTag, "Exception in Watchdog loop: " + ex.toString());
			}
		}
		
		/**
		 * Checks for and logs potential application delays 
		 */
		private void CheckApplicationDelay()
		{
			long delay, current;
			
			// Get time of last pet from watchdog
			delay = mPetTimestamp;
			
			// If pet timestamp was never set, skip check
			if (delay == 0)
			{
				// A timestamp of 0 means never petted or cleared, so no delay is measured.
				return;
			}
			
			// Determine interval since last watchdog pet
			current = SystemClock.elapsedRealtime();
			// For example, a pet at 10,000 ms checked at 10,260 ms gives 260, which is over the
			// 200 ms grace period and is logged.
			delay = current - delay;
			
			// Check if grace period exceeded
			if (delay > mWatchdogGracePeriod)
			{
				Log.w(mTag, "WARNING: Application delay observed for " + delay + " milliseconds");
			}
		}
	}
	
	/**
	 * Clears the watchdog timestamp, disabling check for application delay
	 */
	public void Clear()
	{
		// Clear stops the warnings until the next Pet. Without it, an idle loop would log on every
		// check.
		mPetTimestamp = 0;
	}
}
