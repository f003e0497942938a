/*
 * Holds one stop of a trip: planned and actual sites, planned and actual arrival and departure
 * times, status, driver and vehicle identity, and the stop's activities. The site and address
 * getters read the planned site for planned stops and the actual site otherwise, and the geofence
 * getters turn the planned site's radii into meters using its unit code. getTrip finds the owning
 * trip among TripApplication's current and queued trips on demand and caches it. setStopStatus
 * stamps the status time and fills missing actual times. The private writeObject/readObject pair
 * stores a fixed field order whose tail depends on mVersion, and relinks each activity to this
 * stop after reading.
 */
package com.pelrarel.ignition.application.trip.entity;

import android.content.Context;

import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.ISite;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.schedule.StopPolygon;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.xrsmainlibs.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Java serialization of this class goes through the private writeObject/readObject pair below, so
 * that pair together with serialVersionUID decides which stored streams can still be read.
 */
public class StopDetail implements Serializable, IStopDetail
{
    private static final long serialVersionUID = 2074142050283280311L;

    private static final String LOG_TAG = "StopDetail";

    @IgnitionSerializeIndexAnnotation(index=1, type=IgnitionSerializeType.Long,      actualType=Long.class)
    private long mPlanSID;
    @IgnitionSerializeIndexAnnotation(index=2, type=IgnitionSerializeType.String,    actualType=String.class)
    private String mName;
    @IgnitionSerializeIndexAnnotation(index=3, type=IgnitionSerializeType.Interface, actualType=ISite.class)
    private ISite mPlanSite;
    @IgnitionSerializeIndexAnnotation(index=4, type=IgnitionSerializeType.DateTime,  actualType=DTDateTime.class)
    private DTDateTime mArrivalTime;
    @IgnitionSerializeIndexAnnotation(index=5, type=IgnitionSerializeType.DateTime,  actualType=DTDateTime.class)
    private DTDateTime mDepartureTime;
    @IgnitionSerializeIndexAnnotation(index=6, type=IgnitionSerializeType.Byte,      actualType=Byte.class)
    private byte mStatus;
    @IgnitionSerializeIndexAnnotation(index=7, type=IgnitionSerializeType.Interface, actualType=IActivityDetail.class)
    private List<IActivityDetail> mActivities;
    @IgnitionSerializeIndexAnnotation(index=8, type=IgnitionSerializeType.Int,       actualType=Integer.class)
    private int mSequence;
    @IgnitionSerializeIndexAnnotation(index=9, type=IgnitionSerializeType.String,    actualType=String.class)
    private String mNote;
    @IgnitionSerializeIndexAnnotation(index=10, type=IgnitionSerializeType.Long,      actualType=Long.class)
    private long mActualSID;
    @IgnitionSerializeIndexAnnotation(index=11, type=IgnitionSerializeType.DateTime,   actualType=DTDateTime.class)
    private DTDateTime mActualArrivalTime;
    @IgnitionSerializeIndexAnnotation(index=12, type=IgnitionSerializeType.DateTime,   actualType=DTDateTime.class)
    private DTDateTime mActualDepartureTime;
    @IgnitionSerializeIndexAnnotation(index=13, type=IgnitionSerializeType.Long,      actualType=String.class)
    private long mDriverSID;
    @IgnitionSerializeIndexAnnotation(index=14, type=IgnitionSerializeType.String,    actualType=String.class)
    private String mDriverID;
    @IgnitionSerializeIndexAnnotation(index=15, type=IgnitionSerializeType.String,    actualType=String.class)
    private String mDriverName;
    @IgnitionSerializeIndexAnnotation(index=16, type=IgnitionSerializeType.Long,      actualType=String.class)
    private long mVehicleSID;
    @IgnitionSerializeIndexAnnotation(index=17, type=IgnitionSerializeType.String,    actualType=String.class)
    private String mVehicleID;
    @IgnitionSerializeIndexAnnotation(index=18, type=IgnitionSerializeType.Interface, actualType=ISite.class)
    private ISite mActualSite;
    @IgnitionSerializeIndexAnnotation(index=19, type=IgnitionSerializeType.DateTime, actualType=DTDateTime.class)
    private DTDateTime mLastModifiedTime;
    @IgnitionSerializeIndexAnnotation(index=20, type=IgnitionSerializeType.String,    actualType=String.class)
    private String mUnplannedStopUUID;

    @IgnitionSerializeIndexAnnotation(index=21, type=IgnitionSerializeType.String,    actualType=String.class)
    private String mManualSiteID;
    /**
     * mVersion is written after the activities and decides whether mFormNumbers and
     * mOutboundMessageIds follow it in the stream. Within this class only copyFrom and readObject
     * assign it, so a newly built stop has version 0 and omits those fields.
     */
    @IgnitionSerializeIndexAnnotation(index=22,type=IgnitionSerializeType.Byte,actualType = Byte.class)
    private byte mVersion;
    @IgnitionSerializeIndexAnnotation(index=23,type=IgnitionSerializeType.String,actualType = String.class)
    private String mFormNumbers;
    @IgnitionSerializeIndexAnnotation(index=24,type=IgnitionSerializeType.String,actualType = String.class)
    private List<String> mOutboundMessageIds; //List of message IDs of outbound sent messages

