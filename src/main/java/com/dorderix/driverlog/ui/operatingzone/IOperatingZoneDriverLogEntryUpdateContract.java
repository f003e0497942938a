/*
 * Declares the view and presenter interfaces for changing an operating zone log entry, and the
 * fragment shown implements the view. Validation errors travel to the view as int codes, which the
 * view turns into messages.
 */
package com.dorderix.driverlog.ui.operatingzone;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.IEldOperatingZoneChangeData;

/**
 * Operation Zone log entry modify MVP definition.
 */
public interface IOperatingZoneDriverLogEntryUpdateContract
{
    /** MVP Interface for the view layer - see {@link OperatingZoneDriverLogEntryUpdateFragment} documentation */
    interface View extends IBaseView
    {
        /**
         * The fragment maps this code to the location message and clears the error for any other
         * code; it shares the value 1 with COMMENT_MIN_LENGTH_ERROR without clashing, because each
         * code is read only by its own error method.
         */
        int LOCATION_TEXT_MIN_LENGTH_ERROR = 1;
        int COMMENT_MIN_LENGTH_ERROR = 1;

        /**
         * Takes text that the presenter has already formatted; the fragment writes it into the
         * date-time field unchanged.
         */
        void setCurrentDriverLogEntryDateTime(String currentDriverLogEntryDateTime);

        void setMinMaxDateTimeLimit(DTDateTime startDateTime, DTDateTime endDateTime);

        void setLocation(String location);

        void showLocationError(int resultCode);

        /**
         * The fragment disables the location field and its clear button unless the entry's vehicle
         * info accuracy marks the position as invalid, malfunctioning or manual.
         */
        void setLocationEditable(IEldOperatingZoneChangeData entry);

        void finishDisplay(int resultCode);

        void showCommentError(int resultCode);

        void setComment(String comment);
    }
    /** MVP Interface for the presenter layer - see {@link OperatingZoneDriverLogEntryUpdatePresenter} documentation */
    interface Presenter extends IBasePresenter
    {
        void validateAndSave();

        /**
         * The fragment calls this after the time dialog, with the seconds set to 0.
         */
        void driverLogEntryDateTimeChanged(DTDateTime driverLogEntryDateTime);

        void locationChanged(String location);

        DTDateTime getDateTimeWithinLimits(DTDateTime currentDutyStatusDateTime);

        DTDateTime getCurrentDriverLogEntryDateTime();

        String getDateTimeDisplay(DTDateTime dateTime);

        int getDatePickerDay();

        DTDateTime getMinTimeLimit(DTDateTime dateTime);

        DTDateTime getMinDateLimit();

        DTDateTime getMaxDateLimit();

        DTDateTime getMaxTimeLimit(DTDateTime dateTime);

        void commentChanged(String comment);
    }
}
