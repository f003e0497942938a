/*
 * Tracks how far the driver and co-driver have travelled, in air miles, from a per-seat origin
 * location. When a distance-restricted HOS rule applies, it raises a warning notification near the
 * rule's radius and an exceeded notification at or beyond it, switching to a fallback rule where
 * needed. One lazily created instance subscribes to driver status changes and registers for mobile
 * GPS fixes. Positions arrive through processAvl (validated AVL) or onLocationReceived (only when
 * no valid AVL exists), and each calls processGpsLocation once per seat. Per-seat state is reset
 * by initialize and clear, and DistanceEventFeedback writes delivery outcomes back into the
 * per-seat FeedbackInformation entries that control resending.
 */
package com.pelrarel.ignition.application.hos.worker;

import android.content.res.Resources;
import android.os.Handler;

import com.dorderix.busevents.contract.application.DriverStatusChanged;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.notification.CheckWarningType;
import com.pelrarel.ignition.notification.EventSendResult;
import com.pelrarel.ignition.notification.FeedbackInformation;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.SessionCacheManager;
import com.pelrarel.xrsmainlibs.R;

import java.util.HashMap;
import java.util.Map;

public class RadiusChecker implements MobileGPSRequestManager.GpsLocationReceiveListener
{
    /**
     * Sentinel for a radius that has not been computed yet; both the current and notification
     * radii of a seat hold it after each reset.
     */
    public static final float INVALID_RADIUS = -1f;
    private static final String LOG_TAG = "RadiusChecker";
    /**
     * Sole instance, created on first call to getInstance and never replaced.
     */
    private static RadiusChecker mInstance;
    
    /**
     * Point the driver's radius is measured from; it may hold invalid coordinates after clear, in
     * which case processGpsLocation stops before measuring.
     */
    private GpsLocation   mDriverOriginLocation;
    /**
     * Last measured distance from the origin in air miles, written by processGpsLocation and
     * calculateCurrentRadius.
     */
    private float         mDriverCurrentRadius;
    /**
     * Maximum radius minus the configured alert distance, recomputed on each processed fix; for
     * example a 150 mile maximum and 10 mile alert distance give 140.
     */
    private float         mDriverNotificationRadius  = INVALID_RADIUS;
    private GpsLocation   mCoDriverOriginLocation;
    private float         mCoDriverCurrentRadius;
    private float         mCoDriverNotificationRadius  = INVALID_RADIUS;
    /**
     * Last AVL position that was processed, shared by both seats; an AVL with exactly the same
     * latitude and longitude is skipped.
     */
    private AvlData       mPreviousAvlData = null;
    /**
     * One FeedbackInformation per warning type for the driver; resets replace the entries with new
     * objects, so a callback still holding an old entry no longer affects what is checked here.
     */
    private final Map<CheckWarningType, FeedbackInformation> mDriverWarningMessageMap            = new HashMap<CheckWarningType, FeedbackInformation>();
    private final Map<CheckWarningType, FeedbackInformation> mCoDriverWarningMessageMap        = new HashMap<CheckWarningType, FeedbackInformation>();
    private final LoginApplication mLoginApplication;
    
    /**
     * Callback attached to a sent notification that records the delivery outcome in the
     * FeedbackInformation it was built with, which is the same object stored in a seat's map.
     */
    static public class DistanceEventFeedback implements SerializableFeedback
    {
        private static final long serialVersionUID = 1L;

        private final FeedbackInformation mDistanceEventInformation;
        
        DistanceEventFeedback(FeedbackInformation seqNumberInformation)
        {
            mDistanceEventInformation = seqNumberInformation;
        }

        /**
         * errorCode must be non-null because equals is called on it; any code other than the two
         * handled ones leaves the entry unchanged, so it stays in whatever state the sender set.
         */
        @Override
        public int processFeedback(int id, String errorCode, boolean logoffTruck, Object extraInfo)
        {
            if (mDistanceEventInformation != null)
            {
                if (errorCode.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY"))
                {
                    // Notification has been received and ACKed, but has not been displayed on the device's screen; resend it later.
                    mDistanceEventInformation.setEventSendResult(EventSendResult.SentButNotDisplayed);
                    // Keeps the notification, which extraInfo must hold, so createNotification can
                    // send the same object again instead of building a new one.
                    mDistanceEventInformation.setNotification((Notification) extraInfo);
                }
                else if (errorCode.equals("IBaseContract.NOTIFICATION_ACK_OK"))
                {
                    // Notification has been ACKed and displayed on the device's screen; erase the notification.
                    mDistanceEventInformation.setEventSendResult(EventSendResult.SentSuccessfully);
                    // Drops the stored notification once it has been shown, so a later send builds
                    // a fresh one.
                    mDistanceEventInformation.setNotification(null);
                }
            }
            
            // Returns 0 whatever the outcome.
            return 0;
        }
    }