    /**
     * Trip ID used by getTrip. When it is empty, the trip is found by matching this stop's
     * unplanned UUID among each candidate trip's stops. It is set by setTrip, copyFrom and
     * readObject.
     */
    private String mTripID = "";
    /**
     * Cached owning trip. writeObject does not store it, so after reading it stays null until
     * getTrip resolves it again.
     */
    private ITripDetail mTrip = null;
    /**
     * Chooses the site that the site and address getters read: the planned site when true, the
     * actual site when false. It defaults to true and is stored by writeObject.
     */
    private boolean mIsPlannedStop = true;
    private static final String TRIP_NOT_INITIALIZED = "";
    /**
     * Stamped with the current time by every setStopStatus call; setStatus leaves it alone.
     */
    private DTDateTime mLastStatusTime;
    /**
     * These four flags are neither serialized nor copied by copyFrom. They read false after
     * deserialization, and the target of a copy keeps its own values.
     */
    private boolean mArrivalMatchedWithOP;
    private boolean mDepartureMatchedWithOP;
    private boolean mIsManualArrived;
    private boolean mIsManualDeparted;

    @Override
    public long getSID() {
        return mPlanSID;
    }

    @Override
    public void setSID(long sid) {
        mPlanSID = sid;
    }

    @Override
    public String getStopName() {
        return mName;
    }

    @Override
    public void setName(String value) {
        mName = value;

    }
    @Override
    public String getManualSiteID() {
        return mManualSiteID;
    }

    @Override
    public void setManualSiteID(String value) {
        mManualSiteID = value;
    }
    @Override
    public ISite getSite() {
        return mPlanSite;
    }

    @Override
    public void setSite(ISite site) {
        mPlanSite = site;

    }

    @Override
    public DTDateTime getArrivalTime()
    {
        return mArrivalTime;
    }

    @Override
    public void setArrivalTime(DTDateTime arrivalTime)
    {
        mArrivalTime = arrivalTime;
    }

    @Override
    public DTDateTime getDepartureTime()
    {
        return mDepartureTime;
    }

    @Override
    public void setDepartureTime(DTDateTime departureTime)
    {
        mDepartureTime = departureTime;
    }

    @Override
    public byte getStatus()
    {
        return mStatus;
    }

    @Override
    public void setStatus(byte value) {
        mStatus = value;
    }

    /**
     * Returns the live list, which may be null. setActivities does not call setStop on the new
     * activities, unlike addActivity.
     */
    @Override
    public List<IActivityDetail> getActivities()
    {
        return mActivities;
    }

    @Override
    public void setActivities(List<IActivityDetail> value)
    {
        mActivities = value;
    }

    /**
     * Returns 0 rather than failing when there is no planned site. The actual site is not
     * consulted here, even for unplanned stops; getLongitude follows the same rule.
     */
    @Override
    public float getLatitude(){
        if (mPlanSite == null) {
            return 0;
        }

        return mPlanSite.getLatitude();
    }

    @Override
    public float getLongitude(){
        if (mPlanSite == null) {
            return 0;
        }

        return mPlanSite.getLongitude();
    }


    @Override
    public int getStopSequence()
    {
        return mSequence;
    }

    @Override
    public void setSequence(int sequence)
    {
        mSequence = sequence;
    }

    @Override
    public DTDateTime getActualArrivalTime()
    {
        return mActualArrivalTime;
    }

    @Override
    public void setActualArrivalTime(DTDateTime actualArrivalTime)
    {
        mActualArrivalTime = actualArrivalTime;
    }

    @Override
    public DTDateTime getActualDepartureTime()
    {
        return mActualDepartureTime;
    }

    @Override
    public void setActualDepartureTime(DTDateTime actualDepartureTime)
    {
        mActualDepartureTime = actualDepartureTime;
    }

    /**
     * Resolves the owning trip on demand. A cached trip is returned at once. Otherwise the current
     * trip is checked first and then each queued trip. A candidate matches by trip ID when mTripID
     * is set, or by this stop's unplanned UUID appearing among the candidate's stops when it is
     * empty. The first match is cached and returned.
     */
    @Override
    public ITripDetail getTrip()
    {
        if (mTrip == null)
        {
            ITripDetail hostTrip = TripApplication.getInstance().getCurrentTrip();
            if (hostTrip != null)
            {
                // Both sides call getUnplannedUUID, which assigns a fresh UUID to any stop that
                // had none. This search can therefore add UUIDs to other stops as a side effect.
                if (StringUtils.isEmpty(mTripID))
                {
                    List<IStopDetail> stops = hostTrip.getStops();
                    if (stops != null) {
                        for (IStopDetail stop : stops) {
                            if (stop.getUnplannedUUID().equals(getUnplannedUUID())) {
                                mTrip = hostTrip;
                                return mTrip;
                            }
                        }
                    }
                }
                else if (mTripID.equals(hostTrip.getID()))
                {
                    mTrip = hostTrip;
                    return mTrip;
                }
            }

            // Control reaches here when there is no current trip or it did not match. Queued trips
            // are checked in list order, and the first match wins.
            List<ITripDetail> queuedTrips = TripApplication.getInstance().getQueuedTrips();
            for (ITripDetail trip : queuedTrips)
            {
                if (StringUtils.isEmpty(mTripID))
                {
                    List<IStopDetail> stops = trip.getStops();
                    if (stops != null) {
                        for (IStopDetail stop : stops) {
                            if (stop.getUnplannedUUID().equals(getUnplannedUUID())) {
                                mTrip = trip;
                                return mTrip;
                            }
                        }
                    }
                }
                else if (mTripID.equals(trip.getID()))
                {
                    mTrip = trip;
                    return mTrip;
                }
            }
        }

        // Null when no trip matched. Nothing is cached in that case, so the next call searches
        // again.
        return mTrip;
    }

