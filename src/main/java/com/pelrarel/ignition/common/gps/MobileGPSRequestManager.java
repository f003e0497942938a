package com.pelrarel.ignition.common.gps;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.dorderix.busevents.contract.application.MobileMotionStateChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.TimeCorrection;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.lib.util.BatteryUtils;
import com.pelrarel.ignition.lib.util.FileUtils;
import com.pelrarel.ignition.lib.util.TimeUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide singleton that owns the Android GPS listener, caches the latest fix, publishes
 * motion changes and fans fixes out to keyed receivers.
 */
public class MobileGPSRequestManager
{
	private static final String LOG_TAG = "MobileGPSRequestManager";

	private static final String SD_FILE_LOG_PATH = "Dorderix/XRS/MobileGpsTest/";
	private static final String SD_FILE_LOG_FILE_NAME = "MobileGpsLog.csv";
	private static final String SD_FILE_LOG_COLUMN_NAME_RECORD_TIME = "Record Time";
	private static final String SD_FILE_LOG_COLUMN_NAME_GPS_TIME = "GPS Time";
	private static final String SD_FILE_LOG_COLUMN_NAME_GPS_LATITUDE = "Latitude";
	private static final String SD_FILE_LOG_COLUMN_NAME_GPS_LONGITUDE = "Longitude";
	private static final String SD_FILE_LOG_COLUMN_NAME_GPS_HEADING = "Heading";
	private static final String SD_FILE_LOG_COLUMN_NAME_GPS_HORIZONTAL_ACCURACY = "Accuracy";
	private static final String SD_FILE_LOG_COLUMN_NAME_GPS_SPEED = "Speed";
	private static final String SD_FILE_LOG_COLUMN_NAME_BATTERY = "Battery";
	
	/**
	 * Odometer gap used by isGpsLocationValid when both odometers are positive. For example, 101.5
	 * against 100.0 is within 2 miles and passes.
	 */
	private static final int ALLOWED_ODOMETER_GAP_IN_MILES = 2;
	/**
	 * Time gap used only when either odometer is not positive. For example, a fix recorded 4
	 * minutes before the process start passes, and one 6 minutes before fails.
	 */
	private static final int ALLOWED_TIME_GAP_IN_MINUTES = 5;
	
	/**
	 * Keys for registerReceiver. Registering under an existing key replaces the earlier listener.
	 */
	public static final int GPS_LOCATION_RECEIVER_RADIUS_CHECKER = 1;
	public static final int GPS_LOCATION_RECEIVER_LOGIN_VIEW_MODEL = 2;
	public static final int GPS_LOCATION_RECEIVER_VEHICLE_APPLICATION = 3;
	public static final int GPS_LOCATION_RECEIVER_LOGOUT_PROCESS_VIEW_MODEL = 4;

    private static volatile MobileGPSRequestManager mInstance = null;

	/**
	 * Static and volatile so the static setter and the listener callback see the same flag; it is
	 * consumed by the first GPS fix after it is set.
	 */
	private static volatile boolean mNeedsTimeCorrection = false;
	
	private LocationManager mLocationManager;
	private LocationManagerListener mLocationListener;
    private final Context mApplicationContext;
    
    private VehicleApplication mVehicleApplication;

    // debug
    private boolean mDumpMobileGpsToSdCard = false;
	private final StringBuilder mDebugLogColumnStrBuf = new StringBuilder();

	/**
	 * Static and in milliseconds; the seconds getter divides by 1000, so 1500 ms reads as 1.
	 */
	private static long mLocationUpdateInterval = 1000;  // default listen every 1 seconds
	private static final Object mLock = new Object();
    /**
     * Plain HashMap with no locking. Registering or unregistering while a callback iterates it can
     * throw ConcurrentModificationException.
     */
    private static Map<Integer, GpsLocationReceiveListener> mLocationReceivers;
	private final IPubSub mPubSub;
    private GpsLocation mGpsLocation = null;
    private boolean mGpsProviderEnabled = false;
    /**
     * Holds the last motion state posted, so each transition is published once instead of on every
     * call.
     */
    private boolean mHasPostedMotionChange;

	private MobileGPSRequestManager()
	{
		IPortableIoC container = Container.getInstance();
        mApplicationContext = container.resolve(Context.class); 
        mHasPostedMotionChange = false;
        mPubSub = container.resolve(IPubSub.class);
        mVehicleApplication = VehicleApplication.getInstance();
	}

