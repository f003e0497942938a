/*
 * Turns fields of driver log entries and numeric codes into display strings for the log detail
 * section holders. It keeps no state, so one instance can serve any number of holders. The getters
 * that test the entry's interface return an empty string when the entry lacks the data.
 * getDeferralEventInfo and getUtcInfoCertification cast without testing, so callers must pass the
 * matching entry type. Origin and status codes map to string resources, with a fallback string for
 * codes not listed.
 */
package com.dorderix.hos.ui.logview.holder;

import android.content.Context;

import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.hos.ui.R;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.xrselddatafile.DataElementDictionary;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;

import java.util.Locale;

public class SectionHolderUtils {
    public String getRemarkEventText(IRemarkDriverLogEntry entry, String textFromInspectorDisplay)
    {
        StringBuilder remarkEventText = new StringBuilder();
        // Remark type 13 carries '|' separated parts; the last part is dropped
        if (entry.getRemarkType() == 13)
        {
            // Empty display text becomes "" before splitting.
            if (StringUtils.isEmpty(textFromInspectorDisplay))
            {
                textFromInspectorDisplay = "";
            }
            // The pipe is escaped because split takes a regular expression; the parts kept are
            // joined with no separator, so "A|B|C" gives "AB", and since split drops trailing
            // empty parts, "A|B|" gives "A".
            String[] words = textFromInspectorDisplay.split("\\|");
            if (words.length > 1)
            {
                for (int i = 0; i < words.length - 1; i++)
                {
                    remarkEventText.append(words[i]);
                }
            }
            else
            {
                remarkEventText.append(textFromInspectorDisplay);
            }
        }
        else
        {
            //Other remark types are shown unchanged
            remarkEventText.append(textFromInspectorDisplay);
        }

        return remarkEventText.toString();
    }

    public String getRecordOriginString(int origin, Context context) {
        int stringId;
        switch (origin)
        {
            default:
                stringId = R.string.log_detail_record_origin_driver;
                break;
            case 3:
                stringId = R.string.log_detail_record_origin_authenticated_user;
                break;
            case 1:
                stringId = R.string.log_detail_record_origin_automatic;
                break;
            case 4:
                stringId = R.string.log_detail_record_origin_unidentified;
                break;
        }

        return context.getString(stringId);
    }

    public String getRecordStatusString(int status, Context context) {
        int stringId;
        // Codes 2 to 4 are the inactive variants; any other value, including 0 and 1, shows as
        // active.
        switch (status)
        {
            case 2:
                stringId = R.string.log_detail_record_status_inactive;
                break;
            case 3:
                stringId = R.string.log_detail_record_status_inactive_requested;
                break;
            case 4:
                stringId = R.string.log_detail_record_status_inactive_rejected;
                break;
            default:
                stringId = R.string.log_detail_record_status_active;
                break;
        }

        return context.getString(stringId);
    }

    public String getOdometer(IDriverLogEntry driverLogEntry) {
        String odometer = "";
        if (driverLogEntry instanceof IEldData) {
            IEldData eldData = (IEldData) driverLogEntry;
            // -1 marks a value that is not available
            if (eldData.getOdometer() != -1.0f && eldData.getOdometer() > 0.0f) {
                // Only positive readings are formatted; zero, negative readings and non-ELD
                // entries give "".
                odometer = DataElementDictionary.getTotalVehicleKilometers(eldData.getOdometer());
            }
        }

        return odometer;
    }

    public String getAccumulatedDistance(IDriverLogEntry driverLogEntry) {
        String distance = "";
        if (driverLogEntry instanceof IEldDutyStatusData) {
            IEldDutyStatusData statusData = (IEldDutyStatusData) driverLogEntry;

            // The value is passed on with no range check, unlike getOdometer.
            distance = DataElementDictionary.getAccumulatedVehicleKilometers(statusData.getMilesSinceEngineOn());
        }

        return distance;
    }

    public String getElapsedEngineHours (IDriverLogEntry driverLogEntry) {
        String hours = "";
        if (driverLogEntry instanceof IEldDutyStatusData) {
            IEldDutyStatusData statusData = (IEldDutyStatusData) driverLogEntry;

            // Negative hours give ""; otherwise NumberUtils rounds to one decimal, and the Object
            // type lets the conditional hold either a number or the empty string before
            // String.valueOf.
            Object roundedHours = statusData.getEngineHoursSinceEngineOn()
                >= 0 ? NumberUtils.roundDouble(statusData.getEngineHoursSinceEngineOn(), 1) : "";

            hours = String.valueOf(roundedHours);
        }

        return hours;
    }

    public String getCmvPowerUnitNumber(IDriverLogEntry driverLogEntry) {
        String cmvPowerUnitNumber = "";
        if (driverLogEntry instanceof IEldData) {
            IEldData entryEld = (IEldData) driverLogEntry;
            // With %s, a null vehicle id is printed as "null".
            cmvPowerUnitNumber = String.format(Locale.getDefault(), "%s",
                entryEld.getEldVehicleId());
        }

        return cmvPowerUnitNumber;
    }

    public String getDeferralEventInfo(IDriverLogEntry driverLogEntry) {
        // Detail 2 maps to day 0 and other values shift up by one, so 0 gives "Day 1" and 1 gives
        // "Day 2"; the "Day" label is fixed English text, not a resource.
        int day = ((IWorkTimeExtDriverLogEntry) driverLogEntry).getDetail();
        day = (day != 2) ? (day + 1) : 0;

        String deferredTime = StringUtils.minutesToPretty(
                ((IWorkTimeExtDriverLogEntry) driverLogEntry).getDeferredTime(), false);

        return String.format(Locale.getDefault(), "Day %1$d (%2$s)", day, deferredTime);
    }

    public String getUtcInfoCertification(IDriverLogEntry driverLogEntry, Context context) {
        // The entry must implement ICertificationOfRecordsDriverLogEntry, or this cast throws
        // ClassCastException.
        return DataElementDictionary.getTimeZoneFormatted(
            ((ICertificationOfRecordsDriverLogEntry) driverLogEntry).getTimeZoneOffset(),
            context.getString(R.string.eld_event_certification_of_records_timezone_offset));
    }
}
