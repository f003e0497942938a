package com.dorderix.hos.ui.hosteditreview.model;

import androidx.annotation.NonNull;

import com.dorderix.driverlog.contract.IDriverLogEntry;

/**
 * Host Edit Review data that contains the Host Entry that Needs to be Added
 */
public class HostEditReviewAdd extends HostEditReview {
    private final IDriverLogEntry mHostDriverLogEntryAdded;
    private final String mAddLabel;

    /**
     * Constructor
     *
     * @param driverLogEntryAdded The new driver log entry that must be created
     * @param label               Label for UI
     */
    public HostEditReviewAdd(@NonNull IDriverLogEntry driverLogEntryAdded, @NonNull String label) {
        // The type is fixed to HOST_EDITOR_ADD so callers can switch on getType() before casting.
        super(HOST_EDITOR_ADD);
        mAddLabel = label;
        mHostDriverLogEntryAdded = driverLogEntryAdded;
    }

    @NonNull
    public IDriverLogEntry getHostDriverLogEntryAdded() {
        return mHostDriverLogEntryAdded;
    }

    /**
     * For an add, the changed entry is the new entry itself.
     */
    @Override
    public IDriverLogEntry getHostDriverLogEntryChanged() {
        return getHostDriverLogEntryAdded();
    }

    @Override
    public String getLabel() {
        return mAddLabel;
    }
}
