package com.pelrarel.ignition.application.schedule;

import android.content.Context;
import android.os.Parcel;

import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.xrsmainlibs.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScheduleStop implements IScheduleStop
{
    public static final String LOCATION_INSITE   = "InSite";
    public static final String LOCATION_OUTSITE  = "OutSite";
    public static final String LOCATION_UNKNOWN  = "UnKnown";
    public static final String SCHEDULE_TYPE_DEPART = "Depart";
    public static final String SCHEDULE_TYPE_ARRIVAL = "Arrive";
    public static final String SCHEDULE_TYPE_BIDIRECTIONAL = "Bidirectional";

    private static final String LOG_TAG = ScheduleStop.class.getSimpleName();
    private static final String REGULAR_EXPRESSION_MM_DD_YYYY_HH_MM_SS_AA = "[0-9]{2}/[0-9]{2}/[0-9]{4} [0-9]{2}:[0-9]{2}:[0-9]{2} [A-Z]{2}";
    private static final String REGULAR_EXPRESSION_MM_DD_YYYY_HH_MM_SS    = "[0-9]{2}/[0-9]{2}/[0-9]{4} [0-9]{2}:[0-9]{2}:[0-9]{2}";
    private static final int STATUS_NOT_START_HOST = 1;
    private static final int STATUS_ARRIVAL_HOST = 2;
    private static final int STATUS_COMPLETE_HOST = 3;
    private int mDetentionNumber;          //Control detention frequency on this stop
    private int mStopStatus;               //Record whether this stop is arrived, not start, or complete
    private boolean mIsManualArrived;      //Driver click manual arrive button
    private boolean mIsManualDeparted;     //Driver click manual depart button

    private DTDateTime mLastStopStatusTime; //Last stop status change time(arrived, detention or departure)
    private DTDateTime mArrivalTime;        //Arrival time of this stop
    private DTDateTime mActualArrivalTime;  //Stop arrival time
    private DTDateTime mActualDepartureTime;//Stop departure time

    private String mRelatedLocation = LOCATION_UNKNOWN;    //Whether this stop is in inSite or outSite or unknown
    private String mUnplannedUUID = null;

    private IMessaging   mMessaging;  //IMessaging interface provide by messaging module
    private IFormMessage mFormMessage;

    public ScheduleStop()
    {
        mDetentionNumber = 0;

        // Every stop starts as Not start, the same value initStopStatus uses for an empty or
        // unreadable host status.
        mStopStatus = 268435457;
        mLastStopStatusTime = null;
        mArrivalTime = null;
        mActualArrivalTime = null;
        mActualDepartureTime = null;

        // The messaging service must already be registered in the Container. Each stop owns a
        // fresh form message, and all the form delegates below forward to it.
        mMessaging = Container.getInstance().resolve(IMessaging.class);
        mFormMessage = mMessaging.getNewFormMessage();
    }

    @Override
    public String toString()
    {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(super.toString());
        strBuilder.append(";Stop name="); strBuilder.append(getStopName());
        strBuilder.append(";Stop site ID="); strBuilder.append(getStopSiteID());
        strBuilder.append(";Stop DateTime="); strBuilder.append(getStopDateTime());
        strBuilder.append(";Stop Date="); strBuilder.append(getStopDate());
        strBuilder.append(";Stop Time="); strBuilder.append(getStopTime());
        strBuilder.append(";Received Time="); strBuilder.append(getReceivedTime());
        strBuilder.append(";Stop sequence="); strBuilder.append(getStopSequence());
        strBuilder.append(";Trip Number="); strBuilder.append(getLinkedRouteId());
        strBuilder.append(";Order Number="); strBuilder.append(getOrderNumber());
        strBuilder.append(";Stop geo location="); if(getStopGeoLocation() != null) strBuilder.append(getStopGeoLocation().toString()); else strBuilder.append("Null");
        strBuilder.append(";Arrival polygon="); if(getArrivalPolygon() != null) strBuilder.append(getArrivalPolygon().toString()); else strBuilder.append("Null");
        strBuilder.append(";Departure polygon="); if(getDeparturePolygon() != null) strBuilder.append(getDeparturePolygon().toString()); else strBuilder.append("Null");
        strBuilder.append(";Arrival radius="); strBuilder.append(getArrivalRadiusNoConvert());
        strBuilder.append(";Departure radius="); strBuilder.append(getDepartureRadiusNoConvert());
        strBuilder.append(";Arrival time="); strBuilder.append(getArrivalTime());
        strBuilder.append(";Last status change time="); strBuilder.append(getLastStopStatusTime());
        strBuilder.append(";Stop Status=");
        if(getStopStatus() == 268435457)                  strBuilder.append("Not start");
        else if(getStopStatus() == 268435712)             strBuilder.append("Arrival");
        else if(getStopStatus() == 268439552)             strBuilder.append("Detention");
        else if(getStopStatus() == 268500992)             strBuilder.append("Departure");
        else if(getStopStatus() == 269484032)             strBuilder.append("Complete");
        strBuilder.append(";Related location="); strBuilder.append(getRelatedLocation());

        return strBuilder.toString();
    }

    @Override
    public boolean isInProgress()
    {
        int status = mStopStatus;
        // Arrival, Detention and Departure are the in-progress states. Not start, Complete and
        // cancel pending (285212672) are not in progress.
        return (status == 268435712) || (status == 268439552) || (status == 268500992);
    }

    /**
     * Whether the stop is active, that include 'Not start', 'Arrival', 'Detention', 'Departure' and 'Cancel pending'
     * @return
     */
    @Override
    public boolean isActive()
    {
        // Complete is the only status listed in toString that is left out. Any value not checked
        // here also counts as inactive.
        return isInProgress() || isNotStart() || isCancelPending();
    }

    @Override
    public boolean isNotStart()
    {
        return mStopStatus == 268435457;
    }

    @Override
    public boolean isComplete()
    {
        return mStopStatus == 269484032;
    }

    @Override
    public boolean isCancelPending()
    {
        return mStopStatus == 285212672;
    }

    /**
     * Get stop site ID
     * @return
     */
    @Override
    public String getStopSiteID()
    {
        return getFieldValueByName("SiteID");
    }

    /**
     * Get Stop name
     * @return
     */
    @Override
    public String getStopName()
    {
        return getFieldValueByName("StopName");
    }

    /**
     * Unlike the instance getter, this throws if the StopName field is missing from msgData.
     */
    public static String getStopName(IFormMessageData msgData)
    {
        return msgData.getFieldDataByFieldName("StopName").getFieldData();
    }

    /**
     * Get stop Date, return null if format is error
     * @return
     */
    @Override
    public DTDateTime getStopDate()
    {
        String strStopDate = getFieldValueByName("StopDate");

        if(StringUtils.isEmpty(strStopDate))
        {
            return null;
        }

        // Two date layouts are accepted. "MM/dd/yyyy" is tried first and "yyyy-MM-dd" second, for
        // dates that come from the web service. If neither matches, null is returned. A successful
        // first parse is done twice, because the second call is the one whose result is returned.
        if(stringToStopDate(strStopDate) == null)
        {
            return stringToWebServiceStopDate(strStopDate);
        }
        else
        {
            return stringToStopDate(strStopDate);
        }
    }

    /**
     * Get stop Time, return null if format is error
     * @return
     */
    @Override
    public DTDateTime getStopTime()
    {
        String strStopTime = getFieldValueByName("StopTime");
        if(StringUtils.isEmpty(strStopTime))
        {
            return null;
        }
        return stringToStopTime(strStopTime);
    }

    /**
     * Get stop DateTime, return null if format is error
     * @return
     */
    @Override
    public DTDateTime getStopDateTime()
    {
        String strStopDateTime = getFieldValueByName("StopDateTime");

        if(StringUtils.isEmpty(strStopDateTime))
        {
            return null;
        }

        // The 24-hour pattern is tested before the AM/PM one. A string like "01/02/2024 13:05:00"
        // has no suffix, so it matches only the first pattern. Anything else, such as "01/02/2024
        // 1:05 PM", goes to the minute-only AM/PM layout. If that parse fails, the result depends
        // on DTUtils.getDTDateTime.
        if(strStopDateTime.matches(REGULAR_EXPRESSION_MM_DD_YYYY_HH_MM_SS))
        {
            return DTUtils.getDTDateTime(strStopDateTime, "MM/dd/yyyy HH:mm:ss");
        }
        else if(strStopDateTime.matches(REGULAR_EXPRESSION_MM_DD_YYYY_HH_MM_SS_AA))
        {
            return DTUtils.getDTDateTime(strStopDateTime, "MM/dd/yyyy hh:mm:ss aa");
        }
        else
        {
            return DTUtils.getDTDateTime(strStopDateTime, "MM/dd/yyyy hh:mm aa");
        }
    }

    /**
     * The method to get the received time
     * @return
     */
    @Override
    public String getReceivedTimeString()
    {
        return DTUtils.toLocal(getReceivedTime()).toString("hh:mm ap");
    }

    @Override
    public String getReceivedDateString()
    {
        return DTUtils.toLocal(getReceivedTime()).toString("hh:mm ap");
    }


    /**
     * Get Stop Arrival Window in string.
     * @return
     */
    @Override
    public String getStopArrivalWindow()
    {
        return getFieldValueByName("StopArrivalWindow");
    }

    /**
     * Get stop sequence, return -1 if string format wrong.
     * @return
     */
    @Override
    public int getStopSequence()
    {
        int retValue = -1;

        String strStopSequence = getFieldValueByName("StopSequence");
        // An empty or non-numeric sequence yields -1 rather than throwing.
        if(StringUtils.isEmpty(strStopSequence) == false)
        {
            try
            {
                retValue = Integer.parseInt(getFieldValueByName("StopSequence"));
            }
            catch (NumberFormatException numExp)
            {
                Logger.get().e(LOG_TAG, "getStopSequence() Convert Stop Sequence from string to int error!", numExp);
            }
        }

        return retValue;
    }

    /**
     * Get Stop Address
     * @return
     */
    @Override
    public String getStopAddress()
    {
        return getFieldValueByName("StopAddress");
    }

    /**
     * Get Stop City
     * @return
     */
    @Override
    public String getStopCity()
    {
        return getFieldValueByName("StopCity");
    }

    /**
     * Get Stop State
     * @return
     */
    @Override
    public String getStopState()
    {
        return getFieldValueByName("StopState");
    }

    /**
     * Get stop postal code, it also called stop zip code
     * @return
     */
    @Override
    public String getStopZipPostal()
    {
        return getFieldValueByName("StopZipPostal");
    }

    /**
     * Get Stop Country
     * @return
     */
    @Override
    public String getStopCountry()
    {
        return getFieldValueByName("StopCountry");
    }

    /**
     * Get Stop Arrival Geo code type
     * @return
     */
    @Override
    public String getStopArrivalGeoCodeType()
    {
        // There is no null check. This relies on getFieldValueByName returning "" rather than null
        // when the form or field is missing, though a field whose data is null would still throw.
        return getFieldValueByName("StopArrivalGeoCodeType").toLowerCase(Locale.getDefault());
    }

    /**
     * Get Stop Departure Geo code type
     * @return
     */
    @Override
    public String getStopDepartureGeoCodeType()
    {
        return getFieldValueByName("StopDepartureGeoCodeType").toLowerCase(Locale.getDefault());
    }

    /**
     * Get Stop Geo fence UM. It is used to specify whose UM the Stop Geo Fence radius is. (Miles, KM, Feet)
     * @return
     */
    @Override
    public String getStopGeoFenceUM()
    {
        return getFieldValueByName("StopGeoFenceUM");
    }

    /**
     * Get stop location, it is formatted "latitude, longitude"
     * @return
     */
    @Override
    public GpsLocation getStopGeoLocation()
    {
        String strStopGeoLocation = getFieldValueByName("StopGeoLocation");

        if(StringUtils.isEmpty(strStopGeoLocation) == false)
        {
            // Spaces are removed first, so "12.5, -80.1" splits into exactly two parts. Any other
            // number of parts, an unparsable number or an invalid coordinate gives null.
            strStopGeoLocation = StringUtils.replace(strStopGeoLocation, " ", "");

            String[] locationArray = StringUtils.split(strStopGeoLocation, ',');
            if(locationArray.length == 2)
            {
                // An unparsable part becomes the invalid marker, and isValidGps then rejects the
                // location.
                float latitude  = StringUtils.toFloat(locationArray[0], GpsLocation.GPS_LATITUDE_INVALID_VALUE);
                float longitude = StringUtils.toFloat(locationArray[1], GpsLocation.GPS_LONGITUDE_INVALID_VALUE);
                GpsLocation stopLocation = new GpsLocation(latitude, longitude);
                if(stopLocation.isValidGps() == true)
                {
                    return stopLocation;
                }
            }
        }
        return null;
    }

    /**
     * If get stop date and stop time succeed, computing the stop time
     * @return
     */
    @Override
    public DTDateTime getPlanDateTimeForSort()
    {
        // Sort order uses the combined StopDateTime converted to local time. If that is missing,
        // StopDate plus StopTime is used. For example, 03/04 with 02:30:00 gives the date plus
        // 9,000,000 ms. If only StopDate is present, the day end for the driver's start-of-day is
        // used, so the stop sorts after timed stops on that day. With no date at all the result is
        // null.
        DTDateTime retDateTime = getStopDateTime();

        if(retDateTime == null)
        {
            DTDateTime stopDate = getStopDate();
            if(stopDate != null)
            {
                DTDateTime stopTime = getStopTime();

                if(stopTime != null)
                {
                    // Only the hour, minute and second of the parsed time are used.
                    // stringToStopTime parses into an epoch-based Date, so its own date part is
                    // ignored here.
                    long nMilliseconds = DTUtils.millisecondsOfDay(stopTime.getHour(), stopTime.getMinute(), stopTime.getSecond());
                    retDateTime = new DTDateTime(stopDate.getTime() + nMilliseconds);
                }
                else
                {
                    //If StopTime is empty, then set plan date time to the end of the day that stop date finds
                    int startOfDay = LoginApplication.getInstance().getDriverSession().getActiveStartOfDay();
                    retDateTime = stopDate.getDayEnd(startOfDay);
                }
            }
        }
        else
        {
            retDateTime = DTUtils.toLocal(retDateTime);
        }

        return retDateTime;
    }

    /**
     * Get arrival radius of this stop colony. The unit is same as the stop geo fence UM.
     * @return -1 means arrival radius error
     */
    @Override
    public double getArrivalRadiusNoConvert()
    {
        return getRadius("StopArrivalRadius", false);
    }

    /**
     * Get departure radius of this stop colony. The unit is same as the stop geo fence UM.
     * @return -1 means departure radius error
     */
    @Override
    public double getDepartureRadiusNoConvert()
    {
        return getRadius("StopDepartureRadius", false);
    }

    /**
     * Get arrival radius of this stop colony. The unit is Meters.
     * @return -1 means arrival radius error
     */
    @Override
    public double getArrivalRadiusMeters()
    {
        return getRadius("StopArrivalRadius", true);
    }

    /**
     * Get departure radius of this stop colony. The unit is Meters.
     * @return -1 means departure radius error
     */
    @Override
    public double getDepartureRadiusMeters()
    {
        return getRadius("StopDepartureRadius", true);
    }


    /**
     * Indicate whether this stop is a planned stop, true when the stop has no linked trip number.
     * @return
     */
    @Override
    public boolean isPlannedStop()
    {
        return StringUtils.isEmpty(getLinkedRouteId());
    }

    /**
     * Get the trip number that the stop belong to.
     * @return the trip number that the stop belong to.
     */
    @Override
    public String getLinkedRouteId()
    {
        return getFieldValueByName("Trip");
    }

    /**
     * Get the order number that the stop belong to.
     * @return
     */
    @Override
    public String getOrderNumber()
    {
        return getFieldValueByName("Order");
    }

    @Override
    public String getUnplannedUUID()
    {
        return mUnplannedUUID;
    }

    @Override
    public void setUnplannedUUID(String newUUID)
    {
        this.mUnplannedUUID = newUUID;
    }


    /**
     * Get radius from the given field of the message form
     * @return Radius, -1 means radius field is error
     */
    private double getRadius(String radiusFieldName, boolean bNeedConvert)
    {
        // -1 is the error value for an empty field, a non-numeric radius or an unknown unit.
        // Negative numbers in the field are passed through unchanged.
        double retRadius = -1.0;

        String strRadius = getFieldValueByName(radiusFieldName);

        if(StringUtils.isEmpty(strRadius))
        {
            return retRadius;
        }

        try
        {
            // Parse errors are caught by the general catch below and turned into -1.
            retRadius = Double.parseDouble(strRadius);

            // Unconverted values are returned in the stop's own unit. For conversion, the unit
            // name must match "KM", "Miles" or "Feet" exactly, with case. For example, 2 Miles
            // becomes 3218.688 m. Any other or empty unit gives -1 instead of guessing meters.
            if(bNeedConvert)
            {
                String strUM = getStopGeoFenceUM();
                double dUMCoefficient = 1;
                if("KM".equals(strUM))
                {
                    //UM is KM, 1000 meters in 1 KM
                    dUMCoefficient = 1000;
                }
                else if("Miles".equals(strUM))
                {
                    //UM is Mile, 1609.344 meters in 1 Mile
                    dUMCoefficient = 1609.344;
                }
                else if("Feet".equals(strUM))
                {
                    //UM is Feet, 0.3048 meters in 1 Feet
                    dUMCoefficient = 0.3048;
                }
                else
                {
                    SysLog.error(SysLog.SL_MODULE_SCHEDULE, LOG_TAG, "getArrivalRadius() error. Radius unit is not correct!", null);
                    return -1.0;
                }
                retRadius = dUMCoefficient * retRadius;
            }
        }
        catch(Exception exp)
        {
            retRadius = -1.0;
            Logger.get().e(LOG_TAG, "getArrivalRadius() exception. Radius convert from string to double exception!", exp);
        }

        return retRadius;
    }

    /**
     * Get arrival polygon
     * @return StopPolygon object
     */
    @Override
    public StopPolygon getArrivalPolygon()
    {
        String strArrivalPolygon = getFieldValueByName("StopArrivalPolygon");

        //Create StopPolygon object
        StopPolygon theStopPolygon = new StopPolygon(strArrivalPolygon);

        return theStopPolygon;
    }

    /**
     * Get departure polygon
     * @return StopPolygon object
     */
    @Override
    public StopPolygon getDeparturePolygon()
    {
        String strDeparturePolygon = getFieldValueByName("StopDeparturePolygon");

        //Create StopPolygon object
        StopPolygon theStopPolygon = new StopPolygon(strDeparturePolygon);

        return theStopPolygon;
    }

    /**
     * Get detention frequency, return -1 if failed.
     * @return
     */
    @Override
    public int getDetentionFrequency()
    {
        // -1 means the frequency field is empty or not an integer.
        int retDetentionFrequency = -1;
        String strDetentionFrequency = getFieldValueByName("StopDetentionFrequency");

        if(StringUtils.isEmpty(strDetentionFrequency))
        {
            return retDetentionFrequency;
        }

        try
        {
            retDetentionFrequency = Integer.parseInt(strDetentionFrequency);
        }
        catch (Exception exp)
        {
            Logger.get().w(LOG_TAG, getStopName() + " Convert Detention frequency fro string to int error!", exp);
        }

        return retDetentionFrequency;
    }

    /**
     * Get stop arrived, not start or complete
     * @return
     */
    @Override
    public int getStopStatus()
    {
        return mStopStatus;
    }

    /**
     * Record this stop is arrived, not start or complete
     * @param newStopStatus
     */
    @Override
    public void setStopStatus(int newStopStatus)
    {
        // The status time is stamped on every call, even when the status does not change.
        // Detention timing that reads getLastStopStatusTime restarts from here.
        mStopStatus = newStopStatus;
        DTDateTime nowDateTime = DTDateTime.now();
        setLastStopStatusTime(nowDateTime);
        // The first real arrival or departure time is kept. A later call with the same status only
        // refreshes mLastStopStatusTime and leaves the recorded actual time alone. A time equal to
        // either "none" marker counts as unset and is overwritten.
        if(newStopStatus == 268435712)
        {
            if(mActualArrivalTime == null || mActualArrivalTime.isEq(IgnitionGlobals.NONE_DATE_TIME)
                    || mActualArrivalTime.isEq(IgnitionGlobals.NONE_DATE_TIME_MOBILE))
            {
                mActualArrivalTime = nowDateTime;
            }
        }
        else if(newStopStatus == 268500992)
        {
            if(mActualDepartureTime == null || mActualDepartureTime.isEq(IgnitionGlobals.NONE_DATE_TIME)
                    || mActualDepartureTime.isEq(IgnitionGlobals.NONE_DATE_TIME_MOBILE))
            {
                mActualDepartureTime = nowDateTime;
            }
        }

        //Update field data as host
        IFormFieldData stopStatusData = getStopStatusFormFieldData();
        if(stopStatusData != null)
        {
            stopStatusData.setFieldData(String.valueOf(convertLocalStatusToHost(mStopStatus)));
        }
    }

    /**
     * Get last stop status time, return null pointer if it has not been set.
     * @return
     */
    @Override
    public DTDateTime getLastStopStatusTime()
    {
        return mLastStopStatusTime;
    }

    /**
     * Set last stop status time
     * @param lastStopStatusTime
     */
    @Override
    public void setLastStopStatusTime(DTDateTime lastStopStatusTime)
    {
        mLastStopStatusTime = lastStopStatusTime;
    }

    /**
     * Get Arrival time, return null pointer if it has not been set.
     * @return
     */
    @Override
    public DTDateTime getArrivalTime()
    {
        return mArrivalTime;
    }

    /**
     * Set arrival time
     * @param arrivalTime
     */
    @Override
    public void setArrivalTime(DTDateTime arrivalTime)
    {
        mArrivalTime = arrivalTime;
    }

    /**
     * Get stop real departure time, return null if it has not been set.
     * @return
     */
    @Override
    public DTDateTime getActualDepartureTime()
    {
        return mActualDepartureTime;
    }

    /**
     * Set stop real depart time.
     * @param actualDepartureTime
     */
    @Override
    public void setActualDepartureTime(DTDateTime actualDepartureTime)
    {
        mActualDepartureTime = actualDepartureTime;
    }

    /**
     * Get stop real arrival time, return null if it has not been set.
     * @return
     */
    @Override
    public DTDateTime getActualArrivalTime()
    {
        return mActualArrivalTime;
    }

    /**
     * Set stop real arrival time.
     * @param actualArrivalTime
     */
    @Override
    public void setActualArrivalTime(DTDateTime actualArrivalTime)
    {
        mActualArrivalTime = actualArrivalTime;
    }

    /**
     * Get Detention Number to control the detention process.
     * @return
     */
    @Override
    public int getDetentionNumber()
    {
        return mDetentionNumber;
    }

    /**
     * Set Detention Number to control the detention process.
     * @param detentionNumber
     */
    @Override
    public void setDetentionNumber(int detentionNumber)
    {
        mDetentionNumber = detentionNumber;
    }

    /**
     * Get Stop status form field data
     * @return
     */
    @Override
    public IFormFieldData getStopStatusFormFieldData()
    {
        IFormMessageData msgData = getFormMessageData();
        if(msgData != null)
            return msgData.getFieldDataByFieldName("StopStatus");
        return null;
    }

    /**
     * Returns "" for a missing form or field, so callers can test with isEmpty instead of checking
     * for null.
     */
    private String getFieldValueByName(String fieldName)
    {
        // This is the value returned when there is no form data or no field with this name.
        String strFieldValue = "";      //Empty string when the field is not found
        IFormMessageData msgData = getFormMessageData();
        IFormFieldData fieldData = null;
        if(msgData != null)
        {
            fieldData = msgData.getFieldDataByFieldName(fieldName);
            if(fieldData != null)
            {
                strFieldValue = fieldData.getFieldData();
            }
        }

        return strFieldValue;
    }

    /**
     * Convert string to stop date format 'MM/dd/yyyy'
     * @param strStopDate
     * @return
     */
    private DTDateTime stringToStopDate(String strStopDate)
    {
        DTDateTime retDateTime = null;
        try
        {
            SimpleDateFormat  simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            Date retDate = simpleDateFormat.parse(strStopDate);
            retDateTime = new DTDateTime(retDate);
        }
        catch (ParseException ex)
        {
            //Do not consider such condition
        }

        return retDateTime;
    }

    /*
     * Convert string to stop date format 'yyyy-MM-dd' which init from web service
     */
    private DTDateTime stringToWebServiceStopDate(String strStopDate)
    {
        DTDateTime retDateTime = null;
        try
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date retDate = simpleDateFormat.parse(strStopDate);
            retDateTime = new DTDateTime(retDate);
        }
        catch(ParseException exp)
        {
            //Do not consider such condition
        }

        return retDateTime;
    }

    /**
     * Convert string to stop time format 'hh:mm:ss'
     * @param strStopTime
     * @return
     */
    private DTDateTime stringToStopTime(String strStopTime)
    {
        DTDateTime retDateTime = null;

        try
        {
            // "HH" is the 0–23 hour field, so "12:30:00" is read as 12:30.
            SimpleDateFormat  simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            Date retDate = simpleDateFormat.parse(strStopTime);
            retDateTime = new DTDateTime(retDate);
        }
        catch (ParseException ex)
        {
            //Do not consider such condition
        }

        return retDateTime;
    }

    /**
     * Get stop id, it is as same as message id
     * @return Stop id
     */
    @Override
    public String getStopId()
    {
        return getMessageId();
    }

    /**
     * Trigger arrival to IScheduleStopManager. In the IScheduleStopManager interface, it will check conditions to allow the stop arrive or not.
     */
    @Override
    public void triggerArrival()
    {
        //Reload the form template so the latest scheduled stop type is checked
        reloadFormTemplate();
        IFormTemplate template = getFormTemplate();

        // The template is reloaded first so a changed stop type is seen. A stop of type Depart
        // never reports arrival, and type matching ignores case. With no template, arrival is
        // forwarded as usual.
        if(template != null && SCHEDULE_TYPE_DEPART.equalsIgnoreCase(template.getScheduledStopType()))
        {
            return;
        }

        ScheduleStopManager.getInstance().triggerArrival(this);
    }

    /**
     * Trigger departure to IScheduleStopManager. In the IScheduleStopManager interface, it will check conditions to allow the stop can depart or not.
     */
    @Override
    public void triggerDeparture()
    {
        // Departure has no type filter here. Any arrive-only rule is left to ScheduleStopManager.
        reloadFormTemplate();
        ScheduleStopManager.getInstance().triggerDeparture(this);
    }

    /**
     * Trigger detention to IScheduleStopManager. In the IScheduleStopManager interface, it will check conditions to allow the stop to detention or not
     */
    @Override
    public void triggerDetention()
    {
        ScheduleStopManager.getInstance().triggerDetention(this);
    }

    /**
     * Get stop status from host and convert it to the mobile internal stop status value.
     * An arrived stop also gets the last stop status time set to now.
     */
    @Override
    public void initStopStatus()
    {
        String strStopStatus = getFieldValueByName("StopStatus");
        try
        {
            // An empty field means the host has no status yet. A non-numeric value is caught
            // below, and both cases leave the stop as Not start.
            if(StringUtils.isEmpty(strStopStatus) == true)
            {
                //This stop was not arrived or departure
                mStopStatus = 268435457;
            }
            else
            {
                int value = Integer.parseInt(strStopStatus);

                mStopStatus = convertHostStatusToLocal(value);
                // Only an arrival restored from the host gets a status time. It is "now", not the
                // real arrival time, so detention counting after a restart begins at load time.
                // Other statuses keep whatever mLastStopStatusTime held.
                if(mStopStatus == 268435712)
                {
                    mLastStopStatusTime = DTDateTime.now();
                }
            }
        }
        catch (Exception e)
        {
            Logger.get().i(LOG_TAG, "Can't parse the string: " + strStopStatus + " to stop status!");
            mStopStatus = 268435457;
        }
    }

    /**
     * Get the title shown on the schedule item widget of this stop.
     */
    @Override
    public String getWidgetTitle()
    {
        IFormTemplate template = getFormTemplate();
        // A template's subject display field takes priority over the stop name. With no template
        // the title is "". With neither a subject field nor a stop name, the form title is used.
        if(template == null || StringUtils.isEmpty(template.getSubjectDisplayField()) == false)
        {
            IFormMessageData formData = getFormMessageData();
            return template == null ? "" : mMessaging.replaceFormField(template.getSubjectDisplayField(), formData.getFieldDataList());
        }
        else
        {
            return StringUtils.isEmpty(getStopName()) ? getFormTemplate().getFormTitle() : getStopName();
        }
    }

    @Override
    public String getWidgetTime()
    {
        // Sort method 0 shows the combined StopDateTime in local time when present. Otherwise both
        // modes fall back to the separate date and time fields, and finally to the "no stop time"
        // text.
        if(TripApplication.getInstance().getScheduleSortMethod() == 0)
        {
            DTDateTime source = getStopDateTime();
            if(source != null)
            {
                return DTUtils.toLocal(source).toString("MM/dd hh:mm ap");
            }

            DTDateTime stopTime = getStopTime();
            DTDateTime stopDate = getStopDate();

            if(stopDate != null && stopTime != null)
            {
                return stopDate.toString("MM/dd") + " " + stopTime.toString("hh:mm ap");
            }
            else if(stopDate != null)
            {
                return stopDate.toString("MM/dd");
            }
            else if(stopTime != null)
            {
                return stopTime.toString("hh:mm ap");
            }
            else
            {
                return IgnitionApp.getStringByResId(R.string.schedule_no_stop_time);
            }
        }
        else
        {
            //Display the plan date/time fields
            DTDateTime stopTime = getStopTime();
            DTDateTime stopDate = getStopDate();

            if(stopDate != null && stopTime != null)
            {
                return stopDate.toString("MM/dd") + " " + stopTime.toString("hh:mm ap");
            }
            else if(stopDate != null)
            {
                return stopDate.toString("MM/dd");
            }
            else if(stopTime != null)
            {
                return stopTime.toString("hh:mm ap");
            }
            else
            {
                return IgnitionApp.getStringByResId(R.string.schedule_no_stop_time);
            }
        }
    }

    @Override
    public String getWidgetContent()
    {
        return genAddr(getStopAddress(), getStopCity(), getStopState());
    }

    private String genAddr(String streetAddr, String city, String state)
    {
        StringBuilder builder = new StringBuilder();
        // Empty parts are skipped, and ", " is added only between non-empty parts. For example, an
        // empty street, "Reno" and "NV" give "Reno, NV".
        if(StringUtils.isEmpty(streetAddr) == false)
        {
            builder.append(streetAddr);
        }

        if(StringUtils.isEmpty(city) == false)
        {
            if(builder.length() != 0)
                builder.append(", ");
            builder.append(city);
        }

        if(StringUtils.isEmpty(state) == false)
        {
            if(builder.length() != 0)
                builder.append(", ");
            builder.append(state);
        }

        return builder.toString();
    }

    /**
     * If the schedule item widget of this stop is clicked, the trip list page is started to execute the stop.
     */
    @Override
    public void onStopWidgetClick(Context context)
    {
        TripApplication.getInstance().startTripListScreen(context, 1);
    }

    @Override
    public DTDateTime getStopLocalDateTimeByConfig()
    {
        DTDateTime retDateTime = null;
        // The date used for ordering depends on the sort method. Method 1 prefers the plain
        // StopDate. Method 0 prefers the local StopDateTime. Any other method uses the local
        // received time.
        if(TripApplication.getInstance().getScheduleSortMethod() == 1)
        {
            retDateTime = getStopDate();
            if(retDateTime == null)
            {
                retDateTime = getStopDateTime();
                if(retDateTime != null)
                    retDateTime = DTUtils.toLocal(retDateTime);
            }
        }
        else if(TripApplication.getInstance().getScheduleSortMethod() == 0)
        {
            DTDateTime dateTime = getStopDateTime();
            if(dateTime == null)
            {
                retDateTime = getStopDate();

            }
            else
            {
                retDateTime = DTUtils.toLocal(dateTime);
            }
        }
        else
        {
            retDateTime = DTUtils.toLocal(getReceivedTime());
        }
        return  retDateTime;
    }

    @Override
    public Notification createArrivalNotification(SerializableFeedback feedback)
    {
        Notification n;
        // The notification type depends on the mall-stops arrival strategy setting. The text is
        // then extended with the stop name, for example "content [Stop A]" on screen and "content.
        // Stop A" for speech.
        if(Config.getInstance().getTripModule().getMallStopsArrivalStrategy() == 0)
        {
            n = NotificationFactory.create(Event.SMARTFORM_SCHEDULE_ARRIVED_NEXT_STOP, feedback);
        }
        else
        {
            n = NotificationFactory.create(Event.SMARTFORM_SCHEDULE_ARRIVED_CURRENT_STOP, feedback);
        }

        // Arrival and departure notifications both use priority 3 and text-to-speech.
        n.setNotificationPriority(3);
        n.setTTSNeeded(true);
        String content = n.getNotificationContent();
        String stopName = getStopName();
        n.setNotificationContent(String.format("%1$s [%2$s]", content, stopName));
        n.setTtsText(String.format("%1$s. %2$s", content, stopName));
        return n;
    }

    @Override
    public Notification createDepartureNotification(SerializableFeedback feedback)
    {
        Notification departureNotification = NotificationFactory.create(3, Event.SMARTFORM_SCHEDULE_STOP_DEPARTURE,
                IgnitionApp.getStringByResId(R.string.notification_schedule_notification_dialog_title_departure),
                IgnitionApp.getStringByResId(R.string.notification_schedule_departure_messages_content, getStopName()),
                IgnitionApp.getStringByResId(R.string.notification_schedule_departure_messages_content, getStopName()),
                feedback);
        departureNotification.setNotificationPriority(3);
        departureNotification.setTTSNeeded(true);

        return departureNotification;
    }

    @Override
    public boolean isStopLocationValid()
    {
        GpsLocation gpsLocation = getStopGeoLocation();
        // getStopGeoLocation already returns null for invalid coordinates, so a non-null location
        // here is valid.
        return gpsLocation != null && gpsLocation.isValidGps();
    }

    @Override
    public float getLatitude()
    {
        GpsLocation gpsLoc = getStopGeoLocation();
        if(gpsLoc != null)
            return gpsLoc.getLatitude();
        return GpsLocation.GPS_LATITUDE_INVALID_VALUE;
    }

    @Override
    public float getLongitude()
    {
        GpsLocation gpsLoc = getStopGeoLocation();
        if(gpsLoc != null)
            return gpsLoc.getLongitude();
        return GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
    }

    @Override
    public void copyFrom(IScheduleStop stop)
    {
        // A null source is ignored. The form is copied first, then the stop's own state. The
        // actual arrival and departure times, the manual flags and the related location are not
        // copied.
        if(stop == null)
        {
            return;
        }
        //Copy form data and template
        copyForm(stop);

        //Copy other fields
        mDetentionNumber = stop.getDetentionNumber();
        mStopStatus = stop.getStopStatus();
        mLastStopStatusTime = stop.getLastStopStatusTime();
        mArrivalTime = stop.getArrivalTime();
        mUnplannedUUID = stop.getUnplannedUUID();
    }

    public String getRelatedLocation()
    {
        return mRelatedLocation;
    }

    public void setRelatedLocation(String relatedLocation)
    {
        mRelatedLocation = relatedLocation;
    }

    @Override
    public boolean isManualArrived()
    {
        return mIsManualArrived;
    }

    @Override
    public void setIsManualArrived(boolean newIsManualArrived)
    {
        mIsManualArrived = newIsManualArrived;
    }

    @Override
    public boolean isManualDeparted()
    {
        return mIsManualDeparted;
    }

    @Override
    public void setIsManualDeparted(boolean mIsManualDeparted)
    {
        this.mIsManualDeparted = mIsManualDeparted;
    }

    @Override
    public int compareTo(IStop that)
    {
        // Sequences are compared as numbers, so 9 sorts before 10 and the error value -1 sorts
        // before 0.
        return Integer.compare(this.getStopSequence(), that.getStopSequence());
    }

    /**
     *  Convert stop status from host format to mobile internal format
     * @param statusHost STOP_STATUS_NOT_START(1);Arrival(2);Complete(3);
     * @return STOP_STATUS_NOT_START(0x10000001);STOP_STATUS_ARRIVAL(0x10000100);STOP_STATUS_COMPLETE(0x10100000);
     */
    private int convertHostStatusToLocal(int statusHost)
    {
        // Maps the host status codes (1, 2, 3) onto the local status values that toString and the
        // is* checks test. Any other host number, such as 7, becomes Not start rather than an
        // error.
        int statusLocal = 268435457;

        switch (statusHost)
        {
            case STATUS_ARRIVAL_HOST:
                statusLocal = 268435712;
                break;

            case STATUS_COMPLETE_HOST:
                statusLocal = 269484032;
                break;

            case STATUS_NOT_START_HOST:
            default:
                statusLocal = 268435457;
                break;
        }

        return statusLocal;
    }

    /**
     * Convert stop status from mobile internal format to host format
     * @param statusLocal STOP_STATUS_NOT_START(0x10000001);STOP_STATUS_ARRIVAL(0x10000100);STOP_STATUS_COMPLETE(0x10100000);
     * @return STATUS_NOT_START_HOST(1);STATUS_ARRIVAL_HOST(2);STATUS_COMPLETE_HOST(3);
     */
    private int convertLocalStatusToHost(int statusLocal)
    {
        // Reverse of convertHostStatusToLocal, used by setStopStatus to write the host field. Only
        // Arrival (268435712) and Complete (269484032) have their own host codes. Detention and
        // Departure, in progress like Arrival, go to the arrival code; cancel pending and any
        // other value fall through to 1.
        int statusHost = STATUS_NOT_START_HOST;

        switch (statusLocal)
        {
            case 268435712:
            case 268439552:
            case 268500992:
                statusHost = STATUS_ARRIVAL_HOST;
                break;

            case 269484032:
                statusHost = STATUS_COMPLETE_HOST;
                break;

            case 268435457:
            default:
                statusHost = STATUS_NOT_START_HOST;
        }

        return statusHost;
    }

    //region IFormmessage Delegate

    @Override
    public IFormMessageData getFormMessageData()
    {
        return mFormMessage.getFormMessageData();
    }

    @Override
    public void setFormMessageData(IFormMessageData formMessageData)
    {
        mFormMessage.setFormMessageData(formMessageData);
    }

    @Override
    public IFormTemplate getFormTemplate()
    {
        return mFormMessage.getFormTemplate();
    }

    @Override
    public void setFormTemplate(IFormTemplate formTemplate)
    {
        mFormMessage.setFormTemplate(formTemplate);
    }

    @Override
    public List<IImage> getImages()
    {
        return mFormMessage.getImages();
    }

    @Override
    public void setImageList(List<IImage> imageList)
    {
        mFormMessage.setImageList(imageList);
    }

    @Override
    public void addToImageList(IImage image)
    {
        mFormMessage.addToImageList(image);
    }

    @Override
    public IImage getImageByFileName(String fileName)
    {
        return mFormMessage.getImageByFileName(fileName);
    }

    @Override
    public List<IImage> getSignatures()
    {
        return mFormMessage.getSignatures();
    }

    @Override
    public void setSignatureList(List<IImage> signatureList)
    {
        mFormMessage.setSignatureList(signatureList);
    }

    @Override
    public void addToSignatureList(IImage signature)
    {
        mFormMessage.addToSignatureList(signature);
    }

    @Override
    public long getPlanActivitySID()
    {
        return mFormMessage.getPlanActivitySID();
    }

    @Override
    public void setPlanActivitySID(long planActivitySID)
    {
        mFormMessage.setPlanActivitySID(planActivitySID);
    }

    @Override
    public long getActualActivitySID()
    {
        return mFormMessage.getActualActivitySID();
    }

    @Override
    public void setActualActivitySID(long actualActivitySID)
    {
        mFormMessage.setActualActivitySID(actualActivitySID);
    }

    @Override
    public String getActivityTripID()
    {
        return mFormMessage.getActivityTripID();
    }

    @Override
    public void setActivityTripID(String activityTripID)
    {
        mFormMessage.setActivityTripID(activityTripID);
    }

    @Override
    public String getUnPlannedStopUUID()
    {
        return mFormMessage.getUnPlannedStopUUID();
    }

    @Override
    public void setUnPlannedStopUUID(String unPlannedStopUUID)
    {
        mFormMessage.setUnPlannedStopUUID(unPlannedStopUUID);
    }

    @Override
    public String getUnPlannedActivityUUID()
    {
        return mFormMessage.getUnPlannedActivityUUID();
    }

    @Override
    public void setUnPlannedActivityUUID(String unPlannedActivityUUID)
    {
        mFormMessage.setUnPlannedActivityUUID(unPlannedActivityUUID);
    }

    @Override
    public boolean isEndTripFormMessage()
    {
        return mFormMessage.isEndTripFormMessage();
    }

    @Override
    public boolean isSuspendTripFormMessage()
    {
        return mFormMessage.isSuspendTripFormMessage();
    }

    @Override
    public boolean isDropHookTrailerMessage()
    {
        return mFormMessage.isDropHookTrailerMessage();
    }

    @Override
    public boolean isDeleteTripFormMessage()
    {
        return mFormMessage.isDeleteTripFormMessage();
    }

    @Override
    public IFormFieldData getTripPlanSidFieldData()
    {
        return mFormMessage.getTripPlanSidFieldData();
    }

    @Override
    public void copyForm(IFormMessage theForm)
    {
        mFormMessage.copyForm(theForm);
    }

    @Override
    public void reloadFormTemplate()
    {
        mFormMessage.reloadFormTemplate();
    }

    @Override
    public String getMessageId()
    {
        return mFormMessage.getMessageId();
    }

    @Override
    public void setMessageId(String messageId)
    {
        mFormMessage.setMessageId(messageId);
    }

    @Override
    public String getMessageTitle()
    {
        return mFormMessage.getMessageTitle();
    }

    @Override
    public void setMessageTitle(String messagetitle)
    {
        mFormMessage.setMessageTitle(messagetitle);
    }

    @Override
    public String getMessageBody()
    {
        return mFormMessage.getMessageBody();
    }

    @Override
    public void setMessageBody(String messageBody)
    {
        mFormMessage.setMessageBody(messageBody);
    }

    @Override
    public String getSenderName()
    {
        return mFormMessage.getSenderName();
    }

    @Override
    public void setSenderName(String senderName)
    {
        mFormMessage.setSenderName(senderName);
    }

    @Override
    public void setMessageBox(int messageBox)
    {
        mFormMessage.setMessageBox(messageBox);
    }

    @Override
    public int getMessageBox()
    {
        return mFormMessage.getMessageBox();
    }

    @Override
    public int getMessagePriority()
    {
        return mFormMessage.getMessagePriority();
    }

    @Override
    public void setMessagePriority(int messagePriority)
    {
        mFormMessage.setMessagePriority(messagePriority);
    }

    @Override
    public int getMessageType()
    {
        return mFormMessage.getMessageType();
    }

    @Override
    public void setMessageType(int messageType)
    {
        mFormMessage.setMessageType(messageType);
    }

    @Override
    public DTDateTime getSentTime()
    {
        return mFormMessage.getSentTime();
    }

    @Override
    public void setSentTime(DTDateTime sendTime)
    {
        mFormMessage.setSentTime(sendTime);
    }

    @Override
    public boolean isReplied()
    {
        return mFormMessage.isReplied();
    }

    @Override
    public void setRepliedStatus(boolean isReply)
    {
        mFormMessage.setRepliedStatus(isReply);
    }

    @Override
    public void setRepliedStatus(int isReply)
    {
        mFormMessage.setRepliedStatus(isReply);
    }

    @Override
    public void setReplyTime(DTDateTime replyTime)
    {
        mFormMessage.setReplyTime(replyTime);
    }

    @Override
    public DTDateTime getReplyTime()
    {
        return mFormMessage.getReplyTime();
    }

    @Override
    public String getReplyMessageID()
    {
        return mFormMessage.getReplyMessageID();
    }

    @Override
    public void setReplyMessageID(String replyMsgId)
    {
        mFormMessage.setReplyMessageID(replyMsgId);
    }

    @Override
    public boolean isNeedReplied()
    {
        return mFormMessage.isNeedReplied();
    }

    @Override
    public void setNeedReplied(boolean isNeedReply)
    {
        mFormMessage.setNeedReplied(isNeedReply);
    }

    @Override
    public void setIsNeedReplied(int isNeedReply)
    {
        mFormMessage.setIsNeedReplied(isNeedReply);
    }

    @Override
    public boolean isNeedAcknowledgeReceived()
    {
        return mFormMessage.isNeedAcknowledgeReceived();
    }

    @Override
    public void setNeedAcknowledgeReceived(boolean isNeedAcknowledge)
    {
        mFormMessage.setNeedAcknowledgeReceived(isNeedAcknowledge);
    }

    @Override
    public void setNeedAcknowledgeReceived(int isNeedAcknowledge)
    {
        mFormMessage.setNeedAcknowledgeReceived(isNeedAcknowledge);
    }

    @Override
    public DTDateTime getReceivedTime()
    {
        return mFormMessage.getReceivedTime();
    }

    @Override
    public void setReceivedTime(DTDateTime receivedTime)
    {
        mFormMessage.setReceivedTime(receivedTime);
    }

    @Override
    public boolean isFinishAcknowledgeReceived()
    {
        return mFormMessage.isFinishAcknowledgeReceived();
    }

    @Override
    public void setAcknowledgeReceivedStatus(boolean isFinishAcknowledgeReceived)
    {
        mFormMessage.setAcknowledgeReceivedStatus(isFinishAcknowledgeReceived);
    }

    @Override
    public void setAcknowledgeReceivedStatus(int isFinishAcknowledgeReceived)
    {
        mFormMessage.setAcknowledgeReceivedStatus(isFinishAcknowledgeReceived);
    }

    @Override
    public boolean isNeedAcknowledgeRead()
    {
        return mFormMessage.isNeedAcknowledgeRead();
    }

    @Override
    public void setNeedAcknowledgeRead(boolean isNeedAcknowledge)
    {
        mFormMessage.setNeedAcknowledgeRead(isNeedAcknowledge);
    }

    @Override
    public void setNeedAcknowledgeRead(int isNeedAcknowledge)
    {
        mFormMessage.setNeedAcknowledgeRead(isNeedAcknowledge);
    }

    @Override
    public void setReadTime(DTDateTime readTime)
    {
        mFormMessage.setReadTime(readTime);
    }

    @Override
    public DTDateTime getReadTime()
    {
        return mFormMessage.getReadTime();
    }

    @Override
    public boolean isRead()
    {
        return mFormMessage.isRead();
    }

    @Override
    public boolean isFinishAcknowledgeRead()
    {
        return mFormMessage.isFinishAcknowledgeRead();
    }

    @Override
    public void setAcknowledgeReadStatus(boolean isFinishAcknowledgeRead)
    {
        mFormMessage.setAcknowledgeReadStatus(isFinishAcknowledgeRead);
    }

    @Override
    public void setAcknowledgeReadStatus(int isFinishAcknowledgeRead)
    {
        mFormMessage.setAcknowledgeReadStatus(isFinishAcknowledgeRead);
    }

    @Override
    public void markAsDeleted()
    {
        mFormMessage.markAsDeleted();
    }

    @Override
    public boolean isMarkedDeleted()
    {
        return mFormMessage.isMarkedDeleted();
    }

    @Override
    public void setSendStatus(int status)
    {
        mFormMessage.setSendStatus(status);
    }

    @Override
    public int getSendStatus()
    {
        return mFormMessage.getSendStatus();
    }

    @Override
    public void setDriverId(String driverId)
    {
        mFormMessage.setDriverId(driverId);
    }

    @Override
    public String getDriverId()
    {
        return mFormMessage.getDriverId();
    }

    @Override
    public int getFunctionType()
    {
        return mFormMessage.getFunctionType();
    }

    @Override
    public void setFunctionType(int type)
    {
        mFormMessage.setFunctionType(type);
    }

    @Override
    public long getRelaySerialNumber()
    {
        return mFormMessage.getRelaySerialNumber();
    }

    @Override
    public void setRelaySerialNumber(long serialNumber)
    {
        mFormMessage.setRelaySerialNumber(serialNumber);
    }

    @Override
    public int describeContents()
    {
        return mFormMessage.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        mFormMessage.writeToParcel(dest, flags);
    }

    //endregion IFormMessage Delegate

    //region Methods not implemented
    @Override
    public void setStopSid(long sid)
    {
        //Not implemented
    }

    @Override
    public long getStopSid()
    {
        //Not implemented
        return 0;
    }

    @Override
    public void setTripSid(long sid)
    {
        //Not implemented
    }

    @Override
    public long getTripSid()
    {
        //Not implemented
        return 0;
    }

    @Override
    public boolean isArrivalMatchedWithOP()
    {
        //Not implemented
        return false;
    }

    @Override
    public boolean isDepartureMatchedWithOP()
    {
        //Not implemented
        return false;
    }

    @Override
    public int getStopType()
    {
        //Not implemented
        return 1;
    }

    @Override
    public String getManualSiteID()
    {
        //Not implemented
        return null;
    }

    @Override
    public void setArrivalMatchedWithOP(boolean arrivalMatchedWithOP)
    {
        //Not implemented
    }

    @Override
    public void setDepartureMatchedWithOP(boolean departureMatchedWithOP)
    {
        //Not implemented
    }

    @Override
    public void setManualSiteID(String manulSiteID)
    {
        //Not implemented
    }
    //endregion
}