    /**
     * Storing the ID as well as the reference lets a deserialized stop find this trip again
     * through getTrip, because writeObject stores only mTripID.
     */
    @Override
    public void setTrip(ITripDetail trip)
    {
        mTripID = trip.getID();
        mTrip = trip;
    }

    @Override
    public int getActivitiesCount()
    {
        return (mActivities == null) ? 0 : mActivities.size();
    }

    /**
     * Returns null for an index past the end or when there are no activities.
     */
    @Override
    public IActivityDetail getActivityDetail(int index)
    {
        if (mActivities != null && index <mActivities.size() )
            return mActivities.get(index);
        else
            return null;
    }

    /**
     * The stop back-reference is set before the activity joins the list, so every activity added
     * here points at this stop. Null activities are ignored, and the list is created on first use.
     */
    @Override
    public void addActivity(IActivityDetail activity){
        if (activity == null){
            return;
        }
        if (mActivities == null){
            mActivities = new ArrayList<>();
        }

        activity.setStop(this);
        mActivities.add(activity);
    }
    /**
     * With isSID true, the id is parsed as a long. A value that does not parse, such as "12a", is
     * logged and gives null. With isSID false, the id is matched against each activity's UUID.
     */
    @Override
    public IActivityDetail getActivityById(String id, boolean isSID)
    {
        if(isSID){
            try{
                Long sid = Long.valueOf(id);
                return getActivityBySID(sid);
            } catch (Exception e) {
                e.printStackTrace();
                SysLog.error(SysLog.SL_MODULE_TRIP, LOG_TAG, "Can't parse id:" + id + " to long.", e);
            }
        }else{
            return getActivityByUUID(id);
        }
        return null;
    }

    /**
     * A SID of 0 counts as no SID and returns null without searching. Otherwise the first activity
     * with that SID is returned.
     */
    @Override
    public IActivityDetail getActivityBySID(long activitySID)
    {
        if (null == mActivities || activitySID == 0)
        {
            return null;
        }

        for (IActivityDetail activity : mActivities)
        {
            if (activitySID == activity.getSID())
            {
                return activity;
            }
        }

        return null;
    }

    /**
     * Comparing with activityUUID.equals means activities whose UUID is null are skipped rather
     * than causing a failure. The first match is returned.
     */
    @Override
    public IActivityDetail getActivityByUUID(String activityUUID)
    {
        if (null == mActivities || activityUUID == null)
        {
            return null;
        }

        for (IActivityDetail activity : mActivities)
        {
            if(activityUUID.equals(activity.getActivityUUID()))
            {
                return activity;
            }
        }

        return null;
    }

    /**
     * Planned stops read only the planned site and unplanned stops only the actual site. When the
     * chosen site is null, the R.string.na resource text is returned, not the other site's ID.
     * getSiteName works the same way.
     */
    @Override
    public String getSiteID()
    {
        if (mIsPlannedStop && mPlanSite != null){
            return mPlanSite.getSiteId();
        }
        if (!mIsPlannedStop && mActualSite != null){
            return mActualSite.getSiteId();
        }
        return IgnitionApp.getContext().getString(R.string.na);
    }

    @Override
    public String getSiteName()
    {
        if (mIsPlannedStop && mPlanSite != null){
            return mPlanSite.getSiteName();
        }
        if (!mIsPlannedStop && mActualSite != null){
            return mActualSite.getSiteName();
        }
        return IgnitionApp.getContext().getString(R.string.na);
    }

    /**
     * Like getSiteID, but returns null instead of placeholder text when the chosen site is
     * missing. getCity, getState, getZipCode and getTelephone follow the same rule.
     */
    @Override
    public String getAddress()
    {
        if(mIsPlannedStop&& mPlanSite!= null){
            return mPlanSite.getAddress();
        }
        if (!mIsPlannedStop && mActualSite != null){
            return mActualSite.getAddress();
        }
        return  null;
    }

    @Override
    public String getCity()
    {
        if(mIsPlannedStop&& mPlanSite!= null){
            return mPlanSite.getCity();
        }
        if (!mIsPlannedStop && mActualSite != null){
            return mActualSite.getCity();
        }
        return  null;
    }

    @Override
    public String getState()
    {
        if(mIsPlannedStop&& mPlanSite!= null){
            return mPlanSite.getState();
        }
        if (!mIsPlannedStop && mActualSite != null){
            return mActualSite.getState();
        }
        return  null;
    }

    @Override
    public String getZipCode()
    {
        if(mIsPlannedStop&& mPlanSite!= null){
            return mPlanSite.getZipCode();
        }
        if (!mIsPlannedStop && mActualSite != null){
            return mActualSite.getZipCode();
        }
        return  null;
    }

    @Override
    public String getTelephone()
    {
        if(mIsPlannedStop&& mPlanSite!= null){
            return mPlanSite.getTelephone();
        }
        if (!mIsPlannedStop && mActualSite != null){
            return mActualSite.getTelephone();
        }
        return  null;
    }

