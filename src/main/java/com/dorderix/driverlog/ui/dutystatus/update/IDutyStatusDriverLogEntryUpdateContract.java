/*
 * Declares the view and presenter interfaces for changing an existing duty status entry, built on
 * the same MVP base contracts. Beyond the setters of the add screen, the view can have its edit
 * reason, location and current status fields enabled or disabled, receive a log entry mode, and be
 * asked to open the date-time picker or show auto-drive and manual-driving errors. The presenter
 * adds two boolean queries and a void auto-drive edit check.
 */
package com.dorderix.driverlog.ui.dutystatus.update;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;

/**
 * Duty Status log entry modify MVP definition.
 */
public interface IDutyStatusDriverLogEntryUpdateContract
{
    /** MVP Interface for the view layer. */
    interface View extends IBaseView
    {
        void setCurrentDutyStatus(int dutyStatus);

        void configureDutyStatusChangeCommentsVisibility();

        void setCurrentDutyStatusDateTime(DTDateTime dutyStatusDateTime);

        void setMinMaxDateTimeLimit(DTDateTime startDateTime, DTDateTime endDateTime);

        void setLocation(String location);

        void setComment(String comment);

        void showDualDriverApprovalAlert();

        void setPreviousDutyStatusBox(int dutyStatus);

        void setPreviousDutyStatusDateTime(DTDateTime dutyStatusDateTime);

        void setNextDutyStatusBox(int dutyStatus);

        void setNextDutyStatusDateTime(DTDateTime dutyStatusDateTime);

        void setDutyStatusCommentOne(String dutyStatusCommentOne);

        void setDutyStatusCommentTwo(String dutyStatusCommentTwo);

        void showDutyStatusCommentOneError(@NonNull String errorMessage);

        void showDutyStatusCommentTwoError(@NonNull String errorMessage);

        void setEditReasonEnable(boolean enabled);

        void setLocationEnable(boolean enabled);

        /**
         * Unlike the boolean enable setters, this one receives the whole duty status record, so
         * the view implementation decides whether the location can be edited.
         */
        void setLocationEditable(IEldDutyStatusData dutyStatus);

        void setCurrentDutyStatusLogEntryMode(int currentDriverLogEntryMode);

        void setCurrentDutyStatusEditEnable(boolean enabled);

        /**
         * Only this error method accepts null; the location and duty status comment error methods
         * require a message.
         */
        void showCommentError(@Nullable String errorMessage);

        void showLocationError(@NonNull String errorMessage);

        void finishDisplay(int resultCode);

        void showAutoDriveChangedError(@NonNull String errorMessage);

        /**
         * The view of the add contract has no such method, so only this screen lets a caller open
         * the picker through the view interface.
         */
        void showDateTimePickerDialog();

        void showErrorEditAutoDriveStatus();

        void showErrorEditManualDrivingAnnotated();
    }

    /** MVP Interface for the presenter layer - see {@link DutyStatusDriverLogEntryUpdatePresenter} documentation */
    interface Presenter extends IBasePresenter
    {
        void validateAndSave();

        void currentDutyStatusSelected(int dutyStatus);

        void dutyStatusDriverLogEntryDateTimeChanged(DTDateTime driverLogEntryDateTime);

        void locationChanged(String location);

        void commentChanged(String comment);

        DTDateTime getDateTimeWithinLimits(DTDateTime currentDutyStatusDateTime);

        DTDateTime getCurrentDutyStatusLocalDateTime();

        String getTimeDisplay(DTDateTime dateTime);

        String getDateDisplay(DTDateTime dateTime);

        String getDateTimeDisplay(DTDateTime dateTime);

        int getDatePickerDay();

        DTDateTime getMinTimeLimit(DTDateTime dateTime);

        DTDateTime getMinDateLimit();

        DTDateTime getMaxDateLimit();

        DTDateTime getMaxTimeLimit(DTDateTime dateTime);

        void dutyStatusCommentOneChanged(String fragmentDutyStatusCommentOne);

        void dutyStatusCommentTwoChanged(String fragmentDutyStatusCommentTwo);

        /**
         * These take no arguments, so each result reflects state the presenter already holds.
         */
        boolean getUndoUVA();

        boolean getReassignDriveTime();

        /**
         * Declared void, so the caller gets no answer back from this call itself.
         */
        void canEditAutoDriveStatusTime();
    }
}
