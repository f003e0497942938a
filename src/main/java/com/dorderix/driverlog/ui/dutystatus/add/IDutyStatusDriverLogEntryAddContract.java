/*
 * Declares the paired view and presenter interfaces for adding a duty status log entry, both built
 * on the shared MVP base contracts. The view takes duty status codes as plain ints and times as
 * DTDateTime values. The presenter takes the user's edits and a final validateAndSave call, and
 * answers formatting and date-time limit queries.
 */
package com.dorderix.driverlog.ui.dutystatus.add;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Duty Status log entry add MVP definition.
 */
public interface IDutyStatusDriverLogEntryAddContract
{
    /** MVP Interface for the view layer. */
    interface View extends IBaseView
    {
        void setCurrentDutyStatus(int dutyStatus);

        void setCurrentDutyStatusDateTime(DTDateTime dutyStatusDateTime);

        /**
         * Both bounds arrive in one call, so an implementation can show them together as a single
         * range.
         */
        void setMinMaxDateTimeLimit(DTDateTime startDateTime, DTDateTime endDateTime);

        void setLocation(String location);

        void setComment(String comment);

        void setPreviousDutyStatusBox(int dutyStatus);

        void setPreviousDutyStatusDateTime(DTDateTime dutyStatusDateTime);

        void setNextDutyStatusBox(int dutyStatus);

        void setNextDutyStatusDateTime(DTDateTime dutyStatusDateTime);

        void setDutyStatusCommentOne(String dutyStatusCommentOne);

        void setDutyStatusCommentTwo(String dutyStatusCommentTwo);

        void showLocationError(@NonNull String errorMessage);

        void showCommentError(@Nullable String errorMessage);

        void finishDisplay(int resultCode);

        void showDualDriverApprovalAlert();

        void showAutoDriveTimeReducedError(@NonNull String errorMessage);

        void showDutyStatusCommentOneError(@NonNull String errorMessage);

        void showDutyStatusCommentTwoError(@NonNull String errorMessage);
    }

    /** MVP Interface for the presenter layer - see {@link DutyStatusDriverLogEntryAddPresenter} documentation */
    interface Presenter extends IBasePresenter
    {
        void validateAndSave();

        void currentDutyStatusSelected(int dutyStatus);

        void dutyStatusDriverLogEntryDateTimeChanged(DTDateTime driverLogEntryDateTime);

        void locationChanged(String location);

        void commentChanged(String comment);

        /**
         * No bounds are passed in, so the range that the returned value is kept within comes from
         * the presenter's own state.
         */
        DTDateTime getDateTimeWithinLimits(DTDateTime dateTime);

        DTDateTime getCurrentDutyStatusLocalDateTime();

        String getTimeDisplay(DTDateTime dateTime);

        String getDateDisplay(DTDateTime dateTime);

        String getDateTimeDisplay(DTDateTime dateTime);

        int getDatePickerDay();

        /**
         * The time limits take the chosen date-time, while the date limits below take none, so the
         * allowed time range can differ from one day to the next.
         */
        DTDateTime getMinTimeLimit(DTDateTime dateTime);

        DTDateTime getMinDateLimit();

        DTDateTime getMaxDateLimit();

        DTDateTime getMaxTimeLimit(DTDateTime dateTime);

        void dutyStatusCommentOneChanged(String dutyStatusCommentOne);

        void dutyStatusCommentTwoChanged(String dutyStatusCommentTwo);
    }
}