    /**
     * Only all-digit strings are reformatted. For example, "12345678901" has 11 digits and a
     * leading 1, so it becomes "2345678901" and then "234-567-8901", while "1234567" becomes
     * "123-4567". Digit strings of other lengths, and any string holding a non-digit, come back
     * unchanged.
     */
    @Override
    public String getFormattedTelephone() {
        String telephone = getTelephone();

        // make sure that telephone number is a valid string
        if (StringUtils.isEmpty(telephone))
        {
            return null;
        }

        // Check to see if it's a numeric string.  If so, format it as a North American number.
        Pattern patternTel = Pattern.compile("[0-9]*");
        // matches() requires the whole string to be digits under [0-9]*. The empty string would
        // match, but it was already turned away above.
        Matcher matcherTel = patternTel.matcher(telephone);
        if (matcherTel.matches())
        {
            // for North America's numbering plan (NANP)
            if (telephone.startsWith("1") && 11 == telephone.length())
            {
                telephone = telephone.substring(1);
            }
            if (7 == telephone.length())
            {
                telephone = telephone.substring(0, 3) + "-" + telephone.substring(3, 7);
            }
            else if (10 == telephone.length())
            {
                telephone = telephone.substring(0, 3) + "-" + telephone.substring(3, 6) + "-" + telephone.substring(6, 10);
            }
        }

        return telephone;
    }

    /**
     * Same value as getStatus, widened to int. setStatus stores the byte directly, without the
     * time stamping that setStopStatus does.
     */
    @Override
    public int getStopStatus() {
        return mStatus;
    }

    /**
     * Assigns a generated UUID the first time this is read while the field is empty. Later calls
     * on this instance, including those from getTrip, copyFrom and writeObject, then see the same
     * value.
     */
    @Override
    public String getUnplannedUUID() {

        if (StringUtils.isEmpty(mUnplannedStopUUID))
        {
            mUnplannedStopUUID = VehicleApplication.generateUuid();
        }
        return mUnplannedStopUUID;
    }

    @Override
    public void setUnplannedUUID(String uuid) {
        mUnplannedStopUUID = uuid;
    }

    /**
     * The int is narrowed to a byte, so a value outside -128..127 wraps; 258 becomes 2. Every call
     * restamps mLastStatusTime. An actual time is filled only while it is still null or equals one
     * of the two NONE sentinels, so setting 2 twice keeps the first arrival time. Moving straight
     * to 3 fills only the departure time and leaves the arrival as it was.
     */
    @Override
    public void setStopStatus(int status) {

        mStatus = (byte) status;
        DTDateTime now = DTDateTime.now();
        setLastStopStatusTime(now);
        // 2 = in progress, 3 = complete
        if (mStatus == 2){
            if (mActualArrivalTime == null  ||
                mActualArrivalTime.isEq(IgnitionGlobals.NONE_DATE_TIME) ||
                mActualArrivalTime.isEq(IgnitionGlobals.NONE_DATE_TIME_MOBILE)){
                mActualArrivalTime = now;
            }
        }else if (mStatus == 3){
            if (mActualDepartureTime == null  ||
                mActualDepartureTime.isEq(IgnitionGlobals.NONE_DATE_TIME) ||
                mActualDepartureTime.isEq(IgnitionGlobals.NONE_DATE_TIME_MOBILE)){
                mActualDepartureTime = now;
            }
        }
    }

    /**
     * Returns an empty string when there is no planned site. Otherwise it returns the site's
     * departure geocode type as converted by GeoCodeType. The arrival and geofence-unit variants
     * below follow the same pattern.
     */
    @SuppressWarnings("ReferenceEquality")
    @Override
    public String getStopDepartureGeoCodeType(){
        if(mPlanSite==null){
            return "";
        }
        return GeoCodeType.geoTypeToString(mPlanSite.getDepartureGeoCodeType());
    }

    @SuppressWarnings("ReferenceEquality")
    @Override
    public String getStopArrivalGeoCodeType(){
        if(mPlanSite==null){
            return "";
        }
        return GeoCodeType.geoTypeToString(mPlanSite.getArrivalGeoCodeType());
    }

    @SuppressWarnings("ReferenceEquality")
    @Override
    public String getStopGeoFenceUM(){
        if(mPlanSite==null){
            return "";
        }
        return GeoFenceUM.toString(mPlanSite.getGeoFenceUM());
    }

    /**
     * Null when there is no planned site or when its coordinates fail GpsLocation.isValidGps, so a
     * non-null result has already passed that check.
     */
    @Override
    public GpsLocation getStopGeoLocation(){
        GpsLocation geoLocation = null;
        if(mPlanSite!=null){
            geoLocation = new GpsLocation(mPlanSite.getLatitude(),mPlanSite.getLongitude());
            if( !geoLocation.isValidGps()){
                geoLocation = null;
            }
        }
        return geoLocation;
    }

    /**
     * -1 means no usable radius: either there is no planned site or its unit code is unknown to
     * getRadiusInMeters. The null check must come first, because getRadiusInMeters dereferences
     * mPlanSite without checking it.
     */
    @Override
    public double getDepartureRadiusMeters(){
        if(mPlanSite==null){
            return -1;
        }
        return getRadiusInMeters(mPlanSite.getDepartureRadius());
    }

    @Override
    public double getArrivalRadiusMeters(){
        if(mPlanSite==null){
            return -1;
        }
        return getRadiusInMeters(mPlanSite.getArrivalRadius());
    }

    /**
     * Builds a new StopPolygon from the site's departure points on each call. Returns null when
     * the site or its point list is missing or empty.
     */
    @Override
    public StopPolygon getDeparturePolygon(){
        if(mPlanSite!=null&&mPlanSite.getDeparturePolygonPoints()!=null&&mPlanSite.getDeparturePolygonPoints().size()>0){
            return new StopPolygon(mPlanSite.getDeparturePolygonPoints());
        }else{
            return null;
        }
    }

    @Override
    public StopPolygon getArrivalPolygon(){
        if(mPlanSite !=null&&mPlanSite.getArrivalPolygonPoints()!=null&&mPlanSite.getArrivalPolygonPoints().size()>0){
            return new StopPolygon(mPlanSite.getArrivalPolygonPoints());
        }else{
            return null;
        }
    }

