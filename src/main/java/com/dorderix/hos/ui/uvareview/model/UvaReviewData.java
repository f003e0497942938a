/*
 * Immutable holder pairing graph data keyed by Long with the review rows and a count of log days
 * to display.
 */
package com.dorderix.hos.ui.uvareview.model;

import java.util.List;
import java.util.Map;

public class UvaReviewData
{
    private final Map<Long, UvaReviewGraphData> mUvaReviewGraphMap;
    private final List<UvaReview> mUvaReview;
    private final int mLogDisplayDays;

    /**
     * The map and list are stored as given, so later changes by the caller show through the
     * getters.
     */
    public UvaReviewData(Map<Long, UvaReviewGraphData> uvaReviewGraphMap, List<UvaReview> uvaReview, int logDisplayDays)
    {
        mUvaReviewGraphMap = uvaReviewGraphMap;
        mUvaReview = uvaReview;
        mLogDisplayDays = logDisplayDays;
    }

    public Map<Long, UvaReviewGraphData> getUvaReviewGraphMap()
    {
        return mUvaReviewGraphMap;
    }

    public List<UvaReview> getUvaReview()
    {
        return mUvaReview;
    }

    public int getLogDisplayDays()
    {
        return mLogDisplayDays;
    }
}