	/**
	 * Double-checked locking; the volatile mInstance lets other threads see a fully built object.
	 */
	public static MobileGPSRequestManager getInstance()
	{
		if (null == mInstance) 
		{
			synchronized(mLock)
			{
				if (null == mInstance) 
				{
					mInstance = new MobileGPSRequestManager();
				}
			}
		}
		
		return mInstance;
	} //end getInstance()

    /*************************************************************************************/
    /*                               BEGIN PUBLIC METHODS                                */
    /*************************************************************************************/
    /**
     * Checks the cached GPS location against the validated AVL odometer, or -1 when there is none.
     *
     * @return true if the cached location is valid
     */
    public boolean isGpsLocationValid(DTDateTime processBeginDateTime)
    {
        AvlData avldata = IgnitionGlobals.getValidatedAvl();
        // -1 marks an unknown odometer, which sends validation to the time check.
        float odometer = -1;
        if(avldata != null)
        {
        	odometer = avldata.getOdometer();
        }
        return isGpsLocationValid(mGpsLocation, odometer, processBeginDateTime);
    }
    
    /**
     * Checks the cached GPS location against the given odometer.
     *
     * @return true if the cached location is valid
     */
    public boolean isGpsLocationValid(float odometer, DTDateTime processBeginDateTime)
    {
        return isGpsLocationValid(mGpsLocation, odometer, processBeginDateTime);
    }

    /**
     * A GPS location is valid if it is within ALLOWED_ODOMETER_GAP_IN_MILES of the odometer when
     * both odometers are known, otherwise if it is within ALLOWED_TIME_GAP_IN_MINUTES of the given time.
     *
     * @return true if the location is valid
     */
    public boolean isGpsLocationValid(GpsLocation gpsLocation, float odometer, DTDateTime processBeginDateTime)
    {
        boolean isLocationValid = false;

        // Zero or negative odometers on either side mean unknown, so the odometer rule applies
        // only when both are positive.
        if(gpsLocation != null
        		&& odometer > 0
        		&& gpsLocation.getOdometer() > 0)
        {
        	if(Math.abs(odometer - gpsLocation.getOdometer()) <= ALLOWED_ODOMETER_GAP_IN_MILES)
        	{
            	Logger.get().v(LOG_TAG, String.format(Locale.US, "isGpsLocationValid(): location is within %1$d miles: %2$s", ALLOWED_ODOMETER_GAP_IN_MILES, gpsLocation));
            	isLocationValid = true;
            }
            else
            {
            	Logger.get().v(LOG_TAG, String.format(Locale.US, "isGpsLocationValid(): location is not within %1$d miles: %2$s", ALLOWED_ODOMETER_GAP_IN_MILES, gpsLocation));
            }
        }
        else if (gpsLocation != null)
        {
        	// Absolute difference, so a fix recorded after processBeginDateTime is also accepted.
        	// processBeginDateTime must not be null on this path.
        	if(Math.abs(processBeginDateTime.getDiffInMinutes(gpsLocation.getRecordedTime())) <= ALLOWED_TIME_GAP_IN_MINUTES)
        	{
	        	Logger.get().v(LOG_TAG, String.format(Locale.US, "isGpsLocationValid(): location is within %1$d minutes: %2$s", ALLOWED_TIME_GAP_IN_MINUTES, gpsLocation));
	        	isLocationValid = true;
            }
            else
            {
            	Logger.get().v(LOG_TAG, String.format(Locale.US, "isGpsLocationValid(): location is not within %1$d miles or %2$d minutes: %3$s", ALLOWED_ODOMETER_GAP_IN_MILES, ALLOWED_TIME_GAP_IN_MINUTES, gpsLocation.toString()));
            }
        }
        else
        {
        	Logger.get().z(LOG_TAG, "isGpsLocationValid(): location is null");
        }
        
        return isLocationValid;
    } //end isGpsLocationValid()

    /**
     * Returns the most recently received mobile GPS location.
     *
     * @return the cached location, or null if none was received
     */
    public GpsLocation getCachedGpsLocation()
    {
        return mGpsLocation;
    } //end getCachedGpsLocation()

