package com.pelrarel.ignition.lib;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.TimeCorrection;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.request.TimeRequest;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.TimeResponse;
import com.pelrarel.ignition.lib.util.TimeUtil;
import com.pelrarel.ignition.session.DeviceSession;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

/**
 * Singleton used to return a reference time.
 *
 */
public class ReferenceTime
{
	//==============================================================================================
	// Constants
	//==============================================================================================

	/**
	* Tag string of this class for logging
	*/
    private static final String LOG_TAG = "ReferenceTime";

	/**
	 * Indicates an invalid source or time. before a source can be determined
	 */
	public static final int INVALID_SOURCE = 0;
	
	/**
	 * Indicates reference time came from host
	 */
	public static final int HOST = 1;

	/**
	 * Indicates reference time came from GPS
	 */
	public static final int GPS = 2;

	/**
	 * Indicates reference time came from the OBC
	 */
	public static final int RELAY = 4;
	
	/**
	 * Indicates reference time received is not a valid time
	 */
	public static final long INVALID_TIME = -1;

	/**
	 * Time to wait until a GPS update is received.
	 */
	private static final long WAIT_FOR_GPS_TIME_INTERVAL = 10000;

	/**
	 * Time to wait until a location is received from the relay
	 */
	private static final long WAIT_FOR_RELAY_TIME_INTERVAL = 10000;

	//==============================================================================================
	// Variables
	//==============================================================================================
	
	/**
	 * Reference to the one instance
	 */
	private static ReferenceTime mInstance;

	/**
	 * Object used to hold off calling thread until time received of timer expires
	 */
	private final Object mWaitForTime = new Object();

	/**
	 * Reference to GPS reference time, if available
	 */
	private long mGpsTime = INVALID_TIME;

	/**
	 * Reference to the Android location manager
	 */
	private final LocationManager mLocationManager =
			(LocationManager)IgnitionApp.getContext().getSystemService(Context.LOCATION_SERVICE);

	/**
	 * Implementation of android location listener
	 */
	private final LocationListener mLocationListener = new LocationListener()
	{
		// Any provider's update wakes the waiter, but only a GPS fix sets mGpsTime.
		@Override
		public void onLocationChanged(Location location)
		{
			// save GPS time and notify the calling thread that time is received
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
			{
				// The raw fix time goes through broadcomGpsAdjustment before being stored.
				mGpsTime = TimeUtil.broadcomGpsAdjustment(location.getTime());
			}
			// Called outside the GPS check, so a non-GPS update ends the wait early with mGpsTime
			// still INVALID_TIME.
			timeReceived();
		}

		@Override
		public void onProviderDisabled(String provider) { }

		@Override
		public void onProviderEnabled(String provider) { }

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
	};
	
	//==============================================================================================
	// Constructors
	//==============================================================================================

	/**
	 * Private constructor
	 */
	private ReferenceTime() { }

	/**
	 * Gets the one instance of this class
	 * @return the one instance of this class
     */
	public static ReferenceTime getInstance()
	{
		// The check and assignment are not synchronized, so two threads calling this at once can
		// each create an instance.
		if(null == mInstance)
			mInstance = new ReferenceTime();
		return mInstance;
	}

	//==============================================================================================
	//	Public functions
	//==============================================================================================
	/**
	 * Attempts to get the reference time from host, GPS and relay
	 * @return a tuple with the source the reference time came from(1st) and the time(2nd).
	 */
	synchronized public Tuple<Integer, Long> getReferenceTime()
	{
		// Tries all three sources in order: host, GPS, then relay.
		return getReferenceTime(ReferenceTime.HOST | ReferenceTime.GPS | ReferenceTime.RELAY);
	}