    /**
     * Builds both seats' state, then subscribes to driver status events and registers for GPS
     * fixes; reached only through getInstance.
     */
    private RadiusChecker()
    {
        mLoginApplication = LoginApplication.getInstance();
        
        mDriverWarningMessageMap.put(CheckWarningType.DISTANCE_WARNING, new FeedbackInformation());
        mDriverWarningMessageMap.put(CheckWarningType.DISTANCE_EXCEEDED, new FeedbackInformation());
        mCoDriverWarningMessageMap.put(CheckWarningType.DISTANCE_WARNING, new FeedbackInformation());
        mCoDriverWarningMessageMap.put(CheckWarningType.DISTANCE_EXCEEDED, new FeedbackInformation());
        
        // Session-based initialize does nothing for a null session, so a seat without a session
        // keeps a null origin until a later event sets it.
        initialize(true, mLoginApplication.getDriverSession());
        initialize(false, mLoginApplication.getCoDriverSession());
        
        final IEvent<DriverStatusChanged> driverChanged = new IEvent<DriverStatusChanged>()
        {
            @Override
            public void onEvent(DriverStatusChanged driverStatusChanged)
            {
                processDriverChangedEvent(driverStatusChanged);
            }
        };
        
        // subscribe on the main thread; events are delivered in the background
        final IPortableIoC container = Container.getInstance();
        final IPubSub pubSub = container.resolve(IPubSub.class);
        Handler handler = container.resolve(MainHandler.class);
        // Because the subscription is posted, it takes effect only after the main thread runs it,
        // so status changes published before then are not seen by this instance.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                pubSub.subscribe(driverChanged, Mode.Background);
            }
        });
        // From here on, onLocationReceived receives mobile GPS fixes for this instance.
        MobileGPSRequestManager.getInstance().registerReceiver(1, this);
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance and so subscribe and
     * register only once.
     */
    public static synchronized RadiusChecker getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new RadiusChecker();
        }
        return mInstance;
    }
    
    /**
     * Chooses the seat's origin. With no rule or a rule that is not short-haul, it uses the
     * Driver's reporting coordinates. For short-haul, it uses the session's reporting coordinates
     * when they are valid and otherwise the Driver's. It then delegates to the location-based
     * initialize.
     */
    public void initialize(boolean isDriver, DriverSession session)
    {
        if (session != null)
        {
            IHosRule driverHosRule;
            if (isDriver)
            {
                driverHosRule = HOSApplication.getInstance().getDriverHosRule();
            }
            else
            {
                driverHosRule = HOSApplication.getInstance().getCoDriverHosRule();
            }
            
            if (driverHosRule == null || driverHosRule.isShortHaulRule() == false)
            {
                // Only shorthaul changes origin location..all other times use truckcoord 
                Driver driver = session.getDriver();
                initialize(isDriver, new GpsLocation(driver.getReportingLatitude(), driver.getReportingLongitude()));
            }
            else
            {
                GpsLocation gpsLoc = new GpsLocation(session.getReportingLatitude(), session.getReportingLongitude());
                // An invalid session position, such as before any fix was stored, falls back to
                // the Driver's reporting coordinates.
                if (gpsLoc.isValidGps() == true)
                {
                    initialize(isDriver, gpsLoc);
                }
                else
                {
                    Driver driver = session.getDriver();
                    initialize(isDriver, new GpsLocation(driver.getReportingLatitude(), driver.getReportingLongitude()));
                }
            }
            
        }
    }
    
    /**
     * Resets one seat to a new origin and clears its radii and warning entries, then copies the
     * origin into that seat's session. originLocation and the seat's session must be non-null.
     */
    public void initialize(boolean isDriver, GpsLocation originLocation)
    {
        // Forgetting the previous AVL makes the next AVL be measured against the new origin even
        // if the truck has not moved.
        mPreviousAvlData = null;
        if (isDriver)
        {
            mDriverOriginLocation = originLocation;
            mDriverCurrentRadius = INVALID_RADIUS;
            mDriverNotificationRadius = INVALID_RADIUS;

            mDriverWarningMessageMap.put(CheckWarningType.DISTANCE_WARNING, new FeedbackInformation());
            mDriverWarningMessageMap.put(CheckWarningType.DISTANCE_EXCEEDED, new FeedbackInformation());
        }
        else
        {
            mCoDriverOriginLocation = originLocation;
            mCoDriverCurrentRadius = INVALID_RADIUS;
            mCoDriverNotificationRadius = INVALID_RADIUS;

            mCoDriverWarningMessageMap.put(CheckWarningType.DISTANCE_WARNING, new FeedbackInformation());
            mCoDriverWarningMessageMap.put(CheckWarningType.DISTANCE_EXCEEDED, new FeedbackInformation());
        }
        
        DriverSession session = mLoginApplication.getDriverSession(isDriver);

        boolean needUpdate = false;
        float lat = originLocation.getLatitude();
        // Exact float comparison, so any difference at all in a coordinate counts as a change.
        if (session.getReportingLatitude() != lat)
        {
            session.setReportingLatitude(lat);
            needUpdate = true;
        }
        float lon = originLocation.getLongitude();
        if (session.getReportingLongitude() != lon)
        {
            session.setReportingLongitude(lon);
            needUpdate = true;
        }
        // The session is written to the cache only when a coordinate actually changed.
        if (needUpdate)
        {
            SessionCacheManager.getInstance().updateDriverSession(session);
        }
    }
    
    /**
     * Entry point for validated AVL data; it does nothing when there is no AVL, its GPS is
     * invalid, or its position equals the last processed one.
     */
    public void processAvl()
    {
    	if(mLoginApplication == null) 
    	{
    		return;
    	}
    	
        AvlData avlData = IgnitionGlobals.getValidatedAvl();
        if ((avlData != null) && (avlData.hasValidGps() == true))
        {
            if (mPreviousAvlData != null)
            {
            	// Both coordinates must match exactly for the fix to be skipped; any change,
            	// however small, is processed.
            	if(avlData.getLatitude() == mPreviousAvlData.getLatitude() && 
            	   avlData.getLongitude() == mPreviousAvlData.getLongitude())
            	{
            		return;
            	}
            }
            
        	GpsLocation gpsLocation = new GpsLocation(avlData.getLatitude(), avlData.getLongitude(), avlData.getStateCode());
            boolean validDriverGps = processGpsLocation(true, gpsLocation);
            boolean validCoDriverGps = processGpsLocation(false, gpsLocation);
            
        	// The previous AVL is recorded only when at least one seat's check completed, so a
        	// position rejected for both seats, for example while nobody is logged in, is retried
        	// on the next call.
        	if(validDriverGps | validCoDriverGps) 
        	{
        		mPreviousAvlData = avlData;
        	}
        }
    }
    
    /**
     * Runs the radius check for one seat. It returns false when the seat is not logged in, there
     * is no HOS app or rule, the rule is distance restricted with a nonzero maximum but the origin
     * is invalid. It returns true when the maximum is zero or the check ran to the end.
     */
    private boolean processGpsLocation(boolean isDriver, GpsLocation gpsLocation) 
    {
    	boolean validGps = false;
    	boolean isLogin = isDriver ? mLoginApplication.isLogin() : mLoginApplication.isCoLogin();
        if (isLogin == false)
        {
            return validGps;
        }

        HOSApplication hosApp = HOSApplication.getInstance();
        if (hosApp == null)
        {
        	return validGps;
        }

        IHosRule driverHosRule = isDriver ? hosApp.getDriverHosRule() : hosApp.getCoDriverHosRule();
        if (driverHosRule == null)
        {
        	return validGps;
        }
        
        float maxAirMiles = driverHosRule.getMaximumRadiusDistance();
        // A rule with a nonzero maximum that is not distance restricted returns false, while a
        // zero maximum returns true whatever the restriction flag.
        if ((driverHosRule.isDistanceRestricted() == false) || (maxAirMiles == 0)) 
        {
        	// No need to continue this check if there's no max radius distance or the rule is not distance restricted.
        	return maxAirMiles == 0;
        }
        
        GpsLocation orignalLocation = isDriver ? mDriverOriginLocation : mCoDriverOriginLocation;
        // After clear with no Driver the origin holds invalid coordinates, so the seat is skipped
        // until initialize or clear supplies a valid one.
        if (orignalLocation.isValidGps() == false)
        {
            return validGps;
        }

        // Calculate max radius distance notification distance
        Config config = Config.getInstance();
        // The alert distance is looked up by the seat's driver id for this rule, so the seat must
        // have a session here.
        float hosAlertDistance = config.getHosModule(LoginApplication.getInstance().getDriverSession(isDriver).getDriverId())
                .getNotificationAlertDistance(driverHosRule);
        // Warning threshold example: maximum 150 and alert distance 10 give a notification radius
        // of 140, and the warning fires from 140 up to just below 150.
        float notificationRadiusDistance = maxAirMiles - hosAlertDistance;
        if(isDriver) {
        	mDriverNotificationRadius = notificationRadiusDistance;
        } else {
        	mCoDriverNotificationRadius = notificationRadiusDistance;	
        }
        
        // Calculate distance in km
        double diff = GeoUtils.distance2P(orignalLocation.getLatitude(), orignalLocation.getLongitude(), gpsLocation.getLatitude(), gpsLocation.getLongitude());
        
        // Convert distance from km to air miles
        float airMiles = (float)GeoUtils.kmToAirMile(diff);
        
        FeedbackInformation warningMessage;
        FeedbackInformation exceededMessage;
        if(isDriver) {
	        mDriverCurrentRadius = airMiles;
	        warningMessage = mDriverWarningMessageMap.get(CheckWarningType.DISTANCE_WARNING);
	        exceededMessage = mDriverWarningMessageMap.get(CheckWarningType.DISTANCE_EXCEEDED);
        } else {
        	mCoDriverCurrentRadius = airMiles;
	        warningMessage = mCoDriverWarningMessageMap.get(CheckWarningType.DISTANCE_WARNING);
	        exceededMessage = mCoDriverWarningMessageMap.get(CheckWarningType.DISTANCE_EXCEEDED);
        }

        //When we move back to the center of the circle, reset the notification so next time we cross the
        //threshold the driver is alerted again
        if (airMiles > 0.0 && airMiles < notificationRadiusDistance)
        {
            // Only a warning confirmed as displayed is re-armed; one still Sending or
            // SentButNotDisplayed keeps its send time and state, and a distance of exactly zero
            // never re-arms it.
            if (warningMessage.getEventSendResult().equals(EventSendResult.SentSuccessfully))
            {
                warningMessage.setEventSendTime(null);
                warningMessage.setEventSendResult(EventSendResult.NotSent);
            }
        }
        
        IHosRule fallbackRule = null;
        
        // For rules limited by state, a fix without a state code borrows it from the current
        // validated AVL when one exists.
        if (driverHosRule.isUsStateDistance())
        {
            if (gpsLocation.getStateCode() == GpsLocation.GPS_STATE_CODE_INVALID_VALUE)
            {
            	AvlData avlData = IgnitionGlobals.getValidatedAvl();
            	if(avlData != null)
            	{
            		gpsLocation.setStateCode(avlData.getStateCode());
            	}
            }
            int stateCode = gpsLocation.getStateCode();
            if (stateCode != GpsLocation.GPS_STATE_CODE_INVALID_VALUE)
            {
            	int ruleState = driverHosRule.getRuleJurisdiction();
                
                // && binds tighter than ||, so this reads as (positive maximum and distance at or
                // over it) or state differs from the rule's. For example state 5, rule state 5,
                // 160 miles with a 150 maximum switches with reason intrastate distance exceeded,
                // while state 6 against rule state 5 switches at any distance.
                if (maxAirMiles > 0.0 && airMiles >= maxAirMiles || stateCode != ruleState)
                {
                	String reason = "jurisdiction boundary crossing";
                	if (stateCode == ruleState)
                	{
                		reason = "intrastate distance exceeded";
                	}
                	
                	String message = String.format("processGpsLocation(): state distance restricted: switching to fallback rule due to %1$s. isPrimary: %2$b." ,
                			reason, isDriver);
            		Logger.get().i(LOG_TAG, message);
                    // The returned rule is kept so the exceeded step below does not switch a
                    // second time during the same fix.
                    fallbackRule = hosApp.switchToFallbackRule(isDriver, null);
                }
            }
                     
        }
        
        DTDateTime currentTime = DTDateTime.now();
        final String name = isDriver ? mLoginApplication.getDriverName() : mLoginApplication.getCoDriverName();

        // Warns when the seat is inside the band from the notification radius up to the maximum;
        // with radius 140 and maximum 150, 145 warns and 150 does not.
        if (crossedIntoNotificationRadius(isDriver, maxAirMiles))
        {
            // Send event when crossing warn distance threshold.
            EventSendResult eventSendResult = warningMessage.getEventSendResult();
            // The send time is set when sending and cleared only by the return-to-centre reset
            // above or by a fresh entry, so a warning already sent is not sent again while it is
            // still set.
            if((eventSendResult.equals(EventSendResult.NotSent) ||
               eventSendResult.equals(EventSendResult.SentButNotDisplayed))
               && warningMessage.getEventSendTime() == null)
            {
                Resources resource = IgnitionApp.getContext().getResources();
                String title = resource.getString(R.string.notification_distance_warning_title);
                String content = resource.getString(R.string.notification_distance_warning_content,
                        name, hosAlertDistance);
                Logger.get().i(LOG_TAG, "processGpsLocation(): " + content);
                SerializableFeedback feedback = new DistanceEventFeedback(warningMessage);
                int notificationId = isDriver ? android.R.bool.config_showDefaultAssistant : android.R.bool.config_enableDefaultNotesForWorkProfile;
                Notification notification = createNotification(isDriver, CheckWarningType.DISTANCE_WARNING, notificationId, title, content, feedback); 
                ApplicationManager.getInstance().sendNotification(notification);
                // Marked Sending with a time before any feedback arrives, so later fixes in the
                // band do not send a duplicate while delivery is pending.
                warningMessage.setEventSendResult(EventSendResult.Sending);
                warningMessage.setEventSendTime(currentTime);
            }
        }
        
        // Send event when crossing exceed distance threshold.
        if (airMiles >= maxAirMiles)
        {
            EventSendResult eventSendResult = exceededMessage.getEventSendResult();
            if((eventSendResult.equals(EventSendResult.NotSent) ||
               eventSendResult.equals(EventSendResult.SentButNotDisplayed))
               && exceededMessage.getEventSendTime() == null)
            {
            	// Switches rule here only if the state-distance step did not already do so for
            	// this fix.
            	if(fallbackRule == null)
            	{
            		String message = String.format("processGpsLocation(): maximum radius distance exceeded - switching to fallback rule. isPrimary: %1$b." ,
            				isDriver);
            		Logger.get().i(LOG_TAG, message);
            		fallbackRule = hosApp.switchToFallbackRule(isDriver, null);
            	}
            	
            	// With no fallback rule available the notification text shows an empty rule name.
            	String ruleName = (fallbackRule == null) ? "" : fallbackRule.getRuleName();
            	
                Resources resource = IgnitionApp.getContext().getResources();
                String title = resource.getString(R.string.notification_distance_exceeded_title);
                String content = resource.getString(R.string.notification_distance_exceeded_content, 
                		name, maxAirMiles, ruleName);
                Logger.get().i(LOG_TAG, "processGpsLocation(): " + content);
                SerializableFeedback feedback = new DistanceEventFeedback(exceededMessage);
                int notificationId = isDriver ? android.R.bool.config_showDefaultEmergency : 17891340;
                // Uses the exceeded entry of the map, so a previously undisplayed exceeded
                // notification is reused.
                Notification notification = createNotification(isDriver, CheckWarningType.DISTANCE_EXCEEDED, notificationId, title, content, feedback);
                ApplicationManager.getInstance().sendNotification(notification);
                exceededMessage.setEventSendResult(EventSendResult.Sending);
                exceededMessage.setEventSendTime(currentTime);

                // Resets this seat's origin, radii and warning entry after the exceeded
                // notification; the exceeded entry is kept so it is not resent while the truck
                // stays beyond the maximum radius.
                clear(isDriver);
                (isDriver ? mDriverWarningMessageMap : mCoDriverWarningMessageMap).put(CheckWarningType.DISTANCE_EXCEEDED, exceededMessage);
            }
        }
        // Reached for every fix that passed the earlier checks, whether or not any notification
        // was sent.
        validGps = true;
		return validGps;
    }
    
    /**
     * Measures the AVL position against the seat's origin, stores the result as that seat's
     * current radius and returns it; the origin must be non-null.
     */
    private float calculateCurrentRadius(boolean isDriver, AvlData avlData) 
    {
    	double diff;
    	if(isDriver) 
    	{
	        // Calculate distance in km
	        diff = GeoUtils.distance2P(mDriverOriginLocation.getLatitude(), mDriverOriginLocation.getLongitude(), avlData.getLatitude(), avlData.getLongitude());
	        
	        // Convert distance from km to air miles
	        mDriverCurrentRadius = (float)GeoUtils.kmToAirMile(diff);
	        
	        return mDriverCurrentRadius;
    	} 
    	else
    	{
	        // Calculate distance in km
	        diff = GeoUtils.distance2P(mCoDriverOriginLocation.getLatitude(), mCoDriverOriginLocation.getLongitude(), avlData.getLatitude(), avlData.getLongitude());
	        
	        // Convert distance from km to air miles
	        mCoDriverCurrentRadius = (float)GeoUtils.kmToAirMile(diff);
	        
	        return mCoDriverCurrentRadius;    		
    	}
    }
    
    /**
     * True only when the current radius is at or above the notification radius and strictly below
     * the maximum; with notification radius 140 and maximum 150, 145 gives true and 150 gives
     * false.
     */
    private boolean crossedIntoNotificationRadius(boolean isDriver, float maxAirMiles)
    {
    	float currentDistance;
    	float notificationRadius;
    	if(isDriver)
    	{
    		currentDistance = mDriverCurrentRadius;
    		notificationRadius = mDriverNotificationRadius;
    	}
    	else
    	{
    		currentDistance = mCoDriverCurrentRadius;
    		notificationRadius = mCoDriverNotificationRadius;    		
    	}
    	
    	return currentDistance >= notificationRadius && currentDistance < maxAirMiles;
    }
    
    /**
     * Answers whether the AVL position is at or beyond maxRadius from the seat's origin. It also
     * updates that seat's current radius when measured. It returns false for a null AVL, a
     * maxRadius of zero or less, or a null or invalid origin.
     */
    public boolean checkExceedsMaximumRadius(boolean isDriver, AvlData avlData, float maxRadius) 
    {
    	boolean exceeds = false;

    	GpsLocation originLocation = isDriver ? mDriverOriginLocation : mCoDriverOriginLocation;
    	
    	if(avlData != null && maxRadius > 0 && originLocation != null) 
    	{
    		if(originLocation.isValidGps() == true) 
    		{
    			exceeds = calculateCurrentRadius(isDriver, avlData) >= maxRadius;
    		}
    	}
    	
    	return exceeds;
    }
    
    /**
     * Reuses the stored notification when the earlier send was acknowledged but not displayed;
     * otherwise builds a new one carrying the given feedback. The map entry looked up is the same
     * object the feedback writes into.
     */
    private Notification createNotification(boolean isDriver, CheckWarningType notificationType, int id, String title, String contentText, SerializableFeedback feedback)
    {
        Notification notification = null;
        FeedbackInformation feedbackInformation = isDriver ? 
        		mDriverWarningMessageMap.get(notificationType) : mCoDriverWarningMessageMap.get(notificationType);  
        
        if(feedbackInformation.getEventSendResult() == EventSendResult.SentButNotDisplayed
                && feedbackInformation.getNotification() != null)
        {
            // Notification has been sent but not been displayed, reuse notification object.
            notification = feedbackInformation.getNotification();
        }
        else
        {
            notification = NotificationFactory.create(id, title, contentText, feedback);
        }

        return notification;
    }

	/**
	 * Returns the last stored radius for the chosen seat, which is INVALID_RADIUS until a
	 * measurement has been made since the last reset.
	 */
	public float getDriverCurrentRadius(boolean isDriver) {
		return isDriver ? mDriverCurrentRadius : mCoDriverCurrentRadius;
	}
	
	/**
	 * Mobile GPS is used only as a fallback; any validated AVL with good GPS causes the fix to be
	 * ignored.
	 */
	@Override
	public void onLocationReceived(GpsLocation gpsLocation) {
	    AvlData avlData = IgnitionGlobals.getValidatedAvl();
	    if ((avlData != null) && (avlData.hasValidGps() == true))
	    {
	    	// Only process gps locations from the mobile GPS when no avls are received
	    	return;
	    }
	    
    	if(mLoginApplication == null) 
    	{
    		return;
    	}
    	
	    // Unlike processAvl, there is no unchanged-position check here, so every valid fix is
	    // processed for both seats and the results are not used.
	    if(gpsLocation != null && gpsLocation.isValidGps()) 
	    {
	        processGpsLocation(true, gpsLocation);
	        processGpsLocation(false, gpsLocation);
	        // Forgetting the previous AVL makes the next AVL be processed even if it repeats the
	        // last AVL position.
	        mPreviousAvlData = null;
	    }
	}

	/**
	 * No action is taken when the provider is disabled.
	 */
	@Override
	public void onProviderDisabled(String paramString) {
	}

	/**
	 * No action is taken when the provider is enabled.
	 */
	@Override
	public void onProviderEnabled(String paramString) {
	}
	
    /**
     * Resets the seat chosen by the flag. The origin comes from that seat's Driver reporting
     * coordinates, or from invalid coordinates when there is no Driver. Radii and warning entries
     * are reset and the previous AVL is forgotten. Unlike initialize, it does not write the
     * session.
     */
    public void clear(boolean fromDriverLogInOut)
    {
        Driver driver = mLoginApplication.getDriver(fromDriverLogInOut);
        if (fromDriverLogInOut)
        {
            if(driver != null) 
            {
                mDriverOriginLocation = new GpsLocation(driver.getReportingLatitude(), driver.getReportingLongitude());
            } 
            else
            {
                mDriverOriginLocation = new GpsLocation(GpsLocation.GPS_LATITUDE_INVALID_VALUE, GpsLocation.GPS_LONGITUDE_INVALID_VALUE);
            }
            
            mDriverNotificationRadius = INVALID_RADIUS;
            mDriverCurrentRadius = INVALID_RADIUS;
            mPreviousAvlData = null;
            
            mDriverWarningMessageMap.put(CheckWarningType.DISTANCE_WARNING, new FeedbackInformation());
            mDriverWarningMessageMap.put(CheckWarningType.DISTANCE_EXCEEDED, new FeedbackInformation());
        }
        else
        {
            if(driver != null) 
            {
                mCoDriverOriginLocation = new GpsLocation(driver.getReportingLatitude(), driver.getReportingLongitude());
            } 
            else
            {
                mCoDriverOriginLocation = new GpsLocation(GpsLocation.GPS_LATITUDE_INVALID_VALUE, GpsLocation.GPS_LONGITUDE_INVALID_VALUE);
            }

            mCoDriverNotificationRadius = INVALID_RADIUS;
            mCoDriverCurrentRadius = INVALID_RADIUS;
            mPreviousAvlData = null;
            
            mCoDriverWarningMessageMap.put(CheckWarningType.DISTANCE_WARNING, new FeedbackInformation());
            mCoDriverWarningMessageMap.put(CheckWarningType.DISTANCE_EXCEEDED, new FeedbackInformation());
        }
    }
	
	/**
	 * Runs on the background delivery thread. Actions 2 and 8 clear the driver and co-driver seat
	 * respectively, 16 re-initializes both seats from their sessions, 32 re-initializes only the
	 * driver, and any other value is ignored.
	 */
	private void processDriverChangedEvent(DriverStatusChanged driverStatusChangedEvent)
	{
	    if (driverStatusChangedEvent == null)
        {
            return;
        }
	    
	    int driverAction = driverStatusChangedEvent.getDriverAction();
        
        switch (driverAction)
        {
            case 2:
            {
                clear(true);
                break;
            }
            case 16:
            {
                initialize(true, mLoginApplication.getDriverSession());
                initialize(false, mLoginApplication.getCoDriverSession());
                break;
            }
            case 8:
            {
            	clear(false);
            	break;
            }
            case 32:
            {
            	initialize(true, mLoginApplication.getDriverSession());
            	break;
            }
        }
	}
}
