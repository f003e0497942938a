package com.dorderix.hos.certification;

import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds HOS days in a range whose latest certification is missing or older than the latest edit
 * within that day.
 */
public class CertificationForLogDay
{
    private final int mDayStartHour;
    private final IDriverLog mDriverLog;
    private DriverSession mDriverSession;
    private final boolean mIncludeToday;

    /**
     * Constructor
     * @param driverLog the driver log to check
     * @param useDriverSessionData passed on when fetching the driver session
     * @param includeToday If the validation range contains today, pass in this parameter as true to certify today
     */
    public CertificationForLogDay(IDriverLog driverLog, boolean useDriverSessionData, boolean includeToday)
    {
        mDriverLog = driverLog;
        // driverLog must be non-null; it is dereferenced here.
        mDayStartHour = mDriverLog.getDayStartHour();
        mDriverSession = LoginApplication.getInstance().getDriverSession(useDriverSessionData);
        mIncludeToday = includeToday;
    }

    /**
     * This method will get the dates in the range that are not certified.
     *
     * @param startDate - start of the range.
     * @param endDate   - end of the range.
     *
     * @return List of local dates that are not certified.
     */
    public List<DTDateTime> getNonCertifiedDates(DTDateTime startDate, DTDateTime endDate)
    {
        final List<DTDateTime> nonCertifiedDates = new ArrayList<DTDateTime>();

        final DTDateTime now = DTDateTime.now();
        // Local "now" is used only to decide which checked date is today.
        final DTDateTime endDateTime = DTUtils.toLocal(now);

        final DTDateTime startDateTime = DTUtils.fromLocal(startDate);
        // Entries are fetched once, from the GMT start of the range up to now rather than endDate,
        // and shared by every day checked. Certs made after endDate are still found.
        final List<IDriverLogEntry> hosGraphicLogEntries = mDriverLog.getHosGraphicLogEntriesInclusive(startDateTime, now,
                -2);

        DTDateTime currentDate = startDate;
        // Each date is compared to endDate by HOS day using mDayStartHour, and both ends are
        // inclusive. If startDate is after endDate, the result is empty.
        while (currentDate.isLessEqDate(endDate, mDayStartHour))
        {
            if (!isDayCertified(currentDate, hosGraphicLogEntries, endDateTime))
            {
                nonCertifiedDates.add(currentDate);
            }
            // Increment date to start of next date.
            currentDate = currentDate.getDateOffsetByDays(1L);
        }

        return nonCertifiedDates;
    }

    private boolean isDayCertified( DTDateTime checkDate, List<IDriverLogEntry> hosGraphicLogEntries,
                                    DTDateTime endDateTime)
    {
        boolean isDayCertified        = false;
        boolean isTodayDate           = false;
        DTDateTime latestCertifiedDate = null;
        DTDateTime mostRecentEditDate = null;

        final DTDateTime startOfHosDay = checkDate.getDayStart(mDayStartHour);
        final DTDateTime endOfHosDay   = checkDate.getDayEnd(mDayStartHour);

        final DTDateTime startOfHosDayGmt = DTUtils.fromLocal(startOfHosDay);
        final DTDateTime endOfHosDayGmt = DTUtils.fromLocal(endOfHosDay);

        isTodayDate = checkDate.isSameDate(endDateTime, mDayStartHour);
        for (IDriverLogEntry logEntry : hosGraphicLogEntries)
        {
            // 69 is the certification of records event type
            if (logEntry.getEventType() != 69)
            {
                // The bounds are the HOS day converted from local time to GMT, so a day starting
                // at a nonzero dayStartHour spans two calendar dates.
                if (!logEntry.getTimestamp().isBetweenPeriodInclusive(startOfHosDayGmt, endOfHosDayGmt))
                {
                    continue;
                }
                if (logEntry instanceof IDriverLogEntryEdit)
                {
                    IDriverLogEntryEdit logEditEntry = (IDriverLogEntryEdit)logEntry;
                    DTDateTime editTime = logEditEntry.getEditedTime();
                    DTDateTime entryTime = logEntry.getTimestamp();
                    // An edit entry without an edited time falls back to its own timestamp.
                    editTime = (editTime == null) ? entryTime : editTime;
                    if (mostRecentEditDate == null || mostRecentEditDate.isLess(editTime))
                    {
                        mostRecentEditDate = editTime;
                    }

                }

            } else
            {
                final ICertificationOfRecordsDriverLogEntry certLogEntry = (ICertificationOfRecordsDriverLogEntry) logEntry;

                // The local certification date picks which HOS day a cert belongs to. Its ordering
                // against edits uses the entry timestamp below.
                DTDateTime certTimestamp = certLogEntry.getLocalCertificationDate();
                DTDateTime certTimestampGmt = DTUtils.fromLocal(certTimestamp);

                if (!certTimestampGmt.isBetweenPeriodInclusive(startOfHosDayGmt, endOfHosDayGmt))
                {
                    continue;
                }

                certTimestamp = logEntry.getTimestamp(); //Certs are stored in the entry timestamp
                // Find the most recent cert and edit dates for the day.

                if (latestCertifiedDate == null || latestCertifiedDate.isLess(certTimestamp))
                {
                    latestCertifiedDate = certTimestamp;
                }

            }
        }

        // Determine if most recent edit is more recent than cert.
        if( (latestCertifiedDate != null) &&            // Cert date found?
            ( mostRecentEditDate == null ||             // No edit date??
              latestCertifiedDate.isGreaterEq(mostRecentEditDate)) ) // Cert date after edit date?
        {
            // When includeToday is false, today is always reported as not certified, even if a
            // later cert exists.
            if( isTodayDate )                           // Is date today?
            {
                isDayCertified = mIncludeToday;         // Today can be certed if list allows certifying today
            }
            else
            {
                isDayCertified = true;                  // Current HOS day can be certed in list.
            }
        }

        return isDayCertified;
    }
}
