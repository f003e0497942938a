package com.dorderix.hos.ui.hosteditreview.model;

import androidx.annotation.NonNull;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Host Edit Review data that contains a date to display to user
 */
public class HostEditReviewDate extends HostEditReview {
    /**
     * Assigned only in the constructor, so it is never null when the constructor contract is kept.
     */
    private DTDateTime mDate;

    /**
     * Constructor
     *
     * @param date Original Date UTC selected by Driver
     */
    public HostEditReviewDate(@NonNull DTDateTime date) {
        // Fixed to HOST_EDITOR_DATE; this is the only subclass whose changed entry and label are
        // null.
        super(HOST_EDITOR_DATE);
        mDate = date;
    }

    @NonNull
    public DTDateTime getDate() {
        return mDate;
    }

    @Override
    public IDriverLogEntry getHostDriverLogEntryChanged() {
        // null should work (the UI must handle checking the type first, before getting this value)
        return null;
    }

    @Override
    public String getLabel() {
        // null should work (the UI must handle checking the type first, before getting this value)
        return null;
    }
}