	/**
	 * Requests mobile device GPS data.
	 */
	public void beginRequestMobileGps() 
	{		        
        // Battery level is recorded only for the debug CSV.
        if (mDumpMobileGpsToSdCard) 
        {
        	BatteryUtils.registerListenBatteryLevel();
        }

        // Records whether GPS was on before this request, so stopRequestMobileGps will not turn
        // off a provider that the user had enabled.
        mGpsProviderEnabled = isGpsProviderEnabled();
    	toggleGps(true);
        
        try 
        {
			// This call also creates mLocationManager if it is null, so requestLocationUpdates
			// below has a manager to use.
			Logger.get().d(LOG_TAG, String.format("beginRequestMobileGps(): GPS is %1$s", isGpsProviderEnabled() ? "enabled" : "disabled"));
			mLocationListener = new LocationManagerListener();
            try
            {
            	// Minimum distance is 0, so updates are limited only by the time interval.
            	mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mLocationUpdateInterval, 0, mLocationListener);
            }
            catch(SecurityException se)
            {
            	Logger.get().e(LOG_TAG, "beginRequestMobileGps(): SecurityException", se);
            }
        }
        catch (Exception e) 
        {
        	Logger.get().e(LOG_TAG, "beginRequestMobileGps(): Exception", e);
        }
	} //end beginRequestMobileGps()
	
	/**
	 * Stops mobile device GPS data requests.
	 */
	public void stopRequestMobileGps() 
	{
		try 
        {
	        if (mDumpMobileGpsToSdCard) 
	        {
	        	BatteryUtils.unregisterListenBatteryLevel();
	        }
	
	    	// Guarded because stop can run without a prior begin, or a second time.
	    	if(mLocationManager != null
		    			&& mLocationListener != null)
        	{
	    		mLocationManager.removeUpdates(mLocationListener);
        	}

	    	// Called before the fields are cleared; toggleGps only reads mApplicationContext and
	    	// mGpsProviderEnabled.
	    	toggleGps(false);
	    	
	    	mLocationManager = null;
	    	mLocationListener = null;
        }
		catch (Exception exception)
		{
			Logger.get().e(LOG_TAG, "stopRequestMobileGps(): Exception", exception);
		}
	} //end stopRequestMobileGps()
	
	/**
	 * Determine if the mobile's motion state has changed and notify listeners.
	 */
	public void postMotionStateChange()
	{
		int mobileMotionState;
		DTDateTime gpsTime;
		
		// Set a default gps time, the gps location can be null 
		if(mGpsLocation != null)
		{
			gpsTime = mGpsLocation.getRecordedTime();
		}
		else
		{
			gpsTime = DTDateTime.now();
		}
		
		if(null != mVehicleApplication)
		{
			// Motion counts only while the provider is enabled. When it is disabled, an earlier
			// motion state is reported as stopped.
			if(mGpsProviderEnabled
					&& mVehicleApplication.isMobileInMotion())
			{
				// in motion
				mobileMotionState = 0;
				if(!mHasPostedMotionChange)
				{
					//Log this the first time it goes into motion
					Logger.get().z(LOG_TAG, "postMotionStateChange(): Received location: " + mGpsLocation.toString());
					mPubSub.post(new MobileMotionStateChanged(mobileMotionState, gpsTime));
					mHasPostedMotionChange = true;
				}
			}
			else
			{
				// if not in motion
				mobileMotionState = 1;
				if(mHasPostedMotionChange)
				{
					// if it was in motion, notify it stopped
					mPubSub.post(new MobileMotionStateChanged(mobileMotionState, gpsTime));  
					mHasPostedMotionChange = false;
				}
			}
		}
		else //initialization needs to happen before using it
		{
			// No motion state is posted on this call; it takes effect on the next call.
			mVehicleApplication = VehicleApplication.getInstance();
		}
	} //end postMotionStateChange()

	/**
	 * Turn mobile GPS on or off.
	 * @param isOn - true to turn GPS receiver on; otherwise false.
	 */
	private void toggleGps(boolean isOn)
	{
		try
		{
			final String GPS_PROVIDER_NAME = "gps";
			
			String gpsProviders = Settings.Secure.getString(mApplicationContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			
			// the GPS provider is already in the requested state
			if (gpsProviders != null && gpsProviders.contains(GPS_PROVIDER_NAME) == isOn) 
			{
				return;
			}
			
			// GPS was already enabled before requesting, so it is left on
			if (mGpsProviderEnabled
					&& !isOn)
			{
				return;
			}
			
			// Sends a broadcast to the system settings widget to toggle GPS. Every failure is only
			// logged as a warning.
			final Intent intent = new Intent();
			intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
			intent.addCategory("android.intent.category.ALTERNATIVE");
			intent.setData(Uri.parse("3"));
			mApplicationContext.sendBroadcast(intent);
		}
		catch(Exception exception)
		{
			Logger.get().w(LOG_TAG, "toggleGps(): Exception", exception);
		}
	} //end toggleGps()
	
	/**
	 * Lazily creates mLocationManager as a side effect. Any exception is read as disabled.
	 */
	public boolean isGpsProviderEnabled()
	{
		boolean locationProviderEnabled = false;
		
		try
		{
			if(mLocationManager == null)
			{
				mLocationManager = (LocationManager)mApplicationContext.getSystemService(Context.LOCATION_SERVICE);
			}
            
			if (mLocationManager != null)
			{
				locationProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
		} //end try
		catch (Exception e) 
		{
			//Not concerned about catches in this method.
		} //end catch
		
		return locationProviderEnabled;
	} //end isGpsProviderEnabled
	
	/**
	 * Standard Android location manager listener for GPS location notifications.
	 */
	private class LocationManagerListener implements LocationListener
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		} //end onStatusChanged()

        @Override
		public void onLocationChanged(Location location)
        {
			if(location != null
					&& location.getProvider().equals(LocationManager.GPS_PROVIDER))
			{
				long updatedGpsTime = TimeUtil.broadcomGpsAdjustment(location.getTime());
		        
		        // correct the time from this fix when a correction was requested
				if(mNeedsTimeCorrection)
				{
					mNeedsTimeCorrection = false;
					DTDateTime gpsTime = new DTDateTime(updatedGpsTime);
					TimeCorrection.setCorrectionFix(gpsTime, DTDateTime.nowOnMobile(), 4, false);
					Logger.get().i(LOG_TAG, String.format(Locale.US, "Reference time is: %1$s, time correction is: %2$d seconds", gpsTime.toUniversalString(), TimeCorrection.getCorrectionFix()));	
					TimeUtil.sendDiagnosticInformation();
				}
				
				// A new object for each fix, so a reference a receiver already holds is not
				// changed afterwards.
				mGpsLocation = new GpsLocation();
		        
		        mGpsLocation.setGpsDateTime(new DTDateTime(updatedGpsTime));
		        mGpsLocation.setLatitude((float) location.getLatitude());
		        mGpsLocation.setLongitude((float) location.getLongitude());
		        mGpsLocation.setGpsHeading(location.getBearing());
		        mGpsLocation.setHorizontalAccuracy(location.getAccuracy());
		        mGpsLocation.setGpsSpeed(location.getSpeed());
		        mGpsLocation.setRecordedTime(new DTDateTime(updatedGpsTime));

		        // The odometer is attached only while the OBC link is connected. Otherwise it is
		        // -1, which forces time-based validation.
		        if(VehicleApplication.getLinkedObc().isConnected())
		        {            
		            AvlData avldata = IgnitionGlobals.getValidatedAvl();
		            mGpsLocation.setOdometer((avldata != null) ? avldata.getOdometer() : -1);
		        }
		        else
		        {
		        	mGpsLocation.setOdometer(-1);
		        }
		        
		        
		        // Runs before receivers are notified, so the CSV line is written even if a
		        // receiver throws.
		        dumpGpsInfoToSdCard();
		        
		        if(mLocationReceivers != null
		        		&& !mLocationReceivers.isEmpty())
			    {
			        Iterator<Integer> locationListenerIterator = mLocationReceivers.keySet().iterator();
			        GpsLocationReceiveListener locationListener;
			        while(locationListenerIterator.hasNext())
			        {
			        	locationListener = mLocationReceivers.get(locationListenerIterator.next());
			        	if(locationListener != null)
			        	{
			        		locationListener.onLocationReceived(mGpsLocation);
			        	}
			        }
			    }
			}
        } //end onLocationChanged()

		@Override
		public void onProviderEnabled(String provider)
	    {
			// The provider is checked for content before equals, so a null or empty provider is
			// not compared.
			if(StringUtils.hasContent(provider)  
					&& provider.equals(LocationManager.GPS_PROVIDER))
			{
				mGpsProviderEnabled = true;
				Logger.get().v(LOG_TAG, "onProviderEnabled(): " + "GPS location provider was enabled");
			}
			
			// All receivers are told about every provider, not only GPS.
			if(mLocationReceivers != null
					&& !mLocationReceivers.isEmpty())
		    {
		        Iterator<Integer> locationListenerIterator = mLocationReceivers.keySet().iterator();
		        GpsLocationReceiveListener locationListener;
		        while(locationListenerIterator.hasNext())
		        {
		        	locationListener = mLocationReceivers.get(locationListenerIterator.next());
		        	if(locationListener != null)
		        	{
		        		locationListener.onProviderEnabled(provider);
		        	}
		        }
		    }
	    } //end onProviderEnabled()
	    
	    @Override
		public void onProviderDisabled(String provider)
	    {
	    	if(StringUtils.hasContent(provider) 
	    			&& provider.equals(LocationManager.GPS_PROVIDER))
			{
				mGpsProviderEnabled = false;
				Logger.get().v(LOG_TAG, "onProviderDisabled(): GPS location provider was disabled");
				
			}
	    	
	    	if(mLocationReceivers != null
	    			&& !mLocationReceivers.isEmpty())
		    {
		        Iterator<Integer> locationListenerIterator = mLocationReceivers.keySet().iterator();
		        GpsLocationReceiveListener locationListener;
		        while(locationListenerIterator.hasNext())
		        {
		        	locationListener = mLocationReceivers.get(locationListenerIterator.next());
		        	if(locationListener != null)
		        	{
		        		locationListener.onProviderDisabled(provider);
		        	}
		        }
		    }
	    } //end onProviderDisabled()
	} //end class LocationManagerListener
	
    int getListenMobileGpsTimeInterval()
    {
        // Integer division: 2500 ms returns 2.
        return (int)(mLocationUpdateInterval / 1000);
    } //end getListenMobileGpsTimeInterval()

    void setListenMobileGpsTimeInterval(int timeInterval)
    {
        // Called again on the existing listener, which replaces its interval. If begin has not run
        // or stop has cleared the fields, a NullPointerException is thrown here and not caught.
        mLocationUpdateInterval = timeInterval * 1000L;
        // restart the listener
        try
        {
        	mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mLocationUpdateInterval, 0, mLocationListener);
        }
        catch(SecurityException se)
        {
        	Logger.get().e(LOG_TAG, "setListenMobileGpsTimeInterval(): SecurityException", se);
        }

        if (mDumpMobileGpsToSdCard) 
        {
        	FileUtils.write2SDFromInput2(SD_FILE_LOG_PATH, SD_FILE_LOG_FILE_NAME, String.format(Locale.US, "Changed GPS listener frequency to %1$d seconds,***,***,***,***,***,***,***\n",timeInterval), "");
        }
    } //end setListenMobileGpsTimeInterval()

    public void registerReceiver(Integer key, GpsLocationReceiveListener listener)
    {
		// Lazily created on the first registration; the map is static, so it survives across
		// requests.
		if(mLocationReceivers == null)
		{
			mLocationReceivers = new HashMap<Integer, GpsLocationReceiveListener>();
		}
		mLocationReceivers.put(key, listener);
    } //end registerReceiver
    
    public void unRegisterReceiver(Integer key)
    {
		if(mLocationReceivers != null)
		{
			mLocationReceivers.remove(key);
		}
    } //end unRegisterReceiver

    private void dumpGpsInfoToSdCard()
    {
    	if (mDumpMobileGpsToSdCard)
        {
    		// The header is built only once; FileUtils receives it with each line.
    		if(mDebugLogColumnStrBuf.length() == 0)
    		{
    			mDebugLogColumnStrBuf.append(SD_FILE_LOG_COLUMN_NAME_RECORD_TIME);
    			mDebugLogColumnStrBuf.append(",");
    			mDebugLogColumnStrBuf.append(SD_FILE_LOG_COLUMN_NAME_GPS_TIME);
    			mDebugLogColumnStrBuf.append(",");
    			mDebugLogColumnStrBuf.append(SD_FILE_LOG_COLUMN_NAME_BATTERY);
    			mDebugLogColumnStrBuf.append(",");
    			mDebugLogColumnStrBuf.append(SD_FILE_LOG_COLUMN_NAME_GPS_LATITUDE);
    			mDebugLogColumnStrBuf.append(",");
    			mDebugLogColumnStrBuf.append(SD_FILE_LOG_COLUMN_NAME_GPS_LONGITUDE);
    			mDebugLogColumnStrBuf.append(",");
    			mDebugLogColumnStrBuf.append(SD_FILE_LOG_COLUMN_NAME_GPS_HEADING);
    			mDebugLogColumnStrBuf.append(",");
    			mDebugLogColumnStrBuf.append(SD_FILE_LOG_COLUMN_NAME_GPS_HORIZONTAL_ACCURACY);
    			mDebugLogColumnStrBuf.append(",");
    			mDebugLogColumnStrBuf.append(SD_FILE_LOG_COLUMN_NAME_GPS_SPEED);
    			mDebugLogColumnStrBuf.append("\n");
    		}
    		
            if(mGpsLocation != null)
            {
            	StringBuilder internalBuffer = new StringBuilder();
            	internalBuffer.append(mGpsLocation.getRecordedTime().toUniversalString());
            	internalBuffer.append(",");
            	internalBuffer.append(mGpsLocation.getGpsDateTime().toUniversalString());
            	internalBuffer.append(",");
            	internalBuffer.append(BatteryUtils.getBatteryLevel());
            	internalBuffer.append(",");
            	internalBuffer.append(String.format(Locale.US, "%1$.6f", mGpsLocation.getLatitude()));
            	internalBuffer.append(",");
            	internalBuffer.append(String.format(Locale.US, "%1$.6f", mGpsLocation.getLongitude()));
            	internalBuffer.append(",");
            	internalBuffer.append(String.format(Locale.US, "%1$.6f", mGpsLocation.getGpsHeading()));
            	internalBuffer.append(",");
            	internalBuffer.append(String.format(Locale.US, "%1$.6f", mGpsLocation.getHorizontalAccuracy()));
            	internalBuffer.append(",");
            	internalBuffer.append(String.format(Locale.US, "%1$.6f", mGpsLocation.getGpsSpeed()));
            	internalBuffer.append("\n");
                FileUtils.write2SDFromInput2(SD_FILE_LOG_PATH, SD_FILE_LOG_FILE_NAME, internalBuffer.toString(), mDebugLogColumnStrBuf.toString());
            }
        }
    } //end dumpGpsInfoToSdCard()

    void setDumpMobileGpsToSdCard(boolean dumpMobileGpsToSdCard)
    {
        mDumpMobileGpsToSdCard = dumpMobileGpsToSdCard;
        
        // Only registers the battery listener; turning dumping off does not unregister it here.
        if (mDumpMobileGpsToSdCard) 
        {
        	BatteryUtils.registerListenBatteryLevel();
        }
    } //end setDumpMobileGpsToSdCard()
    
    /**
     * Asks for the next GPS fix to be used as the time correction reference.
     */
    public static void setNeedsTimeCorrection()
    {
    	mNeedsTimeCorrection = true;
    }

    public int getMobileGpsAgeLimit()
    {
        final int MOBILE_GPS_AGE_LIMIT_MULTIPLE = 2;

        // Twice the listen interval in seconds: a 1000 ms interval gives 2.
        return getListenMobileGpsTimeInterval() * MOBILE_GPS_AGE_LIMIT_MULTIPLE;
    } //end getMobileGpsAgeLimit()
    
    /*************************************************************************************/
    /*                          END PUBLIC/PROTECTED METHODS                             */
    /*************************************************************************************/
    
    /*************************************************************************************/
    /*                              BEGIN PUBLIC INTERFACE                               */
    /*************************************************************************************/
    public interface GpsLocationReceiveListener
    {
        /**
         * Called when GPS location is received
         *
         * @param location the received location
         */
        public void onLocationReceived(GpsLocation location);
        public void onProviderEnabled(String provider);
        public void onProviderDisabled(String provider);
    }
    /*************************************************************************************/
    /*                               END PUBLIC INTERFACE                                */
    /*************************************************************************************/
} //end class