	/**
	 * Attempts to get host time, GPS time and/or relay time, in that order, until a valid time is
	 * received
	 * @param timeSources flags indicating what time sources to attempt to use to get reference
	 *                    time. To get reference time from multiple sources, OR multiple together,
	 *                    example:
	 *                    getReferenceTime(ReferenceTime.HOST | ReferenceTime.GPS);
	 * @return a tuple with the source the reference time came from(1st) and the time(2nd).
	 */
	synchronized public Tuple<Integer, Long> getReferenceTime(int timeSources)
	{
		long referenceTime = ReferenceTime.INVALID_TIME;
		int source = INVALID_SOURCE;

		// retrieve reference time from host, if host is a requested source of reference time
		if ((timeSources & HOST) == HOST)
		{
			// Any failure during the host request is swallowed, and the code falls through to the
			// next source.
			try
			{
				// send a request to the server for the current time
				DeviceSession deviceSession = DeviceSession.getInstance();
				TimeRequest request = new TimeRequest(UUID.randomUUID().toString(), deviceSession
						.getCompanyId(), deviceSession.getDeviceId(), LoginApplication
						.getInstance().getDriverId(), VehicleApplication.getLinkedVehicleSid());
				
				TimeResponse response = new TimeResponse();
				
				// process the response
				if (request.send(response) && response.getResponseStatus() == HttpResponse.STATUS_OK)
				{
					// retrieve the host time from the server response
					DTDateTime hostTime = response.getDateTime();

					// calculate the reference time using the host time
					referenceTime = hostTime.getTime();

					// calculate the difference between the device and host times
					TimeCorrection.setHostTime(hostTime);
					// The source is set only when a valid host time was obtained.
					source = HOST;
				}
			}
			catch(Exception ex) { }
		}

		// retrieve reference time from the GPS, if GPS is a requested source of reference time,
		// and time not yet calculated from other sources
		if ((timeSources & GPS) == GPS && referenceTime == INVALID_TIME)
		{
			referenceTime = getGpsTime();
			// GPS is reported as the source even when getGpsTime returns INVALID_TIME; callers
			// must check the time, not just the source.
			source = GPS;
		}
		
		// retrieve reference time from OBC, if OBC is a requested source of reference time,
		// and time not yet calculated from other sources
		if ((timeSources & RELAY) == RELAY && referenceTime == INVALID_TIME)
		{
			referenceTime = getRelayTime();
			// As with GPS, RELAY is reported even if no relay time arrived.
			source = RELAY;
		}

		return new Tuple<>(source, referenceTime);
	}

	//==============================================================================================
	//	Private helper functions
	//==============================================================================================
	/**
	 * Helper function to retrieve time from the GPS
	 * @return the current GPS time or ReferenceTime#INVALID_TIME if time could not be received
	 */
	private long getGpsTime()
	{
		// Reset first, so a stale value from an earlier call is never returned after a timeout.
		mGpsTime = INVALID_TIME;
        try
        {
            // request single location update from the GPS
            mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener,
                    Looper.getMainLooper());
            // wait for time
            waitForTime(WAIT_FOR_GPS_TIME_INTERVAL);
        }
        // will throw if location permissions are not granted
        catch(SecurityException ex) { Logger.get().e(LOG_TAG, "Need fine and coarse location " +
                "permissions", ex); }
		// Still INVALID_TIME if no GPS fix arrived within ten seconds.
		return mGpsTime;
	}

	private class ObcTime
	{
		/**
		 * Written by the worker thread and read by the caller after the wait, with no
		 * synchronization between them.
		 */
		private AvlData Results = null;
		private final String Address;

		ObcTime(final String address)
		{
			Address = address;
		}

		public long getTime()
		{
			return (null == Results) ? INVALID_TIME : Results.getDateTime().getTime();
		}
	}

	/**
	 * Helper function to get time from the Relay OBC
	 * @return the Relay OBC time or ReferenceTime#INVALID_TIME if time could not be received
     */
	private long getRelayTime()
	{
		long refTime = INVALID_TIME;
		// Throws if no linked OBC is returned.
		String address = VehicleApplication.getLinkedObc().getObcDeviceId();

		if (StringUtils.isEmpty(address))
		{
			return INVALID_TIME;
		}
		else
		{
			final ObcTime obcTime = new ObcTime(address);
			// The OBC query runs on its own thread so the caller can stop waiting after the
			// timeout; the thread itself is not stopped.
			Thread currentThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						IObc obc =
								Container.getInstance().resolve(IObcManager.class).get();
						obcTime.Results =
								(null == obc) ? null : obc.retrieveCurrentAvl();
					}
					catch(Exception e)
					{
					}
					finally
					{
						// notify calling thread that time has been received or timed out
						timeReceived();
					}
				}
			});
			currentThread.start();

			// wait for obc time
			waitForTime(WAIT_FOR_RELAY_TIME_INTERVAL);

			// INVALID_TIME if the worker had not set Results when the wait ended.
			refTime = obcTime.getTime();
		}

		return refTime;
	}

	/**
	 * Helper function to cause the current thread to wait until a reference time has been received
	 * or until the specified time has elapsed
	 * @param timeToWaitInMillis the maximum amount of time to wait
     */
	private void waitForTime(long timeToWaitInMillis)
	{
		try
		{
			synchronized(mWaitForTime)
			{
				// There is no condition loop, so a spurious wakeup or an earlier notify ends the
				// wait early. A notify sent before this wait starts is lost, and the full timeout
				// is spent.
				mWaitForTime.wait(timeToWaitInMillis);
			}
		}
		catch(Exception e) { }
	}

	/**
	 * Helper function to notify the currently waiting thread that a reference time has been
	 * received.
     */
	private void timeReceived()
	{
		synchronized(mWaitForTime)
		{
			// notify wakes only one waiter, which fits because getReferenceTime is synchronized
			// and only one caller waits at a time.
			mWaitForTime.notify();
		}
	}

    /**
	 * Enumeration of acceptable reference time sources
	 */
	@Retention(RetentionPolicy.SOURCE)
    public @interface TimeSource { }
}
