package com.dorderix.hos.ui.hosteditreview.model;

import androidx.annotation.NonNull;

import com.dorderix.driverlog.contract.IDriverLogEntry;

/**
 * Host Edit Review data that contains the Host Entry Before and After Update
 */
public class HostEditReviewUpdate extends HostEditReview {
    /**
     * Both constructors set this entry and the update label; only the "original" fields differ
     * between them.
     */
    private final IDriverLogEntry mHostDriverLogEntryUpdated;
    private final String mUpdateLabel;
    private final IDriverLogEntry mOriginalHostDriverLogEntry;
    private final String mOriginalLabel;
    private final String mOriginalTimeWhenNotAvailable;
    private final String mOriginalTextWhenNotAvailable;
    private final String mOriginalLocationWhenNotAvailable;

    /**
     * Constructor
     *
     * @param driverLogEntryUpdated The already existing driver log entry that had a property updated (duty status change for example)
     * @param updateLabel           Update Label for UI
     * @param originalDriverLogEntry The already existing driver log entry before update
     * @param originalLabel         Original Label for UI
     */
    public HostEditReviewUpdate(@NonNull IDriverLogEntry driverLogEntryUpdated, @NonNull String updateLabel,
            @NonNull IDriverLogEntry originalDriverLogEntry, @NonNull String originalLabel) {
        super(HOST_EDITOR_UPDATE);
        mHostDriverLogEntryUpdated = driverLogEntryUpdated;
        mUpdateLabel = updateLabel;
        mOriginalHostDriverLogEntry = originalDriverLogEntry;
        mOriginalLabel = originalLabel;
        // Empty strings, not null, so the not-available getters need no null check when an
        // original entry exists.
        mOriginalTimeWhenNotAvailable = "";
        mOriginalTextWhenNotAvailable = "";
        mOriginalLocationWhenNotAvailable = "";
    }

    /**
     * Constructor
     *
     * @param driverLogEntryUpdated The already existing driver log entry that had a property updated (duty status change for example)
     * @param updateLabel           Update Label for UI
     * @param originalTimeWhenNotAvailable The already existing driver log entry before update (driver log entry does not exist so use this time instead)
     * @param originalTextWhenNotAvailable The already existing driver log entry before update (driver log entry does not exist so use this text instead)
     * @param originalLocationWhenNotAvailable The already existing driver log entry before update (driver log entry does not exist so use this location instead)
     */
    public HostEditReviewUpdate(@NonNull IDriverLogEntry driverLogEntryUpdated, @NonNull String updateLabel,
            @NonNull String originalTimeWhenNotAvailable, @NonNull String originalTextWhenNotAvailable, @NonNull String originalLocationWhenNotAvailable) {
        super(HOST_EDITOR_UPDATE);
        mHostDriverLogEntryUpdated = driverLogEntryUpdated;
        mUpdateLabel = updateLabel;
        // No original entry exists on this path; getOriginalHostDriverLogEntry() returns null and
        // the three not-available strings describe the original instead.
        mOriginalHostDriverLogEntry = null;
        // Empty rather than null, so the label getter never returns null.
        mOriginalLabel = "";
        mOriginalTimeWhenNotAvailable = originalTimeWhenNotAvailable;
        mOriginalTextWhenNotAvailable = originalTextWhenNotAvailable;
        mOriginalLocationWhenNotAvailable = originalLocationWhenNotAvailable;
    }

    @NonNull
    public IDriverLogEntry getHostDriverLogEntryUpdated() {
        return mHostDriverLogEntryUpdated;
    }

    /**
     * Null when built with the not-available constructor; check this before using the entry, else
     * fall back to the not-available text.
     */
    public IDriverLogEntry getOriginalHostDriverLogEntry() {
        return mOriginalHostDriverLogEntry;
    }

    public String getOriginalLabel() {
        return mOriginalLabel;
    }

    public String getOriginalTimeWhenNotAvailable() {
        return mOriginalTimeWhenNotAvailable;
    }

    public String getOriginalTextWhenNotAvailable() {
        return mOriginalTextWhenNotAvailable;
    }

    public String getOriginalLocationWhenNotAvailable() {
        return mOriginalLocationWhenNotAvailable;
    }

    /**
     * For an update, the changed entry is the post-update entry, not the original.
     */
    @Override
    public IDriverLogEntry getHostDriverLogEntryChanged() {
        return getHostDriverLogEntryUpdated();
    }

    @Override
    public String getLabel() {
        return mUpdateLabel;
    }
}