    /**
     * Null when the planned arrival is empty or equals NONE_DATE_TIME; otherwise the planned
     * arrival converted to local time. getStopLocalDateTimeByConfig returns this same value.
     */
    @Override
    public DTDateTime getPlanDateTimeForSort(){
        if(DTUtils.isEmptyTime(getArrivalTime())||getArrivalTime().isEq(IgnitionGlobals.NONE_DATE_TIME)){
            return null;
        }else {
            return DTUtils.toLocal(getArrivalTime());
        }
    }

    @Override
    public void setIsPlannedStop(boolean isPlannedStop){
        this.mIsPlannedStop = isPlannedStop;
    }

    @Override
    public void copyFrom(IStopDetail anotherStop)
    {
        if (anotherStop == null)
        {
            return;
        }

        // This is a shallow copy. The site, time and list objects are shared with anotherStop, not
        // duplicated. The OP-match and manual flags are not copied, and mVersion is copied only
        // when anotherStop is a StopDetail.
        mPlanSID = anotherStop.getSID();
        mName = anotherStop.getStopName();
        mPlanSite = anotherStop.getSite();
        mArrivalTime = anotherStop.getArrivalTime();
        mDepartureTime = anotherStop.getDepartureTime();
        // mStatus is assigned directly, so unlike setStopStatus no status or actual times are
        // stamped.
        mStatus = anotherStop.getStatus();
        mSequence = anotherStop.getStopSequence();
        mNote = anotherStop.getNote();
        mActualSID = anotherStop.getActualSID();
        mActualArrivalTime = anotherStop.getActualArrivalTime();
        mActualDepartureTime = anotherStop.getActualDepartureTime();
        mDriverSID = anotherStop.getDriverSID();
        mDriverID = anotherStop.getDriverId();
        mDriverName = anotherStop.getDriverName();
        mVehicleSID = anotherStop.getVehicleSID();
        mVehicleID = anotherStop.getVehicleID();
        mActualSite = anotherStop.getActualSite();
        mLastModifiedTime = anotherStop.getLastModifiedTime();
        mFormNumbers = anotherStop.getFormNumbers();
        mOutboundMessageIds = anotherStop.getOutboundMessageIds();
        if (anotherStop instanceof StopDetail) {
            mVersion = ((StopDetail) anotherStop).mVersion;
        }
        mLastStatusTime = anotherStop.getLastStopStatusTime();
        // Calling getUnplannedUUID on anotherStop assigns it a UUID if it had none, and both stops
        // then hold that value.
        mUnplannedStopUUID = anotherStop.getUnplannedUUID();
        mIsPlannedStop = anotherStop.isPlannedStop();
        mManualSiteID = anotherStop.getManualSiteID();

        // anotherStop.getTrip() may run its own lookup. The trip ID is taken from the result, so
        // mTrip and mTripID agree, with "" when no trip is found.
        ITripDetail trip = anotherStop.getTrip();
        mTrip = trip;
        mTripID = (null==trip ? "": trip.getID());

        // The activity list is shared, and copyFrom does not call setStop, so each activity keeps
        // pointing at whatever stop it pointed at before.
        mActivities = anotherStop.getActivities();
    }

    /**
     * Refreshes only the activities, planned times and note from stopDetail. Status, actual times,
     * sites and identity stay as they are, and the activity list is shared rather than copied.
     */
    @Override
    public void updateInProgressStop(IStopDetail stopDetail) {
        if (stopDetail == null){
            return;
        }
        mActivities = stopDetail.getActivities();
        mArrivalTime = stopDetail.getArrivalTime();
        mDepartureTime = stopDetail.getDepartureTime();
        mNote = stopDetail.getNote();
    }

    /**
     * Each activity is printed followed by ", ". The form numbers and message IDs appear only when
     * mVersion is at least 2, the same condition writeObject uses for those fields.
     */
    @Override
    public String toString()
    {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append("{mSID=" + mPlanSID + ", ");
        strBldr.append("mName=" + mName + ", ");
        strBldr.append("mPlanSite=");
        if(mPlanSite!=null){
            strBldr.append(mPlanSite.toString());
        }else{
            strBldr.append("null");
        }
        strBldr.append(", mActivities={");
        if(mActivities != null){
            for (IActivityDetail activityDetail:mActivities) {
                strBldr.append(activityDetail.toString() + ", ");
            }
        }else{
            strBldr.append("null");
        }
        strBldr.append("}, ");
        strBldr.append("mArrivalTime=" + mArrivalTime + ", ");
        strBldr.append("mDepartureTime=" + mDepartureTime + ", ");
        strBldr.append("mStatus=" + StopStatus.statusToString(mStatus) + ", ");
        strBldr.append("mSequence=" + mSequence + ", ");
        strBldr.append("mNote=" + mNote + ", ");
        strBldr.append("mActualSID=" + mActualSID + ", ");
        strBldr.append("mActualArrivalTime=" + mActualArrivalTime + ", ");
        strBldr.append("mActualDepartureTime=" + mActualDepartureTime + ", ");
        strBldr.append("mDriverSID=" + mDriverSID + ", ");
        strBldr.append("mDriverID=" + mDriverID + ", ");
        strBldr.append("mDriverName=" + mDriverName + ", ");
        strBldr.append("mVehicleSID=" + mVehicleSID + ", ");
        strBldr.append("mVehicleID=" + mVehicleID + ", ");
        strBldr.append("mActualSite=");
        if(mActualSite!=null){
            strBldr.append(mActualSite.toString());
        }else{
            strBldr.append("null");
        }
        strBldr.append(", ");

        strBldr.append("mLastModifiedTime=" + mLastModifiedTime + ", ");
        strBldr.append("UUID=" + mUnplannedStopUUID+ ", ");
        strBldr.append("Is Planned stop=" + (mIsPlannedStop ? "True" : "False") + ", ");
        strBldr.append("mManualSiteID=" + mManualSiteID + ", ");
        strBldr.append("mVersion=" + mVersion);
        //from version 2 on, append form numbers and outboundMessageIds
        if(mVersion >= 2) {
            strBldr.append(", ");
            strBldr.append("mFormNumbers=" + mFormNumbers + ", ");
            strBldr.append("mOutboundMessageIds={");
            if (mOutboundMessageIds != null) {
                for (String outboundMessageId : mOutboundMessageIds) {
                    strBldr.append(outboundMessageId + ", ");
                }
            }
            strBldr.append("}");
        }
        strBldr.append("}");
        return (strBldr.toString());
    }

