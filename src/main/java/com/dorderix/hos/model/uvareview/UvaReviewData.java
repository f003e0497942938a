/*
 * Bundles the review graph data keyed by Long, the review list and the number of log display days,
 * as returned by UvaReviewFactory.createUvaReviewData. The map and list references are stored
 * exactly as passed. Any later change the caller makes to them shows through the getters.
 */
package com.dorderix.hos.model.uvareview;

import com.dorderix.hos.contract.model.uvareview.IUvaReview;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewData;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewGraphData;

import java.util.List;
import java.util.Map;

public class UvaReviewData implements IUvaReviewData {

    private final Map<Long, IUvaReviewGraphData> mUvaReviewGraphMap;
    private final List<IUvaReview> mUvaReviews;
    private final int mLogDisplayDays;

    public UvaReviewData(Map<Long, IUvaReviewGraphData> uvaReviewGraphMap, List<IUvaReview> uvaReviews, int logDisplayDays) {
        mUvaReviewGraphMap = uvaReviewGraphMap;
        mUvaReviews = uvaReviews;
        mLogDisplayDays = logDisplayDays;
    }

    @Override
    public Map<Long, IUvaReviewGraphData> getUvaReviewGraphMap() {
        return mUvaReviewGraphMap;
    }

    @Override
    public List<IUvaReview> getUvaReviews() {
        return mUvaReviews;
    }

    @Override
    public int getLogDisplayDays() {
        return mLogDisplayDays;
    }
}
