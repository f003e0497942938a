/*
 * A DATE review that carries only a date and no log or OBC entries, built by the factory's
 * createUvaReviewDate.
 */
package com.dorderix.hos.model.uvareview;

import com.dorderix.hos.contract.model.uvareview.IUvaReviewDate;
import com.dorderix.utility.datetime.DTDateTime;

public class UvaReviewDate extends UvaReview implements IUvaReviewDate {

    private final DTDateTime mDate;

    public UvaReviewDate(DTDateTime date) {
        super(UvaReviewType.DATE);
        mDate = date;
    }

    @Override
    public DTDateTime getDate() {
        return mDate;
    }
}
