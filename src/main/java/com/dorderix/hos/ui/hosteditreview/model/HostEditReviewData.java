package com.dorderix.hos.ui.hosteditreview.model;

import androidx.annotation.NonNull;

import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;
import java.util.Map;

/**
 * Input Data for the Host Edit Review
 */
public class HostEditReviewData {
    private final List<HostEditReview> mHostEditReviews;
    private final List<DTDateTime> mOlderHostEditDriverLogDates;
    private final DTDateTime mDateUtc;
    private final int mLogDisplayDays;
    /**
     * Keyed by a long rather than a DTDateTime; callers must use the same long form of each
     * original date when storing and looking up graphs.
     */
    private final Map<Long, HostEditReviewGraphData> mHostEditReviewGraphMap;

    /**
     * Constructor
     *
     * @param dateUtc                   Original Date UTC selected by Driver
     * @param hostEditReviewGraphMap    Graph data mapped to Original Dates for graph
     * @param hostEditReviews           Edit Review data with all types (Date, Add, Edit, Delete)
     * @param olderHostEditDriverLogDates Original Dates UTC needed for previous/next arrays
     * @param logDisplayDays            Number of Days in log for validation
     */
    public HostEditReviewData(@NonNull DTDateTime dateUtc, @NonNull Map<Long, HostEditReviewGraphData> hostEditReviewGraphMap, @NonNull List<HostEditReview> hostEditReviews,
                              @NonNull List<DTDateTime> olderHostEditDriverLogDates, int logDisplayDays) {
        mDateUtc = dateUtc;
        mHostEditReviewGraphMap = hostEditReviewGraphMap;
        // The lists and map are kept by reference, not copied, so later changes by the caller show
        // through the getters.
        mHostEditReviews = hostEditReviews;
        mOlderHostEditDriverLogDates = olderHostEditDriverLogDates;
        // Stored as given; no check is made that it is positive or that it matches the number of
        // dates.
        mLogDisplayDays = logDisplayDays;
    }

    /**
     * @return Graph data mapped to Original Dates for graph
     */
    @NonNull
    public Map<Long, HostEditReviewGraphData> getHostEditReviewGraphMap() {
        return mHostEditReviewGraphMap;
    }

    /**
     * @return Edit Review data with all types (Date, Add, Edit, Delete)
     */
    @NonNull
    public List<HostEditReview> getHostEditReviews() {
        return mHostEditReviews;
    }

    /**
     * @return Original Dates UTC needed for previous/next arrays
     */
    @NonNull
    public List<DTDateTime> getOlderHostEditDriverLogDates() {
        return mOlderHostEditDriverLogDates;
    }

    /**
     * @return Original Date UTC selected by Driver
     */
    @NonNull
    public DTDateTime getDateUtc() {
        return mDateUtc;
    }

    /**
     * @return Number of Days in log for validation
     */
    public int getLogDisplayDays() {
        return mLogDisplayDays;
    }
}
