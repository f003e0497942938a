/*
 * Defines the two sides of a screen for adding a remark entry to a driver log. The presenter owns
 * the remark's date-time, type, free text and comment, and answers formatting and limit queries.
 * The view only receives values to show, error text and a final result code. The view reports each
 * user edit through the presenter's change methods and calls validateAndSave to commit.
 */
package com.dorderix.driverlog.ui.remark.add;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public interface IRemarkDriverLogEntryAddContract
{
    interface Presenter extends IBasePresenter
    {
        String getDateTimeDisplay(DTDateTime dateTime);
        DTDateTime getMinDateLimit();
        DTDateTime getMaxDateLimit();
        DTDateTime getRemarkLocalDateTime();
        void remarkDriverLogEntryDateTimeChanged(DTDateTime dateTime);
        int getDatePickerDay();
        /**
         * The time bounds take the chosen date as input, so the allowed hours and minutes can be
         * worked out for that particular day.
         */
        DTDateTime getMinTimeLimit(DTDateTime dateTime);
        DTDateTime getMaxTimeLimit(DTDateTime dateTime);
        void validateAndSave();
        void remarkTypeSelected(int listIndex);
        void remarkFreeInputChanged(String freeInput);
        void commentChanged(String comment);
    }

    interface View extends IBaseView
    {

        void setRemarkDateTime(DTDateTime remarkDateTime);
        void setMinMaxDateTimeLimit(DTDateTime minDateTime, DTDateTime maxDateTime);

        void setRemarkTypeListAndSelection(List<OptionListItem> options, int selectedIndex);
        void setComment(String comment);
        void setRemarkFreeInput(String comment);

        void showCommentError(String errorMessage);
        void finishDisplay(int resultCode);
        void showRemarkFreeInput(boolean show);

    }
}
