package com.dorderix.hos.ui.uvareview.model;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * This class represents a date element in the UVA Review list.
 */
public class UvaReviewDate extends UvaReview
{
    private DTDateTime mDate;

    /**
     * Always a date row; the date is stored as given and may be null.
     */
    public UvaReviewDate(DTDateTime date)
    {
        super(UVA_DATE);
        mDate = date;
    }

    public DTDateTime getDate()
    {
        return mDate;
    }
}
