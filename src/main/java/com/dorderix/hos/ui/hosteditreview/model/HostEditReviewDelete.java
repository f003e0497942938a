package com.dorderix.hos.ui.hosteditreview.model;

import androidx.annotation.NonNull;

import com.dorderix.driverlog.contract.IDriverLogEntry;

/**
 * Host Edit Review data that contains the Host Entry that Needs to be Deleted
 */
public class HostEditReviewDelete extends HostEditReview {
    private final IDriverLogEntry mHostDriverLogEntryDeleted;
    private final String mDeleteLabel;

    /**
     * Constructor
     *
     * @param driverLogEntryDeleted The already existing driver log entry that must be deleted
     * @param label                 Label for UI
     */
    public HostEditReviewDelete(@NonNull IDriverLogEntry driverLogEntryDeleted, @NonNull String label) {
        // The type is fixed to HOST_EDITOR_DELETE so callers can tell a removal from an add that
        // holds the same kind of entry.
        super(HOST_EDITOR_DELETE);
        mDeleteLabel = label;
        mHostDriverLogEntryDeleted = driverLogEntryDeleted;
    }

    @NonNull
    public IDriverLogEntry getHostDriverLogEntryDeleted() {
        return mHostDriverLogEntryDeleted;
    }

    /**
     * For a delete, the changed entry is the existing entry being removed.
     */
    @Override
    public IDriverLogEntry getHostDriverLogEntryChanged() {
        return getHostDriverLogEntryDeleted();
    }

    @Override
    public String getLabel() {
        return mDeleteLabel;
    }
}