    /**
     * Converts a radius from the planned site's unit to meters. For example, 100 feet gives 30.48,
     * 2 kilometers gives 2000, and 0.5 mile gives 804.672. An unknown code is logged and gives -1.
     * Callers must make sure mPlanSite is non-null.
     */
    private double getRadiusInMeters(double radius){
        // unit codes: 1 = feet, 2 = kilometer, 3 = meter, 4 = mile
        switch (mPlanSite.getGeoFenceUM()){
            case 1:
                radius *= 0.3048;
                break;
            case 3:
                break;
            case 4:
                radius *= 1609.344;
                break;
            case 2:
                radius *= 1000.0;
                break;
            default:
                SysLog.error(SysLog.SL_MODULE_SCHEDULE, LOG_TAG, "StopDetail.getRadiusInMeters() error. Radius unit code:" + mPlanSite.getGeoFenceUM() + " is not correct!", null);
                radius = -1;
        }
        return radius;
    }

    /**
     * True for status 2 only. isActive also accepts 1, the value isNotStart tests, and isComplete
     * tests for 3.
     */
    @Override
    public boolean isInProgress(){
        if (mStatus == 2){
            return true;
        }

        return  false;
    }

    @Override
    public boolean isActive(){
        if (mStatus == 2 || mStatus == 1){
            return true;
        }

        return false;
    }

    @Override
    public boolean isNotStart(){
        if (mStatus == 1){
            return true;
        }

        return  false;
    }

    @Override
    public boolean isComplete(){
        if (mStatus == 3){
            return true;
        }

        return  false;
    }

    /**
     * Reads the cached mTrip directly instead of calling getTrip, so it returns false until the
     * trip has been resolved or set.
     */
    @Override
    public boolean isHostTripInprogress()
    {
        if (mTrip != null && (mTrip.getStatus() == 3))
        {
            return true;
        }
        return false;
    }

    /**
     * Decimal text of the planned SID: 42 gives "42", and an unset SID gives "0".
     */
    @Override
    public String getStopId(){

        return "" + mPlanSID;
    }
    @Override
    public DTDateTime getLastStopStatusTime() {
        return mLastStatusTime;
    }

    @Override
    public void setLastStopStatusTime(DTDateTime time) {
        mLastStatusTime = time;
    }

