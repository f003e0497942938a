/*
 * Bundles everything the log view shows for one day: header text pairs, driver, unidentified and
 * vehicle info strings, distance text, certification status, and two HosGraphData objects. The
 * constructor splits its many arguments into a driver graph and an unidentified graph that share
 * the same date. Only mShowUnidentified and mHeader can change after construction, through their
 * setters; everything else is fixed.
 */
package com.dorderix.hos.contract.logview.model;

import androidx.annotation.IntDef;
import androidx.core.util.Pair;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class LogViewData
{
    /**
     * The CertifyCheck annotation lists these two values for lint checks. The constructor and
     * getter use a plain int, so nothing enforces this range at run time.
     */
    public static final int CERTIFY_CHECK_CERTIFIED = 0;
    public static final int CERTIFY_CHECK_NOT_CERTIFIED = 1;

    /**
     * Source retention means the annotation is dropped at compilation and has no run-time cost.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CERTIFY_CHECK_CERTIFIED, CERTIFY_CHECK_NOT_CERTIFIED})
    public @interface CertifyCheck {}

    private final HosGraphData mDriverGraphData;
    private final HosGraphData mUnidentifiedGraphData;

    private final String mDriverInfo;
    private final String mUnidentifiedInfo;
    private final String mVehicleInfo;
    private final String mDistanceThisDayInUnitText;

    private boolean mShowUnidentified;

    private final boolean mUnidentifiedAvailableForThisDay;
    private List<Pair<String, String>> mHeader;
    private final int mCertifyCheck;
    private final int mCertifyCount;
    private final boolean mIsEldExempt;
    private final boolean mIsOperatingZoneCanadian;

    public int getCertifyCheck() {
        return mCertifyCheck;
    }
    public int getCertifyCount() {
        return mCertifyCount;
    }

    public LogViewData(DTDateTime dateUtc, String driverInfo, String unidentifiedInfo, String vehicleInfo, String distanceThisDayInUnitText,
                       boolean isEditedForThisDay, boolean isPreviousDayViolationEventEnd,
                       DTDateTime paperLogModeStartTime, List<String> currentLogDetailSymbolList, List<String> allLogDetailSymbolList,
                       List<String> unidentifiedLogDetailSymbolList, List<IDriverLogEntry> allDailyLogDetailList,
                       List<IDriverLogEntry> dailyLogDetailInspectorList, List<IDriverLogEntry> unidentifiedDailyLogDetailList,
                       boolean showUnidentified, boolean unidentifiedAvailableForThisDay, int certifyCheck, int certifyCount,
                       List<Pair<String, String>> header, boolean isEldExempt, boolean isOperatingZoneCanadian)
    {

        mDriverGraphData = new HosGraphData(dateUtc, isEditedForThisDay, isPreviousDayViolationEventEnd, paperLogModeStartTime,
                currentLogDetailSymbolList, allLogDetailSymbolList, allDailyLogDetailList, dailyLogDetailInspectorList);

        // The unidentified graph is never marked as edited or as a previous-day violation end, and
        // it has no paper log start time. It passes its own symbol list as both the current and
        // the all list, and its entry list as both the all-details and the inspector list, so each
        // pair of getters returns the same list.
        mUnidentifiedGraphData = new HosGraphData(dateUtc, false, false, null,
                unidentifiedLogDetailSymbolList, unidentifiedLogDetailSymbolList, unidentifiedDailyLogDetailList,
                unidentifiedDailyLogDetailList);

        mDriverInfo = driverInfo;
        mUnidentifiedInfo = unidentifiedInfo;
        mVehicleInfo = vehicleInfo;
        mDistanceThisDayInUnitText = distanceThisDayInUnitText;

        // The show flag is separate from availability: setShowUnidentified can turn it on even
        // when no unidentified data exists for the day.
        mShowUnidentified = showUnidentified;
        mUnidentifiedAvailableForThisDay = unidentifiedAvailableForThisDay;
        // Stored by reference; setHeader later swaps in a whole new list rather than editing this
        // one.
        mHeader = header;
        mCertifyCheck = certifyCheck;
        mCertifyCount = certifyCount;
        mIsEldExempt = isEldExempt;
        mIsOperatingZoneCanadian = isOperatingZoneCanadian;
    }

    public String getDriverInfo() {
        return mDriverInfo;
    }

    public String getUnidentifiedInfo() {
        return mUnidentifiedInfo;
    }

    public String getVehicleInfo() {
        return mVehicleInfo;
    }

    public String getDistanceThisDayInUnitText() {
        return mDistanceThisDayInUnitText;
    }

    public List<Pair<String, String>> getHeader()
    {
        return mHeader;
    }

    public HosGraphData getDriverGraphData()
    {
        return mDriverGraphData;
    }

    public HosGraphData getUnidentifiedGraphData()
    {
        return mUnidentifiedGraphData;
    }

    public void setShowUnidentified(boolean showUnidentified)
    {
        mShowUnidentified = showUnidentified;
    }

    public boolean isShowUnidentified()
    {
        return mShowUnidentified;
    }

    public boolean isUnidentifiedAvailableForThisDay()
    {
        return mUnidentifiedAvailableForThisDay;
    }

    public boolean isEldExempt()
    {
        return mIsEldExempt;
    }

    public boolean isOperatingZoneCanadian()
    {
        return mIsOperatingZoneCanadian;
    }

    public void setHeader(List<Pair<String, String>> header)
    {
        mHeader = header;
    }
}
