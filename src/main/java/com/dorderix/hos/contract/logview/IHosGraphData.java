package com.dorderix.hos.contract.logview;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.logview.model.HosGraphData;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

/**
 * Hos Graph Data
 */
public interface IHosGraphData
{
    /**
     * Get date UTC.
     * @return Date UTC.
     */
    DTDateTime getDateUtc();

    /**
     * Get is previous day violation event end.
     * @return Is previous day violation event end.
     */
    boolean isPreviousDayViolationEventEnd();

    /**
     * Get paper log mode start time.
     * @return Paper log mode start time.
     */
    DTDateTime getPaperLogModeStartTime();

    /**
     * Is edited for this day.
     * @return Is edited for this day.
     */
    boolean isEditedForThisDay();

    /**
     * Get current log detail symbol list.
     * @return Current log detail symbol list.
     */
    List<String> getCurrentLogDetailSymbolList();

    /**
     * Get all log detail symbol list.
     * @return All log detail symbol list.
     */
    List<String> getAllLogDetailSymbolList();

    /**
     * Get all daily log detail list.
     * @return All daily log detail list.
     */
    List<IDriverLogEntry> getAllDailyLogDetailList();

    /**
     * Get daily log detail inspector list.
     * @return Daily log detail inspector list.
     */
    List<IDriverLogEntry> getDailyLogDetailInspectorList();

    /**
     * Stores the edited day summary; what it returns later depends on the implementation's edit
     * mode.
     */
    void addCurrentDaily(HosGraphData.Daily currentDaily);
    /**
     * Stores the unedited day summary used when not in log edit mode.
     */
    void addOriginalDaily(HosGraphData.Daily originalDaily);
    /**
     * Returns the edited or the original summary depending on mode, and may be null if nothing was
     * added.
     */
    HosGraphData.Daily getCurrentDaily();
    HosGraphData.Daily getOriginalDaily();
}