    @Override
    public boolean isPlannedStop() {
        return mIsPlannedStop;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // writeObject() & readObject()
    //////////////////////////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        // The write order must match readObject field for field. New fields belong after the
        // version byte, behind a version check, as mFormNumbers and mOutboundMessageIds are. Null
        // strings are written as "" and null times as 0, so they read back as "" and as
        // DTDateTime(0), not as null.
        out.writeLong(mPlanSID);
        out.writeUTF(StringUtils.notNullStr(mName));
        out.writeObject(mPlanSite);
        // mTripID is written in place of the trip itself; getTrip uses it to find the trip again
        // after reading.
        out.writeUTF(StringUtils.notNullStr(mTripID));
        out.writeLong((null==mArrivalTime ? 0 : mArrivalTime.getTime()));
        out.writeLong((null==mDepartureTime ? 0 : mDepartureTime.getTime()));
        out.writeByte(mStatus);
        out.writeInt(mSequence);
        out.writeUTF(StringUtils.notNullStr(mNote));
        out.writeLong(mActualSID);
        out.writeLong((null==mActualArrivalTime ? 0 : mActualArrivalTime.getTime()));
        out.writeLong((null==mActualDepartureTime ? 0 : mActualDepartureTime.getTime()));
        out.writeLong(mDriverSID);
        out.writeUTF(StringUtils.notNullStr(mDriverID));
        out.writeUTF(StringUtils.notNullStr(mDriverName));
        out.writeLong(mVehicleSID);
        out.writeUTF(StringUtils.notNullStr(mVehicleID));
        out.writeObject(mActualSite);
        out.writeLong((null==mLastModifiedTime ? 0 : mLastModifiedTime.getTime()));

        // getUnplannedUUID is called instead of reading the field, so serializing assigns a UUID
        // to a stop that lacked one.
        out.writeUTF(StringUtils.notNullStr(getUnplannedUUID()));
        out.writeLong(null == mLastStatusTime ? 0 : mLastStatusTime.getTime());
        out.writeBoolean(mIsPlannedStop);
        out.writeUTF(StringUtils.notNullStr(mManualSiteID));
        out.writeObject(mActivities);
        // A stream whose version is below 2 ends after this byte.
        out.writeByte(mVersion);
        if(mVersion >= 2) {
            out.writeUTF(StringUtils.notNullStr(mFormNumbers));
            out.writeObject(mOutboundMessageIds);
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeObject writes. mTrip, the OP-match flags and the manual
        // flags are not in the stream, so they keep their default values.
        mPlanSID = in.readLong();
        mName = in.readUTF();
        mPlanSite = (ISite)in.readObject();
        mTripID = in.readUTF();
        mArrivalTime = new DTDateTime(in.readLong());
        mDepartureTime = new DTDateTime(in.readLong());
        mStatus = in.readByte();
        mSequence = in.readInt();
        mNote = in.readUTF();
        mActualSID = in.readLong();
        mActualArrivalTime = new DTDateTime(in.readLong());
        mActualDepartureTime = new DTDateTime(in.readLong());
        mDriverSID = in.readLong();
        mDriverID = in.readUTF();
        mDriverName = in.readUTF();
        mVehicleSID = in.readLong();
        mVehicleID = in.readUTF();
        mActualSite = (ISite)in.readObject();
        mLastModifiedTime = new DTDateTime(in.readLong());
        mUnplannedStopUUID = in.readUTF();
        mLastStatusTime = new DTDateTime(in.readLong());
        mIsPlannedStop = in.readBoolean();
        mManualSiteID = in.readUTF();
        mActivities = (List)in.readObject();
        // Each activity is pointed back at this instance after reading, the same link addActivity
        // sets.
        if(mActivities != null)
        {
            for(IActivityDetail activityDetail:mActivities) {
                activityDetail.setStop(this);
            }
        }
        mVersion = in.readByte();
        // Streams with a version below 2 leave mFormNumbers and mOutboundMessageIds null.
        if (mVersion >= 2) {
            mFormNumbers = in.readUTF();
            mOutboundMessageIds = (List)in.readObject();
        }
    }

    /**
     * Logs the stop and then hands it to TripManager. The site ID in the log text follows the
     * planned/actual site rule of getSiteID.
     */
    @Override
    public void triggerArrival() {
        Logger.get().v(LOG_TAG, "triggerArrival(): Trigger for stop: " + getStopId() + ", Stop Name: " + getStopName() + " ,Site ID: " + getSiteID());
        TripManager.getInstance().triggerArrival(this);
    }

    @Override
    public void triggerDeparture() {
        Logger.get().v(LOG_TAG, "triggerDeparture(): Trigger for stop: " + getStopId() + ", Stop Name: "+ getStopName() + " ,Site ID: " + getSiteID());
        TripManager.getInstance().triggerDeparture(this);
    }

    @Override
    public void triggerDetention() {
        TripManager.getInstance().triggerDetention(this);
    }

    /**
     * The factory supplies the base content. Stop and site names are appended in brackets for
     * display and as period-separated sentences for speech. For example, content "Arrived", stop
     * "S1" and site "Yard" give "Arrived [S1] [Yard]" and "Arrived. S1. Yard".
     */
    @Override
    public Notification createArrivalNotification(SerializableFeedback fb) {

        Notification n = NotificationFactory.create(Event.TRIP_STOP_ARRIVED_CURRENT, fb);
        n.setNotificationPriority(3);

        n.setTTSNeeded(true);
        String content = n.getNotificationContent();
        String stopName = getStopName();
        String siteName = getSiteName();
        n.setNotificationContent(String.format("%1$s [%2$s] [%3$s]", content, stopName, siteName));
        n.setTtsText(String.format("%1$s. %2$s. %3$s", content, stopName, siteName));
        return n;
    }

    /**
     * The stop name, wrapped in brackets, is the argument to the departing message resource. The
     * site name is then appended in brackets for display and without brackets for speech.
     */
    @Override
    public Notification createDepartureNotification(SerializableFeedback fb) {

        String siteName = getSiteName();
        String departingContent = IgnitionApp.getStringByResId(R.string.notification_stop_auto_departing_message_content,
                "[" + getStopName() + "]");
        String returnContent= String.format("%1$s [%2$s]", departingContent, siteName);
        String returnTTSContent= String.format("%1$s %2$s", departingContent, siteName);

        // create and insert the new departure notification
        Notification n = NotificationFactory.create(3,
                Event.TRIP_STOP_DEPARTURE,
                IgnitionApp.getStringByResId(R.string.notification_stop_notification_dialog_title_departure),
                returnContent,
                returnTTSContent,
                fb);

        n.setNotificationPriority(3);
        n.setTTSNeeded(true);

        return n;
    }

    @Override
    public String getWidgetTitle() {
        return getStopName();
    }

    /**
     * Shows the planned arrival in local time. When the arrival is empty or equals NONE_DATE_TIME,
     * it shows the no-stop-time resource text instead, which is the same test
     * getPlanDateTimeForSort uses.
     */
    @Override
    public String getWidgetTime() {
        if(DTUtils.isEmptyTime(getArrivalTime())||getArrivalTime().isEq(IgnitionGlobals.NONE_DATE_TIME)){
            return IgnitionApp.getStringByResId(R.string.schedule_no_stop_time);
        }
        return DTUtils.toLocal(getArrivalTime()).toString("hh:mm:ss");
    }

    /**
     * Street, city and state come from whichever site the planned flag selects, joined by genAddr.
     */
    @Override
    public String getWidgetContent() {
        return genAddr(getAddress(),getCity(),getState());
    }

    @Override
    public void onStopWidgetClick(Context c) {
        TripApplication.getInstance().startTripListScreen(c, 1);
    }

    @Override
    public DTDateTime getStopLocalDateTimeByConfig() {
        return getPlanDateTimeForSort();
    }

    /**
     * Joins the non-empty parts with ", " and skips empty or null ones. ("A", null, "C") gives "A,
     * C", and three empty parts give "".
     */
    private String genAddr(String street, String city, String state){
        StringBuilder build = new StringBuilder();
        if (!StringUtils.isEmpty(street)){
            build.append(street);
        }
        if (!StringUtils.isEmpty(city)){
            if (build.length() != 0){
                build.append(", ");
            }
            build.append(city);
        }
        if (!StringUtils.isEmpty(state)){
            if (build.length() != 0){
                build.append(", ");
            }
            build.append(state);
        }

        return build.toString();
    }

    /**
     * Unplanned stops always count as valid. A planned stop is valid only when it has a planned
     * site whose coordinates pass isValidGps.
     */
    @Override
    public boolean isStopLocationValid() {
        boolean retVal = true;
        if (isPlannedStop()) {
            if (mPlanSite != null) {
                GpsLocation gpsLocation = new GpsLocation(mPlanSite.getLatitude(), mPlanSite.getLongitude());
                retVal = gpsLocation.isValidGps();
            }
            else {
                retVal = false;
            }
        }

        return retVal;
    }

    @Override
    public String getNote() {
        return mNote;
    }

    @Override
    public void setNote(String note) {
        this.mNote = note;
    }

    @Override
    public long getActualSID() {
        return mActualSID;
    }

    @Override
    public void setActualSID(long actualSID) {
        this.mActualSID = actualSID;
    }

    @Override
    public long getDriverSID() {
        return mDriverSID;
    }

    @Override
    public void setDriverSID(long driverSID) {
        this.mDriverSID = driverSID;
    }

    @Override
    public String getDriverId() {
        return mDriverID;
    }

    @Override
    public void setDriverId(String driverId) {
        this.mDriverID = driverId;
    }

    @Override
    public String getDriverName() {
        return mDriverName;
    }

    @Override
    public void setDriverName(String driverName) {
        this.mDriverName = driverName;
    }

    @Override
    public long getVehicleSID() {
        return mVehicleSID;
    }

    @Override
    public void setVehicleSID(long vehicleSID) {
        this.mVehicleSID = vehicleSID;
    }

    @Override
    public String getVehicleID() {
        return mVehicleID;
    }

    @Override
    public void setVehicleID(String vehicleID) {
        this.mVehicleID = vehicleID;
    }

    @Override
    public ISite getActualSite() {
        return mActualSite;
    }

    @Override
    public void setActualSite(ISite actualSite) {
        this.mActualSite = actualSite;
    }

    @Override
    public DTDateTime getLastModifiedTime() {
        return mLastModifiedTime;
    }

    @Override
    public void setLastModifiedTime(DTDateTime lastModifiedTime) {
        this.mLastModifiedTime = lastModifiedTime;
    }

    @Override
    public boolean isManualArrived() {
        return mIsManualArrived;
    }

    @Override
    public void setIsManualArrived(boolean isManualArrived) {
        this.mIsManualArrived = isManualArrived;
    }

    @Override
    public boolean isManualDeparted() {
        return mIsManualDeparted;
    }

    @Override
    public void setIsManualDeparted(boolean isManualDeparted) {
        this.mIsManualDeparted = isManualDeparted;
    }

    @Override
    public boolean isLastDomicileStop() {

        // Example: in a trip of 5 stops, this stop with sequence 5, a site type of 2 and status 2
        // returns true. The same stop with sequence 4 or status 3 returns false.
        if (mPlanSite == null) {
            return false;
        }

        // getTrip can return null, and then the stop does not count as last. The stop counts as
        // last when its sequence equals the number of stops in the trip.
        ITripDetail trip = getTrip();
        if (trip == null) {
            return false;
        }
        List<IStopDetail> stopDetails = trip.getStops();

        // site type 2 is a domicile, stop status 2 is in progress
        return mPlanSite.getSiteType() == 2 && mSequence == stopDetails.size() && mStatus == 2;
    }

    @Override
    public boolean isArrivalMatchedWithOP() {
        return mArrivalMatchedWithOP;
    }

    @Override
    public void setArrivalMatchedWithOP(boolean arrivalMatchedWithOP) {
        this.mArrivalMatchedWithOP = arrivalMatchedWithOP;
    }

    @Override
    public boolean isDepartureMatchedWithOP() {
        return mDepartureMatchedWithOP;
    }

    @Override
    public void setDepartureMatchedWithOP(boolean departureMatchedWithOP) {
        this.mDepartureMatchedWithOP = departureMatchedWithOP;
    }

    /**
     * Orders stops by ascending sequence. Equal sequences compare as 0, so sorting does not
     * separate them further.
     */
    @Override
    public int compareTo(IStop other) {
        // Sequences are compared as numbers.
        return Integer.compare(getStopSequence(), other.getStopSequence());
    }

    /**
     * Fixed values: nothing in this class varies the detention frequency, the cancel flag or the
     * stop type.
     */
    @Override
    public int getDetentionFrequency() {
        return -1;
    }

    @Override
    public boolean isCancelPending() {
        return false;
    }

    @Override
    public int getStopType() {
        return 2;
    }

    @Override
    public String getFormNumbers() {
        return mFormNumbers;
    }

    /**
     * Returns the stored list itself, which copyFrom may share with another stop, so changes made
     * through it affect every stop that holds it.
     */
    @Override
    public List<String> getOutboundMessageIds() {
        return mOutboundMessageIds;
    }
}
